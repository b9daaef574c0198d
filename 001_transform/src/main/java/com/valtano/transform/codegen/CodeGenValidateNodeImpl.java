/*
 * Abstract code generation node for one validation check on a map element; _validateType selects,
 * in generateSubclass, which check is generated. Subclasses supply the output for minimum or
 * maximum occurrence, expression and syntax checks. The data type and values checks are handled
 * here and produce no code of their own.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

public abstract class CodeGenValidateNodeImpl extends CodeGenExprNodeImpl
	implements CodeGenValidateNode
{
	private static final Log _log = LoggerSupport.makeLogger();
	
	/**
	 * Selects the branch in generateSubclass; a value outside 0 to 5 generates nothing. It also
	 * indexes _validateTypes in toString, so it must stay within that array's bounds.
	 */
	protected int _validateType;

	protected String _syntaxRules;

	/**
	 * Passed as the occurrence bound for validate types 0 and 1.
	 */
	protected int _occurTimes;

	protected static final boolean MINTIMES = true;
	
	public CodeGenValidateNodeImpl(BaseTypeNode _parentRef)
	{
		super(_parentRef);
		_nodeType = "Validate";
	}

	public int getValidateType()
	{
		return _validateType;
	}

	public void setValidateType(int validateType)
	{
		this._validateType = validateType;
	}

	public String getSyntaxRules()
	{
		return _syntaxRules;
	}

	public void setSyntaxRules(String syntaxRules)
	{
		this._syntaxRules = syntaxRules;
	}

	public int getOccurTimes()
	{
		return _occurTimes;
	}

	public void setOccurTimes(int occurTimes)
	{
		this._occurTimes = occurTimes;
	}

	protected abstract void computeNodeStructValidateOccurs(
		CodeGenContext context, int times, boolean isMin, GenerateCallContext gcc);

	protected abstract void computeNodeValidateExpr(CodeGenContext context,
		ExprNode validateExprNode, GenerateCallContext gcc);

	protected abstract void computeNodeEdiSyntax(CodeGenContext context,
		GenerateCallContext gcc);

	/**
	 * Generates no code; when the element's data type is Types.NONE it only records a warning. In
	 * both cases gcc is returned unchanged.
	 */
	protected GenerateCallContext computeNodeStructValidateDataType(
		CodeGenContext context, GenerateCallContext gcc)
	{
		if (_mapElemNode.getDataType() == Types.NONE) {
			// The builder didn't tell us the type, this is an error
			StatusItemImpl re = context._codeGen._results.addItem(IStatus.WARNING, 211);
			re.addNode(_mapElemNode);
			re.setSideFromMapElem(_mapElemNode);
			return gcc;
		}

		return gcc;
	}

	/**
	 * Remember the values so we can be sure that all values are used in the 
	 * resulting expressions.
	 */
	protected int computeNodeStructValidateValues(
		CodeGenContext context, GenerateCallContext gcc)
	{
		int valueSetInd = _mapElemNode.getValueSetIndex();
		MapRuntimeInternal mapRuntime = context.getCodeGen().getMapRuntime();
		
		return CodeGen.rememberMapElemValues(mapRuntime, valueSetInd, _mapElemNode);
	}

	protected GenerateCallContext generateSubclass(CodeGenContext context,
		GenerateCallContext gcc)
	{
		switch (_validateType) {
		case 0:
			// Type 0 passes isMin true, so _occurTimes is a minimum; type 1 passes false, so it is
			// a maximum.
			computeNodeStructValidateOccurs(context, _occurTimes, true, gcc);
			break;
		case 1:
			computeNodeStructValidateOccurs(context, _occurTimes, false, gcc);
			break;
		case 2:
			_log.debug("generating datatype validation");
			computeNodeStructValidateDataType(context, gcc);
			break;
		case 3:
			_log.debug("generating values validation");
			computeNodeStructValidateValues(context, gcc);
			break;
		case 4: {
			// Type 4 takes expression slot 1 of the map element. Attention problems are recorded
			// in the results before the subclass generates code for it.
			ExprNode validateExprNode = _mapElemNode
				.getExpr(1);

			validateExprNode.checkNeedsAttention(context._codeGen._results);

			computeNodeValidateExpr(context, validateExprNode, gcc);
			break;
		}
		case 5:
			computeNodeEdiSyntax(context, gcc);
			break;
		}

		return gcc;
	}

	public String toString()
	{
		return super.toString() + " " + _validateTypes[_validateType];
	}

}
