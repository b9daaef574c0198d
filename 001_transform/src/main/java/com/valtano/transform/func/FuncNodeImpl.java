package com.valtano.transform.func;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Base class for functions
 */
public abstract class FuncNodeImpl extends ExprHolderNodeImpl implements
		FuncNode, BaseMainNode {
	private static final Log _log = LoggerSupport.makeLogger();

	/** Indicates how this function is iterated */
	protected int _iterType;

	/** The datatype that is returned by this function */
	protected int _returnType;

	/** The datatype that must be passed in when handling variable args */
	protected int _varArgType;

	/** True if the function handles variable args */
	protected boolean _variableArgs;

	/**
	 * True if this function must have at least one input
	 */
	protected boolean _requiresArg;

	/**
	 * The map elements this function operates on
	 */
	protected int _allowedElems;

	/**
	 * Exported along with the other properties but imported in doImportObjects, not
	 * doImportProperties.
	 */
	protected UserPropertyDescriptor[] _exprUserProps;

	// This is a cache of property descriptors for each expression
	// node class - this is built on demand as the properties are
	// requested
	protected static Map _propDescriptors = new HashMap(100);

	/** Help ID to use in the help system */
	protected String _helpId;

	// The incarnation of the dependency checker
	protected int _dependencyIncarnation;

	protected int _nextId;

	// Points to this unless changed
	protected FuncNodeImpl _origFuncNode = this;

	public FuncNodeImpl() {
		this(null);
	}

	/**
	 * Defaults are variable args on, at least one input required, allowed elements 3, and return
	 * and var-arg type 104. Children are not written out with this node's export.
	 */
	public FuncNodeImpl(BaseTypeNode funcNodeType) {
		super(funcNodeType);

		_iterType = ITER_NONE;
		_variableArgs = true;
		_requiresArg = true;
		_allowedElems = 3;
		_returnType = 104;
		_varArgType = 104;
		setChildrenExported(false);
	}

	public String getRepositoryType() {
		return null;
	}

	public int getDependencyIncarnation() {
		return _dependencyIncarnation;
	}

	public void incrementDependencyIncarnation() {
		_dependencyIncarnation++;
	}

	public void setNextId(int nextId) {
		_nextId = nextId;
	}

	public int getNextId() {
		return _nextId;
	}

	public BaseMainNode getMainNode() {
		return this;
	}

	public BaseNode getMainNodeRoot() {
		return this;
	}

	public void setMainNodeRoot(BaseNode node) {
	}

	public boolean hasValidationWarnings() {
		return false;
	}

	/**
	 * This removes the dot-qualified extension from the name
	 */
	public String getUserName() {
		// Example: a name "a.b" gives the user name without its dot-qualified extension.
		return BaseTypeNode.removeExtensionStatic(getName());
	}

	// For user funcs use their own project, and for
	// builtins, always the builtin project
	public IProject getProjectNode() {
		// User functions report their own project; every other function reports the runtime's
		// builtin project.
		if (this instanceof UserFuncNode) {
			return super.getProjectNode();
		}

		return getRuntime().getBuiltinProject();
	}

	public int getExprDataType(int index) {
		// The 0 is reached only if Util.impossible returns. User functions are expected to
		// override this.
		Util.impossible("Should only be called when this is a user func");
		return 0;
	}

	public int getIterType() {
		return _iterType;
	}

	public void setIterType(int argIterType) {
		_iterType = argIterType;
	}

	public boolean isVariableArgs() {
		return _variableArgs;
	}

	public void setVariableArgs(boolean argVariableArgs) {
		_variableArgs = argVariableArgs;
	}

	public boolean isRequiresArg() {
		return _requiresArg;
	}

	public void setRequiresArg(boolean requiresArg) {
		_requiresArg = requiresArg;
	}

	public int getReturnType() {
		return _returnType;
	}

	public int getReturnType(ExprNode expr, ExprNode userFuncExpr) {
		return getReturnType();
	}

	public void setReturnType(int argReturnType) {
		_returnType = argReturnType;
	}

	public int getVarArgType() {
		return _varArgType;
	}

	public void setVarArgType(int argVarArgType) {
		_varArgType = argVarArgType;
	}

	public UserPropertyDescriptor[] getExprUserProps() {
		return _exprUserProps;
	}

	public void setExprUserProps(UserPropertyDescriptor[] argExprUserProps) {
		_exprUserProps = argExprUserProps;
	}

	public int getAllowedMapElems() {
		return _allowedElems;
	}

	public void setAllowedMapElems(int allowedElems) {
		_allowedElems = allowedElems;
	}

	/**
	 * Indicate that this node should not be considered when looking for inputs
	 * and outputs
	 */
	public boolean isIgnoreWhenLookingForInputs() {
		return false;
	}

	/**
	 * Indicate that this node should pretend it always has a non empty list
	 * when looking for inputs and outputs
	 */
	public boolean isSuppressMissingInputs() {
		return false;
	}

	/**
	 * Used to indicate that the function always has side effects, and cannot be
	 * optimized out
	 */
	public boolean isHasSideEffects() {
		return false;
	}

	/**
	 * Help ID to use in the help system
	 */
	public String getHelpId() {
		return _helpId;
	}

	public void setHelpId(String helpId) {
		_helpId = helpId;
	}

	/**
	 * Returns the original function node; by default this object itself.
	 */
	public FuncNodeImpl getOrigFuncNode() {
		return _origFuncNode;
	}

	public BaseNode convertPasteSource(BaseNode pasteSource) {
		return pasteSource;
	}

	public void afterPasteProcess(ExprNode pastedArgExpr,
			BaseNode origPasteSource) {
	}

	public int needsAttention() {
		return 0;
	}

	public boolean showHandleProperty() {
		return true;
	}

	public boolean matchSide(boolean input) {
		return true;
	}

	/**
	 * Return true if XQuery code generation is provided by the implementation
	 * of this type. By default, types don't have XQuery code.
	 */
	public boolean providesXQueryCodeGen() {
		return false;
	}

	public int getPreferredTransferAction(IBaseTree tree, int transferAction,
			BaseNode targetNode) {
		// Default transfer action for this kind of node
		return 2;
	}

	public void allowsExprPaste(IBaseTree tree, ExprNode exprNode,
			BaseNodeImpl pasteCandidate, int transferAction)
			throws PasteException {
	}

	/**
	 * For trees of type 6 a different node type results from the paste -
	 * otherwise it is the same as <code>BaseNode.getNodeTypeAfterPaste</code>
	 */
	public BaseTypeNode getNodeTypeAfterPaste(IBaseTree tree,
			BaseNode pasteTarget) {
		// Pasting into a tree of type 6 yields a node of type 230 instead of the usual type.
		if (tree.getType() == RuntimeEditor.TREE_TYPE_EXPR) {
			return getRuntime()
					.getType(NodeTypeNumbers.EXPR);
		}
		return super.getNodeTypeAfterPaste(tree, pasteTarget);
	}

	public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
			int transferAction) throws PasteException {

		// Expression nodes pasted from a tree of type 6 are checked as a
		// paste from a function
		if ((transferAction & 4) != 0) {
			// Only when bit 4 is set, the tree is type 6 and the candidate is an ExprNode is the
			// function-paste check used. The return then skips the superclass check, and every
			// other case falls through to it.
			if (tree.getType() == RuntimeEditor.TREE_TYPE_EXPR) {
				if (pasteCandidate instanceof ExprNode) {
					ExprNode.allowsPasteFromFunc(tree, 1, false,
							this, pasteCandidate.getParentBaseNode(),
							pasteCandidate, transferAction);
					return;
				}
			}
		}

		super.allowsPaste(tree, pasteCandidate, transferAction);
	}

	public void getXQueryText(StringBuffer sb, int index, ExprNode expr,
			ExprNode userFuncExpr, CodeGenContext ctext) {
		Util.impossible("Must be subclassed if used");
	}

	public Object execute(int type, ExprNode expr, ExprNode userFuncExpr,
			ExecuteContext ctext) {
		Util.impossible("Must be subclassed");
		return null;
	}

	public boolean executeBoolean(ExprNode expr, ExprNode userFuncExpr,
			ExecuteContext ctext) {
		// Index 1 is always used here. A null result counts as false, and any non-Boolean result
		// throws ClassCastException.
		Boolean b = (Boolean) execute(Types.BOOLEAN, expr,
				userFuncExpr, ctext);
		if (b == null) {
			return false;
		}

		return b.booleanValue();
	}

	public int handleExprArgVersionChange(int exprHolderversion, int sameFuncInd, BaseNode exprArgNode) {
		// By default the child index is returned unchanged.
		return sameFuncInd;
	}

	/**
	 * This can be overridden in subclasses to provide property descriptions
	 * specific to that functions properties. Does not need to be synchronized
	 * because it is called within the context of another synchronized function.
	 */
	protected PropertyDescriptor[] setupPropDescriptors() {
		return null;
	}

	/**
	 * Return the property descriptors for this expression node.
	 */
	public PropertyDescriptor[] getExprPropertyDescriptors() {
		// The lock is the class object because the cache is static and shared by every subclass.
		// The key is the concrete class, so each subclass builds its descriptors once. A null from
		// setupPropDescriptors is stored, but get then returns null, so setup runs again on every
		// call.
		synchronized (FuncNodeImpl.class) {
			PropertyDescriptor[] pd = (PropertyDescriptor[]) _propDescriptors
					.get(getClass());
			if (pd != null) {
				return pd;
			}

			pd = setupPropDescriptors();
			_propDescriptors.put(getClass(), pd);
			return pd;
		}
	}

	// /////////////////////////////////////////////
	// IMPORT/EXPORT
	// /////////////////////////////////////////////

	public void doExport(ImportExportContext context) throws IOException {
		int version = CURRENT_VERSION;
		// Tag 210 with version 1. Import reads these properties only when the stored version is 1
		// or later.
		context.exportVersion(NodeTypeNumbers.FUNC, version);

		if (version >= 1) {
			context.exportPropInt(_iterType, "iterType");
			context.exportPropInt(_returnType, "returnType");
			context.exportPropInt(_varArgType, "varArgType");
			context.exportPropBoolean(_variableArgs, "variableArgs");
			context.exportPropBoolean(_requiresArg, "requiresArg");
			context.exportPropInt(_allowedElems, "allowedElems");
			context.exportPropString(_helpId, "helpId");
			context.exportArray(_exprUserProps, "exprUserProps");
		}
		super.doExport(context);
	}

	private static final int CURRENT_VERSION = 1;

	/**
	 * This keeps the version read in doImportProperties so doImportObjects can test it. Properties
	 * must therefore be imported before objects.
	 */
	private int _version;

	public void doImportProperties(ImportExportContext context)
			throws IOException {

		_version = context.importVersion(NodeTypeNumbers.FUNC, 1);

		if (_version >= 1) {
			_iterType = context.importPropInt("iterType");
			_returnType = context.importPropInt("returnType");
			_varArgType = context.importPropInt("varArgType");
			_variableArgs = context.importPropBoolean("variableArgs");
			_requiresArg = context.importPropBoolean("requiresArg");
			_allowedElems = context.importPropInt("allowedElems");
			_helpId = context.importPropString("helpId");
		}

		super.doImportProperties(context);
	}

	public void doImportObjects(ImportExportContext context) throws IOException {

		if (_version >= 1) {
			// The empty array only supplies the element type for the result.
			_exprUserProps = (UserPropertyDescriptor[]) context.importArray(
					"exprUserProps", new UserPropertyDescriptor[0]);
		}

		super.doImportObjects(context);
	}

	public String getExportName() {
		return getName();
	}

	/**
	 * This is called when determining the displayed text of a particular node
	 * in a function/expression graph. This allows some special processing - for
	 * example constant nodes would show by just their value and not with the
	 * function name.
	 */
	public String exprTreeDisplayString(ExprNode expr) {
		return toString();
	}

	/**
	 * This is called when determining the displayed value of a particular node
	 * in a function/expression graph. This allows some special processing - for
	 * example constant nodes would show by just their value and not with the
	 * function name. The String return is only used if not null.
	 */
	public String exprTreeDisplayExprValueString(ExprNode expr) {
		// This is only displayed when not null
		return null;
	}

	/**
	 * Override to remove the extension from the name.
	 */
	public String toString() {
		String name = super.toString();
		// A null name from the superclass is passed through as null.
		if (name != null) {
			name = BaseTypeNode.removeExtensionStatic(name);
		}
		return name;
	}
}
