/*
 * Describes one argument of a function node: its data type, whether it takes variable arguments or
 * is optional, which map elements it allows, whether it counts in the default calculation, an
 * optional paste checker and a link to its runtime expression node. createArg builds an argument
 * through the function's type lookup, fills in the fields and only then inserts it under the
 * function. Only the type, variable-args, optional and allowed-elements fields are saved, written
 * by doExport and read back by doImportProperties in the same order before the superclass handles
 * its own part.
 */
package com.valtano.transform.func;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprAllowsPaste;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.utillog.Log;

import java.io.IOException;

public class FuncArgNode extends BaseNodeImpl {
	private static final Log _log = LoggerSupport.makeLogger();

	protected int _argType;

	protected boolean _variableArgs;

	/**
	 * Starts at 2, unlike FuncNodeImpl, which starts its own allowed elements at 3; an import
	 * overwrites this value.
	 */
	protected int _allowedElems = 2;

	protected boolean _optional;

	protected boolean _considerInDefaultCalculation = true;

	protected ExprAllowsPaste _allowPasteChecker;

	protected ExprFuncArgNode _exprFuncArg;

	public static final boolean VARIABLE = true;

	public static final boolean OPTIONAL = true;

	public FuncArgNode() {
		this(null);
	}

	public FuncArgNode(BaseTypeNode argNodeType) {
		super(argNodeType);
	}

	public BaseMainNode getMainNode() {
		// Assumes the parent is a BaseMainNode; any other parent makes the cast throw
		// ClassCastException.
		return (BaseMainNode) getParentBaseNode();
	}

	public static FuncArgNode createArg(FuncNode func, String argName,
			int argType) {
		// Shorthand for a required argument that takes a single value: both flags are passed as
		// false.
		return createArg(func, argName, argType, !VARIABLE, !OPTIONAL);
	}

	public static FuncArgNode createArg(FuncNode func, String argName,
			int argType, boolean variableArgs, boolean optional) {

		// The cast relies on the type found by the function creating FuncArgNode instances.
		FuncArgNode arg = (FuncArgNode) func.findType(212)
				.createNode();
		arg.setName(argName);
		arg.setArgType(argType);
		arg.setVariableArgs(variableArgs);
		arg.setOptional(optional);
		// Every call clears the function's own variable-args flag, which FuncNodeImpl sets to true
		// by default, even when the new argument is itself variable.
		func.setVariableArgs(!VARIABLE);

		// Insertion comes last, so the node is already fully set up when it joins the function.
		arg.nodeInsert(func, null, -1);
		return arg;
	}

	public int getArgType() {
		return _argType;
	}

	public void setArgType(int argArgType) {
		_argType = argArgType;
	}

	/**
	 * The runtime node that corresponds to this argument
	 */
	public ExprFuncArgNode getExprFuncArg() {
		return _exprFuncArg;
	}

	public void setExprFuncArg(ExprFuncArgNode argExprFuncArg) {
		_exprFuncArg = argExprFuncArg;
	}

	public boolean isVariableArgs() {
		return _variableArgs;
	}

	public void setVariableArgs(boolean argVariableArgs) {
		_variableArgs = argVariableArgs;
	}

	public int getAllowedMapElems() {
		return _allowedElems;
	}

	public void setAllowedMapElems(int allowedElems) {
		_allowedElems = allowedElems;
	}

	public boolean isOptional() {
		return _optional;
	}

	public void setOptional(boolean argOptional) {
		_optional = argOptional;
	}

	public boolean isConsiderInDefaultCalculation() {
		return _considerInDefaultCalculation;
	}

	public void setConsiderInDefaultCalculation(
			boolean considerInDefaultCalculation) {
		_considerInDefaultCalculation = considerInDefaultCalculation;
	}

	public ExprAllowsPaste getAllowPasteChecker() {
		return _allowPasteChecker;
	}

	public void setAllowPasteChecker(ExprAllowsPaste allowPasteChecker) {
		_allowPasteChecker = allowPasteChecker;
	}

	// Invoke the allows paste on the arg
	public void allowsPaste(IBaseTree tree, ExprNode exprNode,
			BaseNodeImpl pasteCandidate, int transferAction)
			throws PasteException {
		// With no checker set, this argument accepts any paste; a checker rejects a paste by
		// throwing PasteException.
		if (_allowPasteChecker != null) {
			_allowPasteChecker.allowsExprPaste(tree, exprNode, pasteCandidate,
					transferAction);
		}
	}

	// EXPORTED VALUES

	private static final int CURRENT_VERSION = 1;

	public void doExport(ImportExportContext context) throws IOException {
		int version = CURRENT_VERSION;
		context.exportVersion(NodeTypeNumbers.FUNC_ARG, version);

		// The version is always CURRENT_VERSION here, so this block always runs; the guard matches
		// the one in doImportProperties.
		if (version >= 1) {
			context.exportPropInt(_argType, "argType");
			context.exportPropBoolean(_variableArgs, "variableArgs");
			context.exportPropBoolean(_optional, "optional");
			context.exportPropInt(_allowedElems, "allowedElems");
		}
		// The superclass data follows this node's properties, and doImportProperties reads them in
		// that same order.
		super.doExport(context);
	}

	public void doImportProperties(ImportExportContext context)
			throws IOException {

		int version = context.importVersion(NodeTypeNumbers.FUNC_ARG, 1);

		if (version >= 1) {

			// Keys and order must match doExport exactly, or the imported values are read into the
			// wrong fields.
			_argType = context.importPropInt("argType");
			_variableArgs = context.importPropBoolean("variableArgs");
			_optional = context.importPropBoolean("optional");
			_allowedElems = context.importPropInt("allowedElems");
		}
		super.doImportProperties(context);
	}

}
