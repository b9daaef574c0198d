package com.valtano.transform.func.functions;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.rep.db.DatabaseRepNode;
import com.valtano.transform.rep.db.DatabaseRepRuntime;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Path;

/**
 * Base for database functions that name a column as "dbpath.table[.table2].column", where dbpath
 * is a workspace path that may itself hold dots only after the last slash.
 */
public class DatabaseColumnBaseNode extends FuncNodeImpl
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String COLUMN = "column";

	protected String _column;

	public DatabaseColumnBaseNode(BaseTypeNode type)
	{
		super(type);
	}

	@Override
	public boolean isAskPropertiesOnAdd()
	{
		return true;
	}

	public String getColumn()
	{
		return _column;
	}

	public void setColumn(String column)
	{
		_column = column;
	}

	/**
	 * Returns the column to use for this instance of the
	 * DatabaseColumn(Base)Node.
	 */
	public String getEffectiveColumn(ExprNode exprNode, ExprNode userFuncExpr)
	{
		return getColumn();
	}

	/**
	 * Gets the return type based on the type of the appropriate column
	 */
	@Override
	public int getReturnType(ExprNode expr, ExprNode userFuncExpr)
	{
		// The column property is used here, not the effective column, so a lookup's output
		// argument does not affect this type; 0 is returned when the column cannot be resolved.
		ElemNode elemNode = getElemNodeForColumn((_column));
		if (elemNode != null) {
			return elemNode.getDataType();
		}
		// TODO Check the type of the parent compare function to see if
		// it has a column or a value on the other side
		return 0;
	}

	public static String createColumnString(DatabaseNode dbNode, String tableName, String columnName)
	{
		// The extension is stripped from the database file path so the string splits cleanly on
		// dots, e.g. "/proj/sales.db" with table "T" and column "C" gives "/proj/sales.T.C".
		return BaseTypeNode.removeExtensionStatic(dbNode.getResource().getFullPath().toPortableString()) + "."
				+ tableName + "." + columnName;
	}

	public static String createColumnString(ElemNode columnElemNode)
	{
		StructNode structNode = columnElemNode.getStructNode();
		// The rep looked up by type 174 is cast to DatabaseRepNode; the struct must carry that rep
		// or the cast or the dereference fails.
		DatabaseRepNode dbRepNode = (DatabaseRepNode) structNode.getRepByType(174);
		return createColumnString(dbRepNode.getDatabase(), structNode.getName(), columnElemNode.getName());
	}

	/**
	 * Get the element node from the 'column' specifier. The 'column' string is
	 * of the form
	 * /project(.folders)/database.extension.table(.table2).elementname. Note
	 * that for a single table database, we expect 3 tokens in the string (db,
	 * table, element), for anything else we expect the table to be composed of
	 * two tokens (db, table, table, element).
	 * 
	 * @param column
	 *            a string specifying the column
	 * @return the Elem Node for that column
	 */
	public ElemNode getElemNodeForColumn(String column)
	{

		if (column == null) {
			return null;
		}
		// At least three dot-separated tokens are required; fewer makes nextToken throw
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(column, ".");

		st.nextToken(); // skip past db
		String table1 = st.nextToken();
		String maybeTable2 = st.nextToken();

		String fullTable;
		String columnName = null;
		// Four tokens mean a two-part table: "/p/db.S.T.C" gives table "S.T" and column "C"; three
		// tokens give table "S" and column "T". Any tokens past the fourth are ignored.
		if (st.hasMoreElements()) {
			// There is another token, which is the column
			columnName = st.nextToken();
			fullTable = table1 + '.' + maybeTable2;
		}
		else {
			// The value actually must have been the column (single part table)
			columnName = maybeTable2;
			fullTable = table1;
		}

		// A missing database, table struct or column yields null.
		DatabaseNode dbNode = getDatabaseNode(getRuntime(), column);
		if (dbNode == null) {
			return null;
		}
		StructNode structNode = dbNode.findSingleTableStruct(fullTable);
		if (structNode == null) {
			return null;
		}

		ElemNode elemNode = (ElemNode) structNode.getRootElem().findChildByName(columnName);

		// It is ok to return null here
		return elemNode;
	}

	/**
	 * Setup the database entity for the table of this column.
	 */
	public void setupDatabaseEntity(ExecutionStatusInternal es, MapRuntimeInternal mapRuntime, ExprNode exprNode,
			ExprNode userFuncExpr)
	{
		DatabaseNode dbNode = getDatabaseNode(exprNode, userFuncExpr);

		// The table is taken from the effective column, so for a lookup it follows the output
		// column argument when present.
		StructNode sn = dbNode.findSingleTableStruct(getTable(exprNode, userFuncExpr));

		DatabaseRepNode dbRepNode = (DatabaseRepNode) sn.getRepByType(174);
		DatabaseRepRuntime dbRepRuntime = (DatabaseRepRuntime) dbRepNode.getRepRuntime();
		dbRepRuntime.setup(es, mapRuntime, sn, this, exprNode, userFuncExpr);
	}

	public static DatabaseNode getDatabaseNode(AppRuntime runtime, String column)
	{
		if (column == null) {
			return null;
		}

		// Only the first token is used, so the path before the first dot must be the whole
		// database path without extension.
		StringTokenizer st = new StringTokenizer(column, ".");
		String dbPath = st.nextToken();
		return (DatabaseNode) runtime.findMainNodeFullPath(new Path(dbPath));
	}

	public DatabaseNode getDatabaseNode(ExprNode exprNode, ExprNode userFuncExpr)
	{
		return getDatabaseNode(getRuntime(), getEffectiveColumn(exprNode, userFuncExpr));
	}

	public static String getTable(String column)
	{
		if (column == null) {
			return null;
		}

		// Same token rule as getElemNodeForColumn: fewer than three tokens throws.
		StringTokenizer st = new StringTokenizer(column, ".");
		st.nextToken(); // skip past db
		String table1 = st.nextToken();
		String maybeTable2 = st.nextToken();
		if (st.hasMoreElements()) {
			// There was another part, which is the column, so the second
			// token belongs to the table name
			return table1 + '.' + maybeTable2;
		}
		return table1;
	}

	public String getTable(ExprNode exprNode, ExprNode userFuncExpr)
	{
		return getTable(getEffectiveColumn(exprNode, userFuncExpr));
	}

	/**
	 * Return table.column (all after the first dot)
	 */
	public static String getTableDotColumn(String column)
	{
		if (column == null) {
			return null;
		}

		// With no dot, indexOf gives -1 and the whole string is returned.
		int index = column.indexOf('.');
		return column.substring(index + 1);
	}

	public String getTableDotColumn(ExprNode exprNode, ExprNode userFuncExpr)
	{
		return getTableDotColumn(getEffectiveColumn(exprNode, userFuncExpr));
	}

	/**
	 * Return only the column after the last dot.
	 */
	public static String getJustColumn(String column)
	{
		// Unlike the other helpers there is no null check, so a null column throws. With no dot
		// the whole string is returned.
		int index = column.lastIndexOf('.');
		return column.substring(index + 1);
	}

	/**
	 * Return Entity.column (all after the last dot) where 'Entity' is the
	 * entity name of the table portion of this column name.
	 */
	public String getEntityDotColumn(ExprNode exprNode, ExprNode userFuncExpr)
	{
		String column = getEffectiveColumn(exprNode, userFuncExpr);
		// The substring keeps the leading dot, so a table "S" mapped to entity name "E" and column
		// "C" yields "E.C".
		int index = column.lastIndexOf('.');
		return DatabaseNameFixer.entityNameFromTableName(getTable(exprNode, userFuncExpr))
				+ column.substring(index);
	}

	/**
	 * Returns the error code if something needs to be tended to, or 0 if the
	 * object is ready.
	 */
	@Override
	public int needsAttention()
	{
		if (getColumn() == null) {
			// Returned while no column has been set.
			return 3008;
		}
		return 0;
	}

	/**
	 * Get the property descriptors
	 */
	@Override
	protected PropertyDescriptor[] setupPropDescriptors()
	{

		// The column property is listed ahead of the descriptors from the superclass.
		PropertyDescriptor[] pd = { PropertySupport.createPropertyDescriptor(getClass(), COLUMN,
				new Object[] { "displayName", Messages.DatabaseLookupNode_Column }) };

		return PropertySupport.combinePds(pd, super.setupPropDescriptors());
	}

}
