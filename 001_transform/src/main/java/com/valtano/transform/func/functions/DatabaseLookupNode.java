package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * This function is used to get one or more values from a database.
 * 
 * The condition argument specifies a string to use as the WHERE clause in the
 * query.
 * 
 * The output column argument is used to specify the resulting output item (or
 * set) to use as the value of the lookup.
 * 
 * This function normally returns a string.
 */

public class DatabaseLookupNode extends DatabaseColumnBaseNode
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String LOOKUPCACHE = "lookupCache";

	public static final String OUTPUT_COLUMN = "Output Column";

	public static final String HELP_CONTEXT = "func_databaselookup";

	/**
	 * Left at 0 unless set through the property or a subclass.
	 */
	private int _lookupCache;

	public DatabaseLookupNode(BaseTypeNode type)
	{
		super(type);
		setName("DatabaseLookup");
		setHelpId(HELP_CONTEXT);
		setReturnType(2);

		FuncArgNode.createArg(this, "Condition", 1, false, true);
		// The subclass must add its update arg before the output arg, so it calls createOutputArg
		// itself.
		if (!(this instanceof DatabaseLookupAndUpdateNode)) {
			createOutputArg();
		}
	}

	protected void createOutputArg()
	{
		FuncArgNode.createArg(this, OUTPUT_COLUMN, 2, false, true);
	}

	public int getOutputColumnArg()
	{
		// Index 1 matches the output column arg created after the condition arg.
		return 1;
	}

	public void setLookupCache(int lookupCache)
	{
		_lookupCache = lookupCache;
	}

	public int getLookupCache()
	{
		return _lookupCache;
	}

	/**
	 * Return the column to use when running this instance of a lookup: the
	 * column from the output column argument if there is one, otherwise this
	 * node's column.
	 */
	@Override
	public String getEffectiveColumn(ExprNode exprNode, ExprNode userFuncExpr)
	{
		// When the output argument holds a DatabaseColumnNode, that node's column overrides this
		// node's column property.
		DatabaseColumnNode dbCol = findOutputColumn(exprNode, userFuncExpr);
		if (dbCol == null) {
			return getColumn();
		}
		return dbCol.getColumn();
	}

	/**
	 * Find the column output expression
	 */
	public DatabaseColumnNode findOutputColumn(ExprNode exprNode, ExprNode userFuncExpr)
	{
		// Get the output column argument expression

		ExprNode childOutput = (ExprNode) exprNode.getArgValue(getOutputColumnArg(), userFuncExpr);
		// The output argument is not used
		if (childOutput == null || childOutput.getChildCount() == 0) {
			return null;
		}

		// Only the first child of the output argument is searched.
		childOutput = (ExprNode) childOutput.getChildAt(0);

		// Now find the DatabaseColumnNode
		return lookForColumnNode(childOutput, userFuncExpr);
	}

	/**
	 * Find the db column node, searching this expression and then its children
	 * depth first.
	 */
	protected DatabaseColumnNode lookForColumnNode(ExprNode exprNode, ExprNode userFuncExpr)
	{
		// Depth-first and pre-order, so the first column node found wins; a tree without one gives
		// null.
		if (exprNode.getFunc() instanceof DatabaseColumnNode) {
			return (DatabaseColumnNode) exprNode.getFunc();
		}

		int len = exprNode.getChildCount();
		for (int i = 0; i < len; i++) {
			ExprNode childExpr = (ExprNode) exprNode.getChildAt(i);
			DatabaseColumnNode funcNode = lookForColumnNode(childExpr, userFuncExpr);
			if (funcNode != null) {
				return funcNode;
			}
		}

		return null;
	}

	/**
	 * This node never needs attention.
	 */
	@Override
	public int needsAttention()
	{
		return 0;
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
		// The column shown comes from the column property, not from the output argument.
		if (exprNode.needsAttention() > 0) {
			return getName() + Messages.DatabaseLookupNode_SpecifyColumn;
		}

		if (getColumn() != null) {
			return getName() + Messages.DatabaseLookupNode_Returning + getColumn();
		}

		return getName();
	}

	/**
	 * Get the property descriptors
	 */
	@Override
	protected PropertyDescriptor[] setupPropDescriptors()
	{

		PropertyDescriptor[] pd = {
				PropertySupport.createPropertyDescriptor(getClass(), LOOKUPCACHE,
						new Object[] { "displayName", Messages.DatabaseLookupNode_LookupCache }) };

		return PropertySupport.combinePds(pd, super.setupPropDescriptors());
	}
}
