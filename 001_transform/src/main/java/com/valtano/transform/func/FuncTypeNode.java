package com.valtano.transform.func;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;

/**
 * Type node for functions
 */
public class FuncTypeNode extends BaseTypeNode {

	public FuncTypeNode(AppRuntime runtime, int type, String userName) {
		super(runtime, type, userName);
	}

	/**
	 * Creates the action that pastes the function onto the expression at
	 * the given index of the enclosing node, and runs the drop actions.
	 */
	public void doPasteFuncOnEnclosing(final ExprHolderNode paste, IBaseTree drop,
			FuncNode funcNode, TreeActionComposite cAction, int index) throws DesignException {

		// The label is built only when GUI updates are not suppressed; otherwise it stays empty.
		String label = "";
		if (!getRuntime().isSuppressGuiUpdate()) {
			label = new StringBuilder(String.valueOf(Messages.FuncTypeNode_DropPasteFunc)).append(
					funcNode).append(Messages.FuncTypeNode_on).append(
					paste).toString();
		}
		TransformTreeAction paction = new TransformTreeAction(
				label, TransformTreeActions.DROP_FUNC, drop, getEditor());

		// The index chooses which expression of the holder is replaced. The same index supplies
		// the expected type below.
		paction.setExprIndex(index);

		// We set the target here because this is the node we are
		// going to replace, not what they may have selected
		// in the drop, which is what it would be otherwise
		paction.setTargetNode(paste);

		// Transfer action 2 matches the default FuncNodeImpl.getPreferredTransferAction.
		paction.setTransferAction(2);
		// When cAction is null, dropFuncActions creates its own composite and runs it itself.
		if (cAction != null) {
			cAction.add(paction);
		}

		dropFuncActions(funcNode, paste.getExprDataType(index), drop, paction,
				cAction);
	}

	/**
	 * Return true if the type check should be bypassed
	 */
	private boolean bypassTypeCheck(BaseNode targetNode, FuncNode funcNode) {
		// If the structure element of the target does
		// not exist yet, we skip the type check.
		if (targetNode instanceof MapElemNode) {
			// Target elements whose structure element does not exist yet skip the type check.
			if (!((MapElemNode) targetNode).isStructElemExists()) {
				return true;
			}
		}
		// If an iteration expression is being pasted, we must bypass the
		// data type check
		if (targetNode instanceof ExprNode) {
			if (((ExprNode) targetNode).pastingIterExpr(funcNode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This is called when a function is dropped - funcNode is the function
	 * being dropped, the action's target node is what is actually being
	 * replaced by the new drop. The properties of the new node are shown
	 * afterwards if the function asks for them.
	 */
	public void dropFuncActions(FuncNode funcNode, int expectedType,
			IBaseTree tree, TreeAction action, TreeActionComposite cAction)
			throws DesignException {
		BaseNode targetNode = (BaseNode) action.getTargetNode();

		// The compatibility check runs before anything is changed, so a failure leaves the tree
		// untouched.
		if (!bypassTypeCheck(targetNode, funcNode)) {
			// This will do the compatible check
			Types.checkCompatible(funcNode, funcNode.getReturnType(), expectedType);
		}

		boolean executeCAction = false;
		if (cAction == null) {
			executeCAction = true;
			cAction = new TreeActionComposite(new StringBuilder(String.valueOf(
					Messages.FuncTypeNode_PasteDrop)).append(funcNode).toString(),
					getEditor());
		}

		action.setSourceNode(funcNode);
		// The action runs first and is then added to the composite, unless the caller added it
		// already, so the composite records an action that has already run.
		action.doAction(false);

		if (action.getEnclosingAction() != cAction) {
			cAction.add(action);
		}

		// A composite passed in by the caller is not run here; the caller runs it.
		if (executeCAction) {
			// We only do this if we are doing this ourselves.
			cAction.doAction();
		}

		BaseNode newNode = action.getNewNode();

		// newNode may be null, or may not be in a tree, so expansion is skipped in those cases.
		if (newNode != null && newNode.getTree() != null) {
			newNode.getTree().expandNodeAndChildren(newNode);
		}

		// Show the properties of the new node if the function asks for them on add
		if (funcNode.isAskPropertiesOnAdd()) {
			// The properties view is opened asynchronously, and only when an editor exists and GUI
			// updates are not suppressed.
			RuntimeEditor editor = ((RuntimeEditor) getRuntime().getEditor());
			if (editor != null && !editor.isSuppressGuiUpdate()) {
				editor.asyncShowProperties(newNode);
			}
		}
	}
}
