package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.rep.db.DatabaseRepNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.func.IoWriteDatabaseRuntime;
import com.valtano.transform.runtime.func.IoWriteDatabaseRuntimeImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.Path;

/**
 * Base class for the output functions for databases (DatabaseInsert and
 * DatabaseOutput).
 */

public class DatabaseOutputNode extends IoWriteNode implements DatabaseTableNode
{
	private final static Log _log = LoggerSupport.makeLogger();

	public final static String TABLE = "table";
	
	public DatabaseOutputNode() {
		this(null);
	}

	public DatabaseOutputNode(BaseTypeNode type)
	{
		super(type);
		setVariableArgs(false);
		
		// Created here so that subclass constructors, such as DatabaseInsertNode's, can cast and
		// configure the runtime right after super.
		_runtime = new IoWriteDatabaseRuntimeImpl();
	}
	
	/**
	 * No document reference is needed.
	 */
	@Override
	public boolean isDocRefNeeded()
	{
		return false;
	}

	@Override
	public String getRepName()
	{
		return "Database";
	}

	public void setTable(String table)
	{
		((IoWriteDatabaseRuntime) _runtime).setTable(table);
	}

	public String getTable()
	{
		return ((IoWriteDatabaseRuntime) _runtime).getTable();
	}

	public static String createTableString(DatabaseNode dbNode, String tableName)
	{
		// Unlike createColumnString, the extension is kept, so the database path itself contains a
		// dot.
		return dbNode.getResource().getFullPath().toPortableString() + "."
				+ tableName;
	}

	public static String createTableString(RuntimeEngineInternal runtime, IFile tableStruct)
	{
		StructNode structNode = (StructNode) runtime.findMainNode(tableStruct);
		// The struct must carry the rep of type 174 or the cast or dereference fails.
		DatabaseRepNode dbRepNode = (DatabaseRepNode) structNode.getRepByType(174);
		return createTableString(dbRepNode.getDatabase(), structNode.getName());
	}

	/**
	 * Get the IFile for the table: the string is of the form
	 * /project(.folders)/database.extension.table
	 */
	@Override
	public IFile getIFileForTable(String table)
	{

		if (table == null) {
			return null;
		}
		int dot = table.indexOf(BaseTypeNode.EXTENSION + ".") + BaseTypeNode.EXTENSION.length();
		// Expects the database path with its extension; the table name, which may itself hold a
		// dot (schema.table), follows it.
		String dbPath = table.substring(0, dot);
		String table1 = table.substring(dot + 1);

		// Get the single tables folder for this database
		DatabaseNode dbNode = (DatabaseNode) getRuntime().findMainNodeFullPath(new Path(dbPath));
		// The database must resolve; a null node is dereferenced here.
		IFolder structFolder = dbNode.getSingleTablesFolder();
		return BaseTypeNode.getMember(structFolder, table1);
	}

	/**
	 * Returns the error code if something needs to be tended to, or 0 if the
	 * object is ready.
	 */
	@Override
	public int needsAttention()
	{
		if (getTable() == null) {
			// Returned while no table has been set.
			return 3013;
		}
		return 0;
	}

	/**
	 * Get the property descriptors
	 */
	@Override
	protected PropertyDescriptor[] setupPropDescriptors()
	{

		PropertyDescriptor[] pd = { PropertySupport.createPropertyDescriptor(getClass(), TABLE,
				new Object[] { "displayName", Messages.DatabaseInsertNode_Table }) };

		return PropertySupport.combinePds(pd, super.setupPropDescriptors());
	}
	
	/**
	 * Get the string for the map which is displayed in the map editor. This
	 * string should only convey the descriptive information of the object. It
	 * should be a single line. Information about whether there problems or what
	 * the function does will be displayed at other places (error markers,
	 * tooltip descriptions).
	 */
	@Override
	public String exprTreeDisplayString(ExprNode exprNode)
	{
		if (getTable() != null) {
			return getName() + ": " + getTable();
		}

		return getName();
	}
}
