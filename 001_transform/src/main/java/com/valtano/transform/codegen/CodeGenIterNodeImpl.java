/*
 * Generates the opening and closing of an iteration for one map element, taking slot 0 of its map
 * element as the iterate expression. generateSubclass calls generateIterStart, which resolves a
 * copy alias, pushes a context frame and has the shared expression generator emit the loop text.
 * generateSubclassAfter calls generateIterEnd, which emits the closing text for the same
 * expression and pops that frame, so every successful start must be matched by one end. The other
 * generators reuse both static methods for aggregate and nested iterations, passing other option
 * values.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterCopyNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRefCopyNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

/**
 * An XQuery node we are imposing structure on.
 */
public class CodeGenIterNodeImpl extends CodeGenExprNodeImpl
    implements CodeGenIterNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    // Whether the recursive call for this node has been emitted
    protected boolean _recursiveCallEmitted;

    public CodeGenIterNodeImpl(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Iter"; //$NON-NLS-1$
    }

    /**
     * Get the internal expression used for the iterate.
     */
    protected ExprNode getInnerNestedIterExpr()
    {
        // Slot 0 of the map element must hold an iterate expression whose function is an IterNode,
        // or the cast below throws.
        ExprNode iterExprNode = _mapElemNode.getExpr(0);

        IterNode iterNode = (IterNode)iterExprNode.getFunc();

        return iterNode.getInnerNestedIterExpr(iterExprNode);
    }

    @Override
    public int getRecursiveType()
    {
        IterNode node = (IterNode)getInnerNestedIterExpr().getFunc();
        // Returns 0 when the inner expression carries no function; otherwise returns the recursive
        // type reported by the iterate function.
        return node == null ? 0 : node.getRecursiveType();
    }

    @Override
    public boolean isRecursiveCallEmitted()
    {
        return _recursiveCallEmitted;
    }

    @Override
    public void setRecursiveCallEmitted(boolean recursiveCallEmitted)
    {
        _recursiveCallEmitted = recursiveCallEmitted;
    }

    // We need to output a call to the function again as
    // the last thing (assuming we satisfy the correct constraints)
    @Override
    public void generateRecursiveCall(CodeGenContext context,
                                      GenerateCallContext gcc)
    {
        ExprNode innerNestedIterExpr = getInnerNestedIterExpr();

        // The expression generator emits the recursive call for the inner nested iterate, with no
        // user function expression.
        context.getCodeGenExpr().emitRecursiveCall((IterNode)innerNestedIterExpr.getFunc(),
            innerNestedIterExpr,
            null,
            context,
            gcc);
    }

    @Override
    protected GenerateCallContext generateSubclass(CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        ExprNode iterExprNode = _mapElemNode.getExpr(0);

        // Options 0 marks a plain map-element iteration; the aggregate and nested paths pass 1 and
        // 2 instead.
        gcc = generateIterStart(iterExprNode,
            context,
            0,
            gcc);

        return gcc;
    }

    @Override
    protected GenerateCallContext generateSubclassAfter(CodeGenContext context,
                                                        GenerateCallContext gcc)
    {
        ExprNode iterExprNode = _mapElemNode.getExpr(0);
        gcc = generateIterEnd(iterExprNode,
            context,
            gcc);

        return gcc;
    }

    public static GenerateCallContext generateIterStart(ExprNode iterExprNode,
                                                        CodeGenContext context,
                                                        int options,
                                                        GenerateCallContext gcc)
    {
        iterExprNode.checkNeedsAttention(context._codeGen._results);

        IterNode iterNode = (IterNode)iterExprNode.getFunc();
        // With no iterate function, error 115 is recorded against the parent and no frame is
        // pushed. generateIterEnd also skips its pop when the function is null, so pushes and pops
        // stay balanced.
        if (iterNode == null)
        {
            ExecutionStatusInternal es = context.getResults();
            StatusItemImpl re = es.addItem(IStatus.ERROR, 115);
            re.setSide(2);
            re.addNode(iterExprNode.getParentBaseNode());
            return gcc;
        }

        // see if this is an alias
        ExprNode effectiveIterExprNode = iterExprNode;
        // For a copy alias, the referenced iterate is generated in place of this one. A null
        // result below stops here before anything is pushed.
        if (iterNode instanceof IterCopyNode)
        {
            effectiveIterExprNode = ((IterCopyNode)iterNode).getReferencedIterExpr(iterExprNode,
                context.getResults());
        }

        if (effectiveIterExprNode == null)
        {
            // There was some error condition
            _log.debug("no effective iter expr for: " + iterExprNode); //$NON-NLS-1$
            return gcc;
        }

        boolean isIterRefCopy = iterNode instanceof IterRefCopyNode;
        if (isIterRefCopy)
        {
            // Bit 1 is added for a ref copy, so a nested call with options 2 pushes with 3.
            options |= 1;
        }

        MapElemNode inputMapElem = iterNode.getMapElem(effectiveIterExprNode,
            null);

        MapElemNode encNode = (MapElemNode)effectiveIterExprNode.getEnclosingNode();

        // The pushed frame becomes the current context element, which the text generation below
        // and the matching generateIterEnd both rely on.
        context.push(effectiveIterExprNode,
            encNode,
            context._codeGen.getElemName(encNode),
            inputMapElem,
            options);

        // The original expression is stored here, not the resolved one; determineNestedIter reads
        // _iterRef to find the next nested iterate and clears it on nested frames.
        if (isIterRefCopy)
        {
            // save the iterateRefCopy expression
            // we will use it when we generate the next iteration within the
            // loop
            context._currentElem._iterRef = iterExprNode;
        }

        // Important that the gcc var is used here, the returned gcc
        // replaces the one passed in
        gcc = context.getCodeGenExpr().generateText(context.getCurrentSb(),
            effectiveIterExprNode,
            0,
            null,
            context,
            gcc);

        return gcc;
    }

    public static GenerateCallContext generateIterEnd(ExprNode iterExprNode,
                                                      CodeGenContext context,
                                                      GenerateCallContext gcc)
    {
        IterNode iterNode = (IterNode)iterExprNode.getFunc();

        ExprNode effectiveIterExprNode = iterExprNode;
        // The alias is resolved again so that the finish text belongs to the same expression the
        // start generated.
        if (iterNode instanceof IterCopyNode)
        {
            effectiveIterExprNode = ((IterCopyNode)iterNode).getReferencedIterExpr(iterExprNode,
                context.getResults());
        }

        // If the start returned early on a missing function or unresolved alias, nothing was
        // pushed, and this guard skips both the finish text and the pop.
        if (effectiveIterExprNode != null && gcc != null && iterNode != null)
        {
            // Handle the case where an error has been encountered and nothing
            // has been
            // generated
            gcc = context.getCodeGenExpr().generateTextFinish(context.getCurrentSb(),
                effectiveIterExprNode,
                0,
                null,
                context,
                gcc);

            // The pop follows the finish text because that text is written to the current frame's
            // buffer.
            context.pop();
        }

        return gcc;
    }
}
