package com.valtano.transform.func;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

/**
 * A function definition that expression nodes refer to. It covers argument rules, return type,
 * execution and code generation.
 */
public interface FuncNode extends BaseMainNode {
	public static final int ITER_NONE = 0;

	public static final int ITER_AGGREGATE = 1;

	/**
	 * Lookup cache settings 0, 1 and 2; each appears once in LOOKUP_CACHE_VALUES.
	 */
	public static final int LOOKUP_CACHE_DEFAULT = 0;

	public static final int LOOKUP_CACHE_ALWAYS = 1;

	public static final int LOOKUP_CACHE_NEVER = 2;

	/**
	 * The entries alternate as label then Integer value, giving 3 pairs in 6 slots. Keep that
	 * pairing when adding an entry.
	 */
	public static final Object[] LOOKUP_CACHE_VALUES = new Object[] {
			Messages.FuncNode_LookupCache_Default, Integer.valueOf(
					LOOKUP_CACHE_DEFAULT), Messages.FuncNode_LookupCache_Always,
			Integer.valueOf(LOOKUP_CACHE_ALWAYS),
			Messages.FuncNode_LookupCache_Never, Integer.valueOf(LOOKUP_CACHE_NEVER) };

	public int getIterType();

	public void setIterType(int iterType);

	public boolean isVariableArgs();

	public void setVariableArgs(boolean variableArgs);

	public boolean isRequiresArg();

	public void setRequiresArg(boolean requiresArg);

	public int getReturnType();

	/**
	 * Lets the return type depend on the calling expression. The base implementation ignores both
	 * arguments.
	 */
	public int getReturnType(ExprNode expr, ExprNode userFuncExpr);

	public void setReturnType(int returnType);

	public int getVarArgType();

	public void setVarArgType(int varArgType);

	public UserPropertyDescriptor[] getExprUserProps();

	public void setExprUserProps(UserPropertyDescriptor[] exprUserProps);

	public int getAllowedMapElems();

	public void setAllowedMapElems(int allowedElems);

	public void setHelpId(String helpId);

	public boolean isIgnoreWhenLookingForInputs();

	public boolean isSuppressMissingInputs();

	public boolean isHasSideEffects();

	public BaseNode convertPasteSource(BaseNode pasteSource);

	public void afterPasteProcess(ExprNode pastedArgExpr,
			BaseNode origPasteSource);

	public boolean matchSide(boolean input);

	public FuncNodeImpl getOrigFuncNode();

	public int needsAttention();

	public boolean showHandleProperty();

	/**
	 * FuncNodeImpl.executeBoolean calls this with type Types.BOOLEAN and expects a Boolean or null back.
	 */
	public Object execute(int type, ExprNode expr, ExprNode userFuncExpr,
			ExecuteContext ctext);

	public boolean executeBoolean(ExprNode expr, ExprNode userFuncExpr,
			ExecuteContext context);

	/**
	 * Return the property descriptors for this expression node.
	 */
	public PropertyDescriptor[] getExprPropertyDescriptors();

	public String getExportName();

	/**
	 * Return true if XQuery code generation is provided by the implementation
	 * of this type.
	 */
	public boolean providesXQueryCodeGen();

	/**
	 * Append the XQuery text for this node to the buffer.
	 */
	public void getXQueryText(StringBuffer sb, int index, ExprNode expr,
			ExprNode userFuncExpr, CodeGenContext ctext);

	/**
	 * This is called when determining the displayed text of a particular node
	 * in a function/expression graph. This allows some special processing - for
	 * example constant nodes would show by just their value and not with the
	 * function name.
	 */
	public String exprTreeDisplayString(ExprNode expr);

	/**
	 * This is called when determining the displayed value of a particular node
	 * in a function/expression graph. This allows some special processing - for
	 * example constant nodes would show by just their value and not with the
	 * function name. The String return is only used if not null.
	 */
	public String exprTreeDisplayExprValueString(ExprNode expr);

	/**
	 * Handle a change in the expression arg function caused by reloading an
	 * expression. The exprHolderVersion is passed in so it can be done before
	 * the model root has been set. Returns the new child index.
	 */
	public int handleExprArgVersionChange(int exprHolderVersion, int sameFuncInd, BaseNode exprArgNode);
}
