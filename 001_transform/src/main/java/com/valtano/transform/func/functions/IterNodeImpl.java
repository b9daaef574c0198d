package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.transform.Compatibility;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.expr.ExprAllowsPaste;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.List;
import java.util.Map;

/**
 * Base for loop functions; the optional args are created in a fixed order, and each arg's position
 * is stored in an _arg field for later lookup.
 */
public abstract class IterNodeImpl extends FuncNodeImpl implements UseIterCodeGen,
    IterNode
{

    private static final Log _log = LoggerSupport.makeLogger();

    protected static final Log _logTrace = LoggerSupport
        .makeLogger("com.valtano.transform.runtime.Trace");

    // Indexes into the argument list of the function
    // First one is used by most
    protected int _argInputMapElem;
    protected int _argSortKeys;
    protected int _argFilters;
    protected int _argContexts;

    /**
     * Defaults to true in the constructor.
     */
    protected boolean _useAsInputScope;

    protected boolean _outerIfEmitted;

    public IterNodeImpl()
    {
        this(null);
    }

    public IterNodeImpl(BaseTypeNode type)
    {
        super(type);
        setName("Iteration");
        setReturnType(268435456);
        _useAsInputScope = true;

        // Counts the args created so far; each optional arg takes the current value as its index
        // and then increments it.
        int argNum = 0;

        // This is overriden by more advanced subclasses,
        // the order of addition of the args is important

        // The first one is a map element
        if (isInputMapElemParam()) {
            FuncArgNode
                .createArg(
                              this,
                              "Input Map Element",
                              268435560);
            // When present, the input map element is always arg 0.
            _argInputMapElem = argNum++;
            FuncArgNode funcArg
                = (FuncArgNode)getChildAt(_argInputMapElem);
            funcArg.setAllowedMapElems(1);
        }

        // Subclass args go after the input map element and before filter, sort keys and contexts,
        // so the indexes of those later args depend on how many args the subclass adds.
        argNum = addSubclassArgs(argNum);

        if (isFilterParam()) {
            FuncArgNode.createArg(this, "Filter", 1,
                                  false, true);
            _argFilters = argNum++;
        }

        if (isSortKeysParam()) {
            FuncArgNode.createArg(
                                      this,
                                      "Sort Keys",
                                      268435456,
                                      true, false);
            _argSortKeys = argNum++;
        }

        // This arg defines that ALL referenced map elements
        // are considered together
        if (isContextsParam()) {
            // Only looping context functions may be pasted into the contexts
            ExprAllowsPaste allowsPaste = new ExprAllowsPaste()
            {
                public void allowsExprPaste(
                                            IBaseTree tree,
                                            ExprNode exprNode,
                                            BaseNodeImpl pasteCandidate,
                                            int transferAction)
                    throws PasteException
                {
                    // A pasted expression is checked by the function it calls; any other node is
                    // checked as itself.
                    BaseNode pasteCandFunc = pasteCandidate;

                    if (pasteCandidate instanceof ExprNode) {
                        pasteCandFunc = ((ExprNode)pasteCandidate)
                            .getFunc();
                    }

                    if (!(pasteCandFunc instanceof IterContextNode)) {
                        throw new PasteException(
                                                     Messages.IterNodeImpl_OnlyLoopingContextFuncAllowed);
                    }
                }
            };

            FuncArgNode funcArg = FuncArgNode.createArg(
                                                            this,
                                                            "Contexts",
                                                            268435456,
                                                            true, true);
            funcArg.setAllowPasteChecker(allowsPaste);
            _argContexts = argNum++;

        }
    }

    public String getShortName()
    {
        return "<unknown>";
    }

    protected int addSubclassArgs(int argNum)
    {
        // Subclasses add their own args here
        return argNum;
    }

    public void setUseAsInputScope(boolean use)
    {
        _useAsInputScope = use;
    }

    public boolean isUseAsInputScope()
    {
        return _useAsInputScope;
    }

    public int getRecursiveType()
    {
        return 0;
    }

    public boolean isRequiresDirectLoopVariable()
    {
        return false;
    }

    public boolean isRequiresLevelVariable()
    {
        return false;
    }

    public boolean isFlatCall()
    {
        return false;
    }

    protected boolean isInputMapElemParam()
    {
        return false;
    }

    protected boolean isSortKeysParam()
    {
        return false;
    }

    protected boolean isFilterParam()
    {
        return false;
    }

    protected boolean isContextsParam()
    {
        return false;
    }

    public boolean saveItersForReference(Map refs, ExprNode exprNode)
    {
        // Saving is considered only when the enclosing node has an entry in refs.
        boolean doSave = refs.get(exprNode.getEnclosingNode()) != null;

        if (!doSave) {
            return false;
        }

        // If any declarations in the contexts,
        // then don't save the variables
        ExprNode contexts = getContextsArg(exprNode, null);
        // Variables are saved only when the contexts arg holds no entries; any context declaration
        // disables saving.
        if (contexts.getArgCount(null) == 0) {
            return true;
        }
        return false;
    }

    /**
     * For compatibility lookup.
     */
    public MapElemNode getCompatMapElem(ExprNode exprNode)
    {
        return (MapElemNode)getCompatExprHolder(exprNode);
    }

    /**
     * Get expression that is used to determine if compatibility exists
     */
    public ExprHolderNode getCompatExprHolder(ExprNode exprNode)
    {
        // Passing no holder yields the element ref reached at the end of the nested chain, not a
        // match test.
        ExprRefCommonNode childNode = getCompatElemRef(
                                                       exprNode, null,
                                                       null);

        if (childNode == null) {
            return null;
        }

        return childNode.getReferencedNode();
    }

    public boolean isCompatMapElem(ExprNode exprNode, MapElemNode mapElemNode)
    {
        return isCompatExprHolder(exprNode, mapElemNode);
    }

    public boolean isCompatExprHolder(
                                      ExprNode exprNode, ExprHolderNode exprHolder)
    {
        // True only when the given holder is referenced either directly or somewhere along the
        // chain of nested contexts.
        if (getCompatElemRef(exprNode, null, exprHolder) != null) {
            return true;
        }
        return false;
    }

    /**
     * Get the map element referenced by this iterator. This is the actual one
     * referenced by this iterator, not the compatible one determined by looking
     * at iterator. This is the map element that this iterator will be used to
     * iterate over. Use getCompatMapElem for the compatible one.
     */
    public MapElemNode getMapElem(ExprNode exprNode, ExprNode userFuncExpr)
    {
        ExprRefCommonNode childNode = getElemRef(exprNode, userFuncExpr);

        if (childNode == null) {
            return null;
        }

        return (MapElemNode)childNode.getReferencedNode();
    }

    /**
     * Get a vector of map elements.
     */
    public void getAllMapElems(List mapElems, ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Add the explicit one
        MapElemNode mapElem = getMapElem(exprNode, userFuncExpr);
        // A null map element is skipped, so the list can end up holding only the elements found in
        // the contexts.
        if (mapElem != null) {
            mapElems.add(mapElem);
        }

        // Add any in the iter contexts
        // Only need to look at the nested ones, not the enclosing
        // ones since they will be pointing to the ones found in
        // the nested ones.
        ExprNode contextExpr = findIterContextExpr(
                                                   exprNode, userFuncExpr,
                                                   IterContextNestedNode.class);
        if (contextExpr == null) {
            return;
        }

        IterNode iterNode = (IterNode)contextExpr.getFunc();
        // Recurses into the nested context function, which adds its own map elements to the same
        // list.
        iterNode.getAllMapElems(mapElems, contextExpr, userFuncExpr);
    }

    public ExprNode findIterContextExpr(
                                        ExprNode exprNode, ExprNode userFuncExpr,
                                        Class cls)
    {
        // The contexts arg is read by index even for subclasses without one, where _argContexts
        // keeps its default of 0.
        ExprNode outContext
            = (ExprNode)exprNode.getArgValue(_argContexts,
                                             userFuncExpr);
        if (outContext == null) {
            return null;
        }

        int len = outContext.getArgCount(userFuncExpr);
        // Returns the first context whose function class is cls or a subclass of it; later matches
        // are ignored.
        for (int i = 0; i < len; i++) {
            ExprNode contextExpr
                = (ExprNode)outContext
                    .getArgValue(i, userFuncExpr);

            if (cls.isAssignableFrom(contextExpr.getFunc().getClass())) {
                return contextExpr;
            }
        }
        return null;
    }

    public ExprNode getInnerNestedIterExpr(ExprNode exprNode)
    {
        ExprNode innerIterExpr = this.findIterContextExpr(
                                                          exprNode, null,
                                                          IterContextNestedNode.class);
        // No nested context means this expression is itself the innermost.
        if (innerIterExpr == null) {
            return exprNode;
        }

        // If the inner iter is not specified (i.e. just a place holder)
        // then we're done
        if (innerIterExpr.getChildCount() < 1) {
            return exprNode;
        }

        // Get the expression that's actually nested inside, there may
        // be more
        innerIterExpr = (ExprNode)innerIterExpr.getChildAt(0);

        // Descends through each nested context until one has no inner iterator.
        return getInnerNestedIterExpr(innerIterExpr);
    }

    public ExprMapElemRefNode getEnclosingContextIter(
                                                      ExprNode exprNode, ExprNode userFuncExpr,
                                                      CodeGenContext context)
    {
        // Note: This cannot make any assumptions about what type of
        // iterator this is
        ExprNode contextExpr = findIterContextExpr(
                                                   exprNode, userFuncExpr,
                                                   IterContextEnclosingNode.class);

        if (contextExpr == null) {
            return null;
        }

        // findIterContextExpr matched this class, so the cast holds.
        IterContextEnclosingNode en
            = (IterContextEnclosingNode)contextExpr.getFunc();
        return en.getContextIter(contextExpr, userFuncExpr);
    }

    public boolean isCompatAncestorOf(MapElemNode mapElemNode, ExprNode exprNode)
    {
        MapElemNode childMapElem = getCompatMapElem(exprNode);
        if (childMapElem == null) {
            return false;
        }

        return childMapElem.isAncestorOf(mapElemNode);
    }

    public abstract boolean isCompatAncestorOf(
                                               ExprNode otherExprNode, ExprNode thisExprNode);

    /**
     * Is the given expression (with it's iterator arguments) a compatible
     * descendent of the map element?
     */
    public boolean isCompatDescendentOf(
                                        MapElemNode mapElemNode, ExprNode exprNode)
    {
        MapElemNode thisMapElem = getCompatMapElem(exprNode);
        if (thisMapElem == null) {
            return false;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("isCompatDesc: " + exprNode + " mapElem: " + mapElemNode
                           + " thisMapElem: " + thisMapElem);
        }

        return mapElemNode.isAncestorOf(thisMapElem);
    }

    /**
     * Returns the element ref that represents the map element we are compatible
     * with.
     */
    protected ExprRefCommonNode getCompatElemRef(
                                                 ExprNode exprNode, ExprNode userFuncExpr,
                                                 ExprHolderNode lookExprHolder)
    {
        ExprRefCommonNode foundMapElemRef
            = getElemRef(exprNode, userFuncExpr);

        // If we're only matching to the given map element, then
        // we can return now since we've examined the iter (and
        // that's all were checking)
        if (lookExprHolder != null && foundMapElemRef != null
                && foundMapElemRef.getReferencedNode() == lookExprHolder) {
            return foundMapElemRef;
        }

        ExprNode iterToUse = exprNode;
        ExprNode lookExpr = exprNode;

        // Since we support nested iters as input maps, we need to find
        // the inner most one referenced to determine who we are compatible
        // with
        do {
            // The previous step found no further nested context, so iterToUse is the innermost
            // iterator.
            if (lookExpr == null) {
                // We've reached the end of the chain of expressions, lookExpr
                // will be the outermost one (the highest level)
                foundMapElemRef = ((IterNodeImpl)iterToUse.getFunc())
                    .getElemRef(iterToUse, userFuncExpr);

                // With a target holder, only an exact reference to it counts; otherwise the
                // innermost ref is returned as is.
                if (lookExprHolder != null) {
                    if (foundMapElemRef != null
                            && foundMapElemRef.getReferencedNode() == lookExprHolder) {
                        return foundMapElemRef;
                    }
                    // We were looking for compatability with a specific map
                    // elem,
                    // and we're not compatible
                    return null;
                }

                return foundMapElemRef;
            }

            // Assumes every expression on the chain calls an IterNodeImpl; any other function
            // fails the cast.
            IterNodeImpl iterFunc = (IterNodeImpl)lookExpr.getFunc();

            // Find the iterator we're compatible with (it may
            // be a nested one)
            lookExpr = iterFunc
                .findIterContextExpr(
                                     lookExpr, userFuncExpr,
                                     IterContextNestedNode.class);

            // Remember the expression that wraps the input map element
            if (lookExpr != null) {
                // Arg 0 of the nested context is the inner iterator expression, and it becomes
                // both the next node to search and the current candidate.
                lookExpr = iterToUse = (ExprNode)lookExpr
                    .getArgValue(0, userFuncExpr);
            }

            iterFunc = (IterNodeImpl)iterToUse.getFunc();
            foundMapElemRef
                = iterFunc.getElemRef(iterToUse, userFuncExpr);

            // If we're only matching to the given map element, then
            // we can return now since we've examined the iter (and
            // that's all were checking)
            // We don't re-get them from the iterator since they have
            // to match exactly
            if (lookExprHolder != null && foundMapElemRef != null
                    && foundMapElemRef.getReferencedNode() == lookExprHolder) {
                return foundMapElemRef;
            }
        } while (true);
    }

    /**
     * Get the map element referenced by this iterator. This is the map element
     * specified in the function arguments, not the enclosing map element that
     * it's being used with. This is the map element that this iterator will be
     * used to iterate over.
     */
    public ExprRefCommonNode getElemRef(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Default for functions with direct (non-nested) references to
        // the source map
        if (isInputMapElemParam()) {
            // The input map element arg wraps the element reference as its own arg 0.
            ExprNode childNode = (ExprNode)exprNode
                .getArgValue(_argInputMapElem, userFuncExpr);
            return (ExprRefCommonNode)childNode.getArgValue(0, userFuncExpr);
        }

        // Subclasses without an input map element arg must override this method.
        Util.impossible("subclass me");

        return null;
    }

    /**
     * By default every iterator is treated as a non-compound iterator.
     */
    public Compatibility getHowIterates(ExprNode exprNode)
    {
        // The expression itself serves as the Compatibility object.
        return exprNode;
    }

    public ExprNode getInputMapElemArg(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return (ExprNode)exprNode.getArgValue(_argInputMapElem, userFuncExpr);
    }

    public ExprNode getFilterArg(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return (ExprNode)exprNode.getArgValue(_argFilters, userFuncExpr);
    }

    public ExprNode getContextsArg(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return (ExprNode)exprNode.getArgValue(_argContexts, userFuncExpr);
    }

    public ExprNode getSortKeysArg(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return (ExprNode)exprNode.getArgValue(_argSortKeys, userFuncExpr);
    }

    /**
     * Returns the map element referenced by the iterator (i.e. the source map
     * element)
     */
    public MapElemNode getInputMapElem(ExprNode exprNode, ExprNode userFuncExpr)
    {
        ExprRefCommonNode childNode = getElemRef(exprNode, userFuncExpr);

        if (childNode == null) {
            return null;
        }

        return (MapElemNode)childNode.getReferencedNode();
    }

    public int getArgFilters()
    {
        return _argFilters;
    }

    public int getArgInputMapElem()
    {
        return _argInputMapElem;
    }

    public int getArgContexts()
    {
        return _argContexts;
    }

    public int getArgSortKeys()
    {
        return _argSortKeys;
    }

    public boolean isOuterIfEmitted()
    {
        return _outerIfEmitted;
    }

    public void setOuterIfEmitted(boolean outerIfEmitted)
    {
        _outerIfEmitted = outerIfEmitted;
    }

}
