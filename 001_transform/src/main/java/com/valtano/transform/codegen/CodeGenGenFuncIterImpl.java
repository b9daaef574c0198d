package com.valtano.transform.codegen;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IterContextNestedNode;
import com.valtano.transform.func.functions.IterFilterIsValidNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSortKeyNode;
import com.valtano.transform.func.functions.IterVariableNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

/**
 * Generation for iterate in context contexts.
 */
public abstract class CodeGenGenFuncIterImpl
    implements CodeGenGenExpr, CodeGenGenFuncIter
{

    private static final Log _log = LoggerSupport.makeLogger();
    private static final Log _logTrace = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace");

    protected CodeGenGenExpr _exprGen;

    protected static final boolean START = true;

    public CodeGenGenFuncIterImpl(CodeGenGenExpr exprGen)
    {
        _exprGen = exprGen;

    }

    /**
     * Resolves the map element named by the first argument of an iter index style call. The
     * argument must be an ExprFuncArgNode whose first child is an ExprMapElemRefNode, or the casts
     * throw. Returns null after recording an error when the reference does not resolve.
     */
    static MapElemNode getIterIndexMapElem(ExprNode exprNode,
                                           ExprNode userFuncExpr,
                                           CodeGen codegen)
    {
        ExprMapElemRefNode elemExpr = (ExprMapElemRefNode)((ExprFuncArgNode)exprNode.getArgValue(0,
            userFuncExpr)).getChildAt(0);

        MapElemNode childMapElem = (MapElemNode)elemExpr.getReferencedNodeResolveEnclosing();

        // An unresolved reference is reported against both the reference and its enclosing node,
        // so the caller only has to check for null and stop.
        if (childMapElem == null)
        {
            StatusItemImpl re = codegen.getResults().addItem(IStatus.ERROR, 23);
            re.addNode(elemExpr);
            re.addNode(101, elemExpr.getEnclosingNode());
            return null;
        }

        return childMapElem;
    }

    @Override
    public GenerateCallContext generateText(StringBuffer sb,
                                            ExprNode exprNode,
                                            int type,
                                            ExprNode userFuncExpr,
                                            CodeGenContext context,
                                            GenerateCallContext gcc)
    {

        // Dispatches on the function kind. Each branch returns, so the order of the checks only
        // matters where one function class extends another.
        FuncNode funcNode = exprNode.getFunc();

        if (funcNode instanceof IterNode)
        {
            // Emits the appropriate kind of loop
            return emitIterNode(sb,
                exprNode,
                type,
                userFuncExpr,
                context,
                gcc);
        }

        if (funcNode instanceof IterIndexNode)
        {
            // The output we are looking at is the argument of this function
            CodeGenContextElem ce = null;

            // Fetched again here because the handle and the enclosing node are needed for the
            // lookups and error items below; getIterIndexMapElem returns only the resolved
            // element.
            ExprMapElemRefNode elemExpr = (ExprMapElemRefNode)((ExprFuncArgNode)exprNode.getArgValue(0,
                userFuncExpr)).getChildAt(0);

            MapElemNode childMapElem = getIterIndexMapElem(exprNode,
                userFuncExpr,
                context.getCodeGen());

            if (childMapElem == null)
            {
                // The error has already been recorded; returning the unchanged gcc lets generation
                // carry on without emitting anything for this call.
                return gcc;
            }

            // With a handle, the context is located through the specific iterate expression
            // carrying that handle; without one, through the output element itself.
            if (elemExpr.getRefHandle() != null)
            {
                // Find the expression with the handle
                ExprNode iterExpr = childMapElem.findExprWithHandle(elemExpr.getRefHandle());
                if (iterExpr == null)
                {
                    StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 1201);
                    re.setText(Messages.CodeGenGenFuncIterImpl_Handle + elemExpr.getRefHandle());
                    re.addNode(childMapElem);
                    re.addNode(101, elemExpr.getEnclosingNode());
                    return gcc;
                }

                // Find the context elem that matches the expression
                ce = context.getContextElemForExpr(iterExpr);
                // The expression exists but no iteration for it is open at this point in the
                // generated code, so there is no loop variable to refer to.
                if (ce == null)
                {
                    StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 1203);
                    re.addNode(exprNode);
                    re.addNode(104, childMapElem);
                    re.addNode(101, elemExpr.getEnclosingNode());
                    re.setText(Messages.CodeGenGenFuncIterImpl_Handle + elemExpr.getRefHandle());
                    return gcc;
                }
            }
            else
            {
                ce = context.getContextElemForOutput(childMapElem);
                if (ce == null)
                {
                    StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 1202);
                    re.addNode(childMapElem);
                    re.addNode(101, elemExpr.getEnclosingNode());
                    return gcc;
                }
            }

            // This check has to come before the plain index case, since both are handled only
            // after the context element has been resolved.
            if (funcNode instanceof IterVariableNode)
            {
                return emitIterVariableNode(sb,
                    exprNode,
                    type,
                    userFuncExpr,
                    ce,
                    context,
                    gcc);
            }

            return emitIterIndexNode(sb,
                exprNode,
                type,
                userFuncExpr,
                ce,
                context,
                gcc);
        }

        if (funcNode instanceof IterFilterSingleIndexNode)
        {
            return emitIterFilterSingleIndexNode(sb,
                exprNode,
                type,
                userFuncExpr,
                context,
                gcc);
        }

        if (funcNode instanceof IterFilterIsValidNode)
        {
            return emitIterFilterIsValidNode(sb,
                exprNode,
                type,
                userFuncExpr,
                context,
                gcc);
        }

        if (funcNode instanceof IterSortKeyNode)
        {
            return emitIterSortKeyNode(sb,
                exprNode,
                type,
                userFuncExpr,
                context,
                gcc);
        }

        // Reaching here means a function kind was added without a branch above.
        Util.impossible("XQuery code gen on undefined func: " + exprNode); //$NON-NLS-1$
        return null;
    }

    protected abstract GenerateCallContext maybeEmitOutputIndexUpdate(StringBuffer sb,
                                                                      ExprNode exprNode,
                                                                      ExprNode userFuncExpr,
                                                                      CodeGenContext context,
                                                                      GenerateCallContext gcc);

    protected abstract GenerateCallContext emitIterNode(StringBuffer sb,
                                                        ExprNode exprNode,
                                                        int type,
                                                        ExprNode userFuncExpr,
                                                        CodeGenContext context,
                                                        GenerateCallContext gcc);

    protected abstract GenerateCallContext emitIterVariableNode(StringBuffer sb,
                                                                ExprNode exprNode,
                                                                int type,
                                                                ExprNode userFuncExpr,
                                                                CodeGenContextElem ce,
                                                                CodeGenContext context,
                                                                GenerateCallContext gcc);

    protected abstract GenerateCallContext emitIterIndexNode(StringBuffer sb,
                                                             ExprNode exprNode,
                                                             int type,
                                                             ExprNode userFuncExpr,
                                                             CodeGenContextElem ce,
                                                             CodeGenContext context,
                                                             GenerateCallContext gcc);

    protected abstract GenerateCallContext emitIterSortKeyNode(StringBuffer sb,
                                                               ExprNode exprNode,
                                                               int type,
                                                               ExprNode userFuncExpr,
                                                               CodeGenContext context,
                                                               GenerateCallContext gcc);

    protected abstract GenerateCallContext emitIterFilterSingleIndexNode(StringBuffer sb,
                                                                         ExprNode exprNode,
                                                                         int type,
                                                                         ExprNode userFuncExpr,
                                                                         CodeGenContext context,
                                                                         GenerateCallContext gcc);

    protected abstract GenerateCallContext emitIterFilterIsValidNode(StringBuffer sb,
                                                                     ExprNode exprNode,
                                                                     int type,
                                                                     ExprNode userFuncExpr,
                                                                     CodeGenContext context,
                                                                     GenerateCallContext gcc);

    /**
     * Looks for a nested context argument on the iterate. When that argument has its own first
     * argument, that inner expression is returned in its place; otherwise the context expression
     * itself, or null.
     */
    protected ExprNode determineNestedIterFromIter(IterNode iterNode,
                                                   ExprNode exprNode,
                                                   ExprNode userFuncExpr)
    {

        ExprNode nestedIterExpr = iterNode.findIterContextExpr(exprNode,
            userFuncExpr,
            IterContextNestedNode.class);

        if (nestedIterExpr != null && nestedIterExpr.getArgCount(userFuncExpr) > 0)
        {
            nestedIterExpr = (ExprNode)nestedIterExpr.getArgValue(0, userFuncExpr);

        }

        return nestedIterExpr;
    }

    /**
     * When the iterate names no nested context, walks outward through the chain of nested context
     * elements. On start, the first element with a saved ref copy supplies the nested iterate of
     * that ref. On finish, the saved ref is taken and cleared, so a second finish does not close
     * the same iteration again. The walk stops at the first element that is not nested.
     */
    protected ExprNode determineNestedIter(IterNode iterNode,
                                           ExprNode exprNode,
                                           ExprNode userFuncExpr,
                                           CodeGenContext context,
                                           boolean start)
    {
        ExprNode nestedIterExpr;
        nestedIterExpr = determineNestedIterFromIter(iterNode, exprNode, userFuncExpr);

        if (nestedIterExpr == null)
        {
            CodeGenContextElem ce = context._currentElem;
            while (ce != null)
            {
                // Start is checked first, so on start a saved ref is only read and left in place
                // for the matching finish to consume.
                if (start && ce._iterRef != null)
                {
                    nestedIterExpr = determineNestedIterFromIter((IterNode)ce._iterRef.getFunc(),
                        ce._iterRef,
                        userFuncExpr);
                    break;
                }

                if (ce._nested && ce._iterRef != null)
                {
                    nestedIterExpr = ce._iterRef;
                    ce._iterRef = null;
                    break;
                }

                if (!ce._nested)
                {
                    // Stop looking when we leave the nested flag
                    break;
                }

                ce = ce._enclosingContextElem;
            }
        }

        return nestedIterExpr;
    }

    protected GenerateCallContext emitNestedStart(StringBuffer sb,
                                                  IterNode iterNode,
                                                  ExprNode exprNode,
                                                  ExprNode userFuncExpr,
                                                  CodeGenContext context,
                                                  GenerateCallContext gcc)
    {
        ExprNode nestedIterExpr = determineNestedIter(iterNode,
            exprNode,
            userFuncExpr,
            context,
            START);

        if (nestedIterExpr != null)
        {

            if (_log.isDebugEnabled())
            {
                _log.debug("nested iter start: " + nestedIterExpr); //$NON-NLS-1$
            }

            // Option 2 marks this iteration as started from a nested context; when there is no
            // nested iterate, only the output index may need updating.
            CodeGenIterNodeImpl.generateIterStart(nestedIterExpr,
                context,
                2,
                gcc);
        }
        else
        {
            maybeEmitOutputIndexUpdate(sb,
                exprNode,
                userFuncExpr,
                context,
                gcc);
        }

        return gcc;
    }

    protected GenerateCallContext emitNestedFinish(StringBuffer sb,
                                                   IterNode iterNode,
                                                   ExprNode exprNode,
                                                   ExprNode userFuncExpr,
                                                   CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        ExprNode nestedIterExpr = determineNestedIter(iterNode,
            exprNode,
            userFuncExpr,
            context,
            !START);

        if (nestedIterExpr != null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("nested iter end: " + nestedIterExpr); //$NON-NLS-1$
            }

            // Must pair with the generateIterStart in emitNestedStart, since generateIterEnd pops
            // the context pushed there.
            CodeGenIterNodeImpl.generateIterEnd(nestedIterExpr,
                context,
                gcc);
        }

        return gcc;
    }

    /**
     * Builds the input path the loop iterates over, relative to the nearest enclosing loop
     * variable. A replacement variable on the current context element takes precedence over
     * everything else.
     */
    protected String getLoopInText(CodeGenContextElem parentContextElem,
                                   MapElemNode inputMapElem,
                                   ExprNode exprNode,
                                   ExprNode userFuncExpr,
                                   CodeGenContext context)
    {
        if (context.getCurrentContextElem()._replacementInVariable != null)
        {
            return context.getCurrentContextElem()._replacementInVariable;
        }

        StringBuffer sb = new StringBuffer();
        IterNode iterNode = (IterNode)exprNode.getFunc();

        // Find the top element that is not visible in our chain for the purpose
        // of
        // using loop variables
        CodeGenContextElem enclosingContextElem = parentContextElem;
        // Skips enclosing elements that already emitted a qualified check on a non-visible
        // element, because their loop variable stands for that check and not for a usable parent
        // position.
        while (enclosingContextElem != null
            && enclosingContextElem._nonVisibleEmittedQualifiedElemCheck)
        {
            enclosingContextElem = enclosingContextElem._enclosingContextElem;
        }

        sb.append(context.getEnclosingLoopVariable(iterNode, inputMapElem, enclosingContextElem));

        if (_log.isDebugEnabled())
        {
            _log.debug("emitLoopIn: parentContext: " + parentContextElem); //$NON-NLS-1$
        }

        // We can just use the parent loop variable if
        // The parent is not visible
        // And the parent is the parent of the current element
        // And we did not find a nonVisible qualified elem check
        if (parentContextElem != null && !parentContextElem._inMapElem.isVisible()
            && !parentContextElem._nonVisibleEmittedQualifiedElemCheck
            && parentContextElem._inMapElem == inputMapElem.getParentBaseNode())
        {
            _log.debug(Messages.CodeGenGenFuncIterImpl_7 + "using only parent loop var"); //$NON-NLS-1$
            return sb.toString();
        }

        if (!inputMapElem.isVisible())
        {
            boolean ok = false;

            // We allow non-visible elements that have no children
            // which is sometimes used as a trick to get an element
            // to appear in the output or just call an interface
            // method (benefit from the iteration).

            // We also allow one non-visible child element
            if (inputMapElem.getChildCount() == 0)
            {
                ok = true;
            }
            else
            {
                // For group type 1 with several children, it is allowed when at most one existing
                // child is visible, or when the first child is visible and occurs at least once,
                // since that child can serve as the qualifier.
                if (inputMapElem.getGroupType() == 1)
                {
                    if (inputMapElem.getChildCount() != 1)
                    {
                        int visCount = 0;
                        // Look through all the child which could appear
                        int len = inputMapElem.getChildCount();
                        for (int i = 0; i < len; i++)
                        {
                            MapElemNode me = (MapElemNode)inputMapElem.getChildAt(i);
                            if (me.isStructElemExists())
                            {
                                // We don't count the ones that are not visible
                                // or defaulted.
                                if (me.isVisible())
                                {
                                    visCount++;

                                    // If the first element is the required one,
                                    // we can
                                    // use that as the qualifier. Note that since
                                    // we can't effectively test for
                                    // content, this test works on existence only.
                                    if (i == 0 && me.getOccurMinTimes() == 1)
                                    {
                                        break;
                                    }
                                }
                            }

                            // Two visible children leave no single qualifier, so the scan can stop
                            // early.
                            if (visCount > 1)
                            {
                                break;
                            }
                        }

                        if (visCount <= 1)
                        {
                            ok = true;
                        }
                    }
                    else
                    {
                        ok = true;
                    }
                }
                else
                    if (inputMapElem.getGroupType() == 2)
                    {
                        // A choice will work if at least one of the choices are
                        // visible.
                        // This because this rule will be tested on every child
                        // output
                        // prior to the data moving over.
                        // If the choice has no visible options, it is not
                        // possible
                        // to determine somehow how to figure out which one is
                        // the one
                        // that is being considered.
                        ok = true;
                    }
            }

            // The error is recorded, but the partial path is still returned so generation can go
            // on and report further problems.
            if (!ok)
            {
                StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 208);
                re.addNode(exprNode.getEnclosingNode());
                re.addNode(104, inputMapElem);
                return sb.toString();
            }
        }

        // The wildcard is appended depending on whether
        // - we are only using attributes
        // - for a group we will "choose" the output
        boolean emitStar = false;
        // Elements absent from the document, and elem type 7, are addressed with a wildcard step
        // and not with their own name.
        if (!inputMapElem.appearsInDocument()
        // If this is a wrapper for an xsi:type, we emit the star
            || inputMapElem.getElemType() == ElemNode.ELEM_ANY_NAME)
        {
            // Attributes don't use the * notation (obviously)
            if (inputMapElem.isRoot())
            {
                // The root element is allowed to be *
                sb.append("/*"); //$NON-NLS-1$

                return sb.toString();
            }

            emitStar = true;
        }

        // If this is a wrapper for xsi:type, we go back to the first actual
        // element
        if (inputMapElem.getElemType() == ElemNode.ELEM_ANY_NAME
            || inputMapElem.getElemType() == ElemNode.ELEM_ANY)
        {
            inputMapElem = (MapElemNode)inputMapElem.getParentBaseNode();
        }

        MapElemNode ancestor = null;
        if (parentContextElem != null)
        {
            ancestor = parentContextElem._ancestor;
        }

        // Nothing is appended when the element is itself the ancestor already covered by the
        // parent loop variable.
        if (inputMapElem != ancestor)
        {
            sb.append(context._codeGen.getVisibleXpathToAncestor(inputMapElem,
                ancestor,
                2));
        }

        int index = inputMapElem.getNodeNameIndex();

        // Indexes of 1 or less need no predicate. For example, an index of 3 yields [position() >=
        // 3].
        if (index > 1 && inputMapElem.isVisible())
        {
            // If we're sorting, we don't use the normal index
            // value since it might not be known until runtime.
            // note that this becomes a problem with attributes?
            // NOTE: when we return the qualified element reference, we
            // do not need to put it in a variable, it can be used to
            // predicate the outer loop variable (which we know it must
            // appear within)
            int qualIndex = context._codeGen._mapRuntime.getRememberedNodeIndex(4,
                inputMapElem);
            if (qualIndex >= 0)
            {
                // We just use this element without an index
                // since it will sort itself out anyway
            }
            else
            {
                // We proceed with index on position
                sb.append("[position() >= "); //$NON-NLS-1$
                sb.append(index);
                sb.append("]"); //$NON-NLS-1$
            }
        }

        if (emitStar)
        {
            // Only a non-visible element with children can be qualified by its first child;
            // otherwise the wildcard stays.
            if (!inputMapElem.appearsInDocument() && inputMapElem.getChildCount() > 0)
            {
                MapElemNode firstChild = (MapElemNode)inputMapElem.getChildAt(0);

                // This emits a qualified check. The reason is to handle
                // the case where a nested element has a distinct node
                // name index value, for example
                //
                // function child(1)[parent/vals].// <- means an element
                // parent that contains an element vals
                //
                // This can be properly represented by checking the
                // nodenameindex. There are a number of ways to check
                // for the same thing:
                //
                // function child(1)[parent[vals]]. <- The is equivalent BUT
                // this
                // correctly emitted via xquery
                //
                // function child(1)[empNo=0]. <- This is also equivalent, BUT
                // this
                // is correctly emitted via xquery
                // it is a common idiom to use if the nodeNameIndex static
                // checking
                // says that it is not ok to use the nodeNameIndex
                //
                int qualIndex = context._codeGen._mapRuntime.getRememberedNodeIndex(4,
                    firstChild);
                if (qualIndex >= 0)
                {
                    // The firstChild cannot be referenced in the xpath unless
                    // it
                    // is declared as a variable and used via $variable which is
                    // what
                    // we want to avoid, because of the difficulties with
                    // finding
                    // a previously used variable. We already handle the case
                    // where
                    // we find the parent in the parent chain, we could handled
                    // checking here...
                    sb.append(context._codeGen.getVisibleXpathToAncestor(firstChild,
                        inputMapElem,
                        2));

                    // This is set because we don't want a loop maybe over the
                    // element that we just checked,
                    // because it might recurse infinitely because the element
                    // can include itself, assuming
                    // that the child contains the element, not just at the
                    // root.
                    context._currentElem._nonVisibleEmittedQualifiedElemCheck = true;
                    // The child path replaces the wildcard; emitting both would add an extra step.
                    emitStar = false;
                }
            }

            if (emitStar)
            {
                sb.append("/*"); //$NON-NLS-1$
            }
        }

        return sb.toString();
    }

    // Starts the iteration for an aggregate iter expression.
    @Override
    public GenerateCallContext genAgIterText(StringBuffer sb,
                                             ExprNode iterExpr,
                                             ExprNode userFuncExpr,
                                             CodeGenContext context,
                                             GenerateCallContext gcc)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("genAgIterText: " + iterExpr + " " + iterExpr.getEnclosingNode()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        CodeGenIterNodeImpl.generateIterStart(iterExpr,
            context,
            1,
            gcc);

        return gcc;
    }

    @Override
    public void genAgIterTextFinish(StringBuffer sb,
                                    ExprNode iterExpr,
                                    ExprNode userFuncExpr,
                                    CodeGenContext context,
                                    GenerateCallContext gcc)
    {
        // Terminate the interation opened in genAgIterText.
        CodeGenIterNodeImpl.generateIterEnd(iterExpr,
            context,
            gcc);
    }

    public abstract void emitRecursiveCall(IterNode iterNode,
                                           ExprNode exprNode,
                                           ExprNode userFuncExpr,
                                           CodeGenContext context,
                                           GenerateCallContext gcc);

}
