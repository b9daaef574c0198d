/*
 * Abstract code generation node for a value expression: it records attention problems of
 * _exprNode, then hands the expression to the subclass's computeNodeValueExpr and returns that
 * context.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.utillog.Log;

public abstract class CodeGenValueNodeImpl extends CodeGenExprNodeImpl
	implements CodeGenValueNode
{
	private static final Log _log = LoggerSupport.makeLogger();

	public CodeGenValueNodeImpl(BaseTypeNode _parentRef)	
	{
		super(_parentRef);
		_nodeType = "Value";
	}

	protected abstract GenerateCallContext computeNodeValueExpr(
		CodeGenContext context, ExprNode vExpr, GenerateCallContext gcc);

	protected GenerateCallContext generateSubclass(CodeGenContext context,
		GenerateCallContext gcc)
	{
		if (_exprNode != null) {
			_exprNode.checkNeedsAttention(context._codeGen._results);
		}

		// When _exprNode is null, the check above is skipped and the subclass receives null.
		gcc = computeNodeValueExpr(context, _exprNode, gcc);

		return gcc;
	}

}
