package com.valtano.transform.expr;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;

/**
 * Checks what may be pasted (dropped) onto an argument of a function call: a function argument can
 * carry one, which then decides for all expressions of that argument.
 */
public interface ExprAllowsPaste
{
    /**
     * @param exprNode
     *            the argument expression pasted onto
     * @param pasteCandidate
     *            the node being pasted (an element, a function, an expression)
     * @throws PasteException
     *             with the reason, if the paste is not allowed
     */
    public void allowsExprPaste(IBaseTree tree, ExprNode exprNode, BaseNodeImpl pasteCandidate,
        int transferAction) throws PasteException;
}
