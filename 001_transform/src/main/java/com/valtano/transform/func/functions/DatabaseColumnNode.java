package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.RequiresSqlCodeGen;
import com.valtano.transform.expr.ExprNode;
import com.valtano.utillog.Log;

/**
 * This is class used to specify a column to use on a database function such as
 * database lookup. The column is specified by a property.
 */

public class DatabaseColumnNode extends DatabaseColumnBaseNode implements RequiresSqlCodeGen
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String HELP_CONTEXT = "func_databasecolumn";

	public DatabaseColumnNode(BaseTypeNode type)
	{
		super(type);
		setName("DatabaseColumn");
		setHelpId(HELP_CONTEXT);
		setReturnType(2);
		setVariableArgs(false);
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
		// The attention check is made on the expression, not on this node, so argument problems
		// also show the prompt.
		if (exprNode.needsAttention() > 0) {
			return getName() + Messages.DatabaseColumnNode_SpecifyColumn;
		}

		if (getColumn() != null) {
			// Shows the raw column string, e.g. "DatabaseColumn - /proj/sales.T.C".
			return getName() + " - " + getColumn();
		}

		return getName();
	}
}
