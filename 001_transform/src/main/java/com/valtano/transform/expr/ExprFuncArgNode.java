package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

/**
 * Represents a function argument in a function call. It is always a child of
 * another expression. The Expr value of the node represents the arguments type
 * of the argument.
 * 
 * The children of this are the argument expressions - usually there is just
 * one, but for variable args there can be many.
 */
public class ExprFuncArgNode extends ExprNode {
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * This references the function's argument definition. derivedSetOrigNode repoints it rather
     * than creating a new object.
     */
    protected FuncArgNode _funcArg;

    public ExprFuncArgNode() {
        this(null);
    }

    public ExprFuncArgNode(BaseTypeNode typeNode) {
        super(typeNode);
    }

    public boolean isIterArg() {
        return false;
    }

    public int getReturnType() {
        return getFuncArg().getArgType();
    }

    public int getExpectedType() {
        // The expected and return are the same
        return getFuncArg().getArgType();
    }

    public FuncArgNode getFuncArg() {
        return _funcArg;
    }

    /**
     * The node is also renamed after the argument, so a null argument throws NullPointerException
     * here.
     */
    public void setFuncArg(FuncArgNode argFuncArg) {
        _funcArg = argFuncArg;
        setName(argFuncArg.getName());
    }

    public void setFromFuncArg(FuncArgNode funcArg) {
        setFuncArg(funcArg);
        setAllowedMapElems(funcArg.getAllowedMapElems());
    }

    public void allowsPaste(final IBaseTree tree,
            final BaseNodeImpl pasteCandidate, final int transferAction)
            throws PasteException {
        // Only one child is allowed unless the argument is variable-args. After that, the
        // argument's paste checker, if any, may veto, and then super checks.
        if (getArgCount(null) > 0 && !getFuncArg().isVariableArgs())
            throw new PasteException(Messages.ExprFuncArgNode_ArgExists);
        else if (_funcArg != null
                && _funcArg.getAllowPasteChecker() != null) {
            _funcArg.getAllowPasteChecker().allowsExprPaste(tree,
                    this, pasteCandidate, transferAction);
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode,
            int transferAction, int position, String newName,
            TreeActionComposite outerCAction) {
        // Allow the function to adjust the expression that is
        // pasted in
        FuncNode funcNode = ((ExprNode) getParentBaseNode()).getFunc();
        // The function may substitute the pasted source. afterPasteProcess still receives the
        // original sourceNode.
        BaseNodeImpl newSourceNode = sourceNode;
        if (funcNode != null) {
            newSourceNode = (BaseNodeImpl) funcNode
                    .convertPasteSource(sourceNode);
        }

        // Note - Do the paste then afterPaste
        super.doPasteSubclass(tree, newSourceNode, transferAction,
                position, newName, outerCAction);
        if (funcNode != null) {
            ExprNode child;
            // A position of -1 appends, so the pasted child is the last one.
            if (position == -1) {
                child = (ExprNode) getChildAt(getChildCount() - 1);
            } else {
                child = (ExprNode) getChildAt(position);                
            }
            funcNode.afterPasteProcess(child, sourceNode);
        }
    }

    /**
     * The cell is refreshed after both do and undo so the display tracks the change in either
     * direction.
     */
    public void doAction(TreeAction action) {
        super.doAction(action);
        treeCellModified();
    }

    public void undoAction(TreeAction action) {
        super.undoAction(action);
        treeCellModified();
    }

    public int needsAttention() {
        // Returns 5 only for an empty argument that is neither variable-args nor optional.
        if (getArgCount(null) == 0 && !getFuncArg().isVariableArgs()
                && !getFuncArg().isOptional())
            // It can't be marked as invalid design time, since
            // the requirement might go away (e.g. function arg count)
            return 5;
        else
            return 0;
    }

    public boolean derivedSetOrigNode(BaseNode origNode,
            boolean newNode, int depth, CompareTreesContext context) {
        // Since this is a REFERENCE to the function argument, we don't
        // want to create a new object
        if (newNode)
            return false;

        if (_log.isDebugEnabled())
            _log.debug("Fixing func arg ptr: " + this + " -> "
                    + origNode);
        setFuncArg((FuncArgNode) origNode);
        return true;
    }

    public void created(TreeActionCommon cAction) {
        super.created(cAction);
        // Make sure the arguments are setup so type checking can
        // happen
        if (getEnclosingNode() instanceof UserFuncNode)
            ((UserFuncNode) getEnclosingNode()).setupFuncArgs();
    }

    // Called when this node is brought back from the dead
    public void recreated() {
        super.recreated();
        // As in created, the enclosing user function's argument list is rebuilt so type checking
        // sees this argument again.
        if (getEnclosingNode() instanceof UserFuncNode)
            ((UserFuncNode) getEnclosingNode()).setupFuncArgs();
    }

    /**
     * The argument is removed from the user function before super.afterDelete runs.
     */
    public void afterDelete(BaseNode parent, TreeActionCommon action) {
        // Make sure the function args no longer include this arg
        if (getEnclosingNode() instanceof UserFuncNode)
            ((UserFuncNode) getEnclosingNode())
                    .removeFuncArg(this);

        super.afterDelete(parent, action);
    }

    /**
     * Only an argument with exactly one child is executed here. The child runs with the same type,
     * userFuncExpr and context.
     */
    public Object execute(int type, ExprNode userFuncExpr,
            ExecuteContext context) {

        // The arguments are always stored in the user func expression
        // The child is the actual argument value
        // Variable args are executed from the function

        if (getChildCount() == 1) {
            ExprNode childNode = (ExprNode) getChildAt(0);
            return childNode.execute(type, userFuncExpr, context);
        } else {
            // This should never get executed since all
            // other execution path points take into account
            // these expression scenarios
            Util
                    .impossible("Can't execute a variable arg (or empty) func arg");
            return null;
        }
    }

    /**
     * With no children and bit 2 of options clear, the argument name is exported in braces, for
     * example "{x}" for an argument named x. Variable args with more than one child open a paren
     * that exportAsTextTrailer closes.
     */
    protected void exportAsTextSubclass(StringBuffer sb, int options) {
        int len = getChildCount();

        // If there are child nodes there is nothing to do
        if (len == 0) {
            // If we're showing all the parens we don't add anything.
            // This also makes the exporter for the UI work
            if ((options & 2) == 0) {
                sb.append("{");
                sb.append(getFuncArg().getName());
                sb.append("}");
            }
        } else if (len > 1 && getFuncArg().isVariableArgs()) {
            sb.append("(");
        }
    }

    protected void exportAsTextTrailer(StringBuffer sb, int options) {
        if (getChildCount() > 1 && getFuncArg().isVariableArgs()) {
            sb.append(")");
        }
    }

    // TODO figure out how to do easy translation
    public String treeDisplayString() {
        // An argument that needs attention shows its name with a drop hint instead of a value.
        if (needsAttention() > 0)
            return getFuncArg().getName()
                    + Messages.ExprFuncArgNode_DropPasteHere;

        StringBuilder builder = new StringBuilder();
        builder.append(getFuncArg().getName());

        BaseNode parent = getParentBaseNode();

        // The parent's function supplies the value text. A null value leaves only the name,
        // without the " : " suffix.
        if (parent != null) {
            String value = ((ExprNode) parent).getFunc()
                    .exprTreeDisplayExprValueString(
                            this);
            if (value != null) {                
                builder.append(" : ");
                builder.append(value);
            }
        }

        return (builder.toString());
    }
}
