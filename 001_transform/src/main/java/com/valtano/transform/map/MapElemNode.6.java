package com.valtano.transform.map;
import com.valtano.base.Environment;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import org.eclipse.osgi.util.NLS;

public class MapElemNode extends RuntimeElemNodeImpl 
    implements Compatibility, NamespaceHolderElem, IsInput, HasChildrenToShow
{
    private static final Log       _log         = LoggerSupport.makeLogger();

    private int                    _mapElemFlags;

    protected MapNode              _mapNode;
    public static String           _testAskMessage;
    public static boolean          _testAskDoChange;

    /**
     * Paste the source element as a reference, then paste its counterpart
     * structure unless the source is an element value.
     */
    public ExprNode pasteAsElemRef(RuntimeElemNode sourceElem, IBaseTree tree,
                                   int treeType, int position,
                                   int transferAction, String invalidText,
                                   TreeActionComposite cAction)
        throws DesignException
    {
        boolean isFromElemValue = false;

        if (sourceElem instanceof ElemNode)
        {
            ElemNode elemNode = (ElemNode) sourceElem;
            // Element type 5 marks an element value; such a source forces transfer action 256 and
            // gets no counterpart structure pasted after the reference.
            if (elemNode.getElemType() == 5)
            {
                isFromElemValue = true;
                transferAction = 256;
            }
        }

        ExprRefCommonNode exprMapRef = (ExprRefCommonNode)super.pasteAsElemRef(sourceElem, tree, treeType,
                                                                                position, transferAction,
                                                                                invalidText, cAction);

        // Returning here skips handlePasteElem, so pasting an element value yields only the
        // reference expression.
        if (isFromElemValue)
        {
            return exprMapRef;
        }

        // Also paste the counterpart structure
        handlePasteElem(tree, null, exprMapRef, treeType, cAction);

        return exprMapRef;
    }
    /**
     * Runs after a paste as reference, unroll or split. The expressions are cleared but the map
     * elem flags must survive, because allocateUsedState would otherwise overwrite them.
     */
    protected void postUnrollPaste()
    {
        // Reset all the expressions, keeping the map elem flags
        resetExprs();
        // allocateUsedState reassigns _mapElemFlags, so the value is saved first and put back
        // afterwards.
        int saveMapElemFlags = _mapElemFlags;
        allocateUsedState();
        _mapElemFlags = saveMapElemFlags;
        // The pasted node is marked used only after its flags are restored, so setting the used
        // state is not undone by the restore.
        setUsed(true);
    }
    /**
     * Do the specified action
     * 
     * @param action
     */
    public void doAction(TreeAction action)
    {
        int action1 = action.getAction();

        // The target is cast to MapElemNode for every action, so a target of any other type fails
        // here, even for actions passed on to the superclass.
        final MapElemNode mapElemNode = (MapElemNode)action.getTargetNode();
        
        switch (action1)
        {
            case 4:
            {
                // Transfer action bits 0x30 mean a paste as reference. That path prepares the
                // pasted node before the superclass inserts it.
                if ((action.getTransferAction() & 0x30) != 0)
                {
                    // This was a paste as reference operation
                    MapElemNode newMapElem = (MapElemNode)action.getSourceNode();
                    // The source node is reset before super.doAction, so the inserted node already
                    // has clean expressions and kept flags.
                    newMapElem.postUnrollPaste();

                    try
                    {
                        // Conditional validation is suspended for the superclass action and is
                        // always resumed in the finally block, even if the action throws.
                        startCondValidateIgnore();
                        super.doAction(action);
                    }
                    finally
                    {
                        endCondValidateIgnore();
                    }

                    break;
                }
                else
                {
                    super.doAction(action);
                    break;
                }
            }
            
            case 1029:
            {
                // Reverting replaces this node's expressions. undoAction restores them from the
                // action's old value, which must hold an ExprNode array.
                mapElemNode.revertToParent();
                
                // The editor is null when no editor is attached, so the refresh is optional.
                if (getEditor() != null)
                {
                    ((RuntimeEditor)getEditor()).refreshEditorSelectedNode(this);
                }

                break;
            }

            case 1033:
            {
                // Expand the recursive element's children while showing progress
                getRuntime().showWaitCursorWhileProgress(new Runnable()
                {
                    public void run()
                    {
                        TransformCompareTreesContext context = new TransformCompareTreesContext();
                        // The user data is bit 0x1000 combined with the node's result error side.
                        // Both are passed on to the tree comparison.
                        context._userData = 0x1000
                                            | mapElemNode.getResultErrorSide();

                        context._mapNode = mapElemNode.getMapNode();
                        context._mapStructValOptions = 192;
                        context._skipRoot = true;
                        context._results = new ExecutionStatusImpl(getRuntime());

                        RuntimeElemNode recursiveElemNode = null;
                        // The element used for expansion is tried in this order: the element whose
                        // children this one uses, then the recursive inheritance element, then the
                        // node's own element.
                        ElemNode elemNode = mapElemNode.getElemNodeToUse(null);
                        recursiveElemNode = (elemNode != null ? elemNode
                            .getUseChildrenOf()
                                    : null);
                        if (recursiveElemNode == null)
                        {
                            recursiveElemNode = (elemNode != null ? elemNode.getRecursiveInheritElem()
                                    : null);
                            if (recursiveElemNode == null)
                            {
                                recursiveElemNode = mapElemNode.getElemNode();
                            }
                        }
                        // If all three lookups are null, expansion cannot go on; Util.impossible
                        // reports it before compareSubTree is reached.
                        if (recursiveElemNode == null)
                        {
                            Util.impossible("Unable to determine elem to use for recursive expansion for: "
                                            + this);
                        }
                        
                        // The subtree is compared first, and only then is the node flagged as
                        // expanded and used, so the flags are set only after children exist.
                        context.compareSubTree(recursiveElemNode, mapElemNode);
                        mapElemNode.setRecursiveExpanded(true);
                        mapElemNode.setUsed(true);
                    }
                }, Messages.MapElemNode_ExpandingRecursiveElem + this,
                    2);

                // Do a full refresh of the tree
                try
                {
                    // The full refresh runs after the progress runnable and with validation
                    // suspended, so the newly added children are not validated while the tree
                    // rebuilds.
                    startCondValidateIgnore();
                    fireRefresh();
                }
                finally
                {
                    endCondValidateIgnore();
                }

                break;
            }

            case 1034:
            {
                // Collapsing only clears the flag. The children added by expansion stay in place;
                // undo of an expansion is what removes them.
                mapElemNode.setRecursiveExpanded(false);
                break;
            }

            case 1035:
            case 1036:
            {
                // Validation stays off only for the paste itself. The flag changes that follow run
                // with validation on again.
                try
                {
                    startCondValidateIgnore();
                    doActionPaste(action);
                }
                finally
                {
                    endCondValidateIgnore();
                }
                MapElemNode newMapElem = (MapElemNode)action.getSourceNode();
                // Action 1035 unrolls and clears the split flag; action 1036 only sets split and
                // leaves the unrolled state as it was.
                if (action1 == 1035)
                {
                    newMapElem.setUnrolled(true);
                    newMapElem.setSplit(false);
                }
                else
                {
                    newMapElem.setSplit(true);
                }
                // postUnrollPaste comes after the unroll or split flags are set, so the used state
                // is rebuilt with those flags kept.
                newMapElem.postUnrollPaste();
                newMapElem.treeCellModified();
                break;
            }

            case 1037:
            {
                // Action 1037 has no break after Util.impossible. If that call returns, control
                // falls through to the default branch and the superclass handles the action.
                Util.impossible("Not implemented - should not be hooked to UI");
            }

            default:
                super.doAction(action);
        }
    }
    /**
     * Undo the specified action
     * 
     * @param action
     */
    public void undoAction(TreeAction action)
    {
        int action1 = action.getAction();

        MapElemNode mapElemNode = (MapElemNode)action.getTargetNode();

        switch (action1)
        {
            case 1029:
            {
                // This repeats the cast already made above; the result is the same target node.
                mapElemNode = (MapElemNode)action.getTargetNode();
                // The old value saved when reverting must be an ExprNode array; any other type
                // throws ClassCastException here.
                mapElemNode.undoRevertToParent((ExprNode [])action.getOldValue());
                if (getEditor() != null)
                {
                    ((RuntimeEditor)getEditor()).refreshEditorSelectedNode(this);
                }
                break;
            }

            case 1033:
            {
                // Remove the children from the GUI
                mapElemNode.removeAllChildren();
                mapElemNode.setRecursiveExpanded(false);
                break;
            }

            case 1034:
            {
                mapElemNode.setRecursiveExpanded(true);
                break;
            }

            case 1035:
            case 1036:
            {
                // Both unroll and split are undone the same way, by reversing the paste; the flags
                // on the pasted node go away with it.
                undoActionPaste(action);
                break;
            }

            case 1037:
            {
                Util.impossible("Implement me");
                break;
            }

            default:
                super.undoAction(action);
        }
    }
    /**
     * Links this map elem to its map and structure element. The name and input flag are set only
     * the first time, while the description is updated whenever it differs.
     */
    public void setupFromElemNode(MapNode mapNode, RuntimeElemNode elemNode,
                                  ExecutionStatusInternal results, boolean input, boolean copyFromElem)
    {
        setMapNode(mapNode);

        if (elemNode instanceof ElemNode)
        {
            // Only ElemNode instances are kept as the structure element; other RuntimeElemNode
            // types still supply the name and description.
            setElemNode((ElemNode)elemNode);
        }

        // Only set the name and input flag if the name is not already set
        if (_name == null)
        {
            setInput(input);
            setName(elemNode.getNamespaceUri(), elemNode.getLocalName());
            modified(0);
        }

        // modified(0) is called only on an actual change, so repeating setup with the same
        // description does not mark the node as modified.
        if (!StringUtils.equals(getDescription(), elemNode.getDescription()))
        {
            setDescription(elemNode.getDescription());
            modified(0);
        }

        if (copyFromElem)
        {
            copyFromElemNode(elemNode, results);
        }
    }
    ////////////////////////////////////////////////////////
    // Compatibility
    ////////////////////////////////////////////////////////
    /**
     * Return how this map elem iterates. This holds for both input and output
     * nodes.
     * 
     * @return The Compatibility object that indicates what iterates the node, or
     *         null
     */
    protected Compatibility howIterates()
        throws DesignException
    {
        // ancNode can be null when no ancestor allows an iteration expression. For output nodes
        // the getExpr call below would then throw.
        MapElemNode ancNode = findFirstAncestor(0,
                                                1);
        if (_log.isDebugEnabled())
            _log.debug("howIterates: ancNode: " + ancNode);
        if (!isInput())
        {
            // For output, the answer is determined by the iteration expression
            if (ancNode.getExpr(0) != null)
            {
                ExprNode iterExpr = ancNode.getExpr(0);
                // Assumes every iteration expression's function is an IterNode; any other function
                // type throws ClassCastException.
                return ((IterNode)iterExpr.getFunc()).getHowIterates(iterExpr);
            }
            if (_log.isDebugEnabled())
                _log.debug("howIterates: ret: NULL ");
            return null;
        }
        // For input elements, return the ancestor itself
        return ancNode;
    }
    /**
     * Return the first node, starting at this one and going up through the
     * ancestors, that allows an expr of the type specified.
     * 
     * @param itemType
     *            The expression type
     * @param purpose
     *            The use purpose
     * @return The MapElemNode that is the first ancestor, or null if there is none
     * @throws DesignException
     */
    public MapElemNode findFirstAncestor(int itemType, int purpose)
        throws DesignException
    {

        if (_log.isDebugEnabled())
            _log.debug("findFirstAnc: " + this);
        MapElemNode mapElemNode = this;
        while (mapElemNode != null)
        {
            // Every node visited on the way up must still have its structure element, or the walk
            // stops with DesignException 103.
            if (!mapElemNode.isStructElemExists())
            {
                throw new DesignException(103,
                                          mapElemNode,
                                          Messages.MapElemNode_InvalidMapElemFound);
            }
            if (mapElemNode.isExprAllowed(itemType, purpose))
            {
                if (_log.isDebugEnabled())
                    _log.debug("findFirstAnc: found: " + mapElemNode);
                return mapElemNode;
            }
            // Assumes every ancestor is a MapElemNode. The root's parent is null, which ends the
            // loop.
            mapElemNode = (MapElemNode)mapElemNode.getParentBaseNode();
        }

        return null;
    }
    ////////////////////////////////////////////////////////
    // Expression Utilities
    ////////////////////////////////////////////////////////
    /**
     * Get the input nodes that influence this output element. These are used for
     * expression auto creation.
     * 
     * @param inputMapElems
     *            The output argument that contains the set of input nodes (holds
     *            a MapElemRef which contains a path and a MapElemNode reference)
     */
    public void getInputMapElems(LinkedHashSet<MapElemRef> inputMapElems, int exprInd,
                                 boolean includeAncestorAttrs)
    {
        // Start at the parent of this node and traverse up the entire
        // output tree, getting all the input nodes that are contained in expressions
        if (inputMapElems == null)
        {
            // A new set made here is not visible to the caller, so passing null only does the work
            // and discards the results.
            inputMapElems = new LinkedHashSet<MapElemRef>();
        }

        // Skip if this node is already in the set
        MapElemRef lookMapElemRef = new MapElemRef();
        lookMapElemRef._inputElem = this;
        if (inputMapElems.contains(lookMapElemRef))
        {
            return;
        }

        if (_log.isDebugEnabled())
            _log.debug("getInputMapElems " + this);
        MapElemNode parent = (MapElemNode)getParentBaseNode();
        while (parent != null)
        {
            // Each ancestor adds only its own expressions. Ancestor attributes are added only when
            // includeAncestorAttrs is set.
            parent.getInputMapElemsWithExprs(inputMapElems, exprInd);
            if (includeAncestorAttrs)
            {
                List attrs = RuntimeElemHelper.getAttributes(parent);
                int len = attrs.size();
                for (int i = 0; i < len; i++)
                {
                    MapElemNode attr = (MapElemNode)attrs.get(i);
                    attr.getInputMapElemsWithExprs(inputMapElems, exprInd);
                }
            }
            parent = (MapElemNode)parent.getParentBaseNode();
        }
        // After the ancestors, this node and its whole subtree are added; the LinkedHashSet keeps
        // first-seen order and drops duplicates.
        getInputMapElemsWithChildren(inputMapElems, exprInd);
    }
    /**
     * Get the input nodes that the expressions present in this node reference.
     * Doesn't look at the children.
     * 
     * @param inputMapElems
     *            The output argument that contains the set of input nodes
     */
    public void getInputMapElemsWithExprs(LinkedHashSet<MapElemRef> inputMapElems, int exprInd)
    {
        if (_log.isDebugEnabled())
            _log.debug("getInputMapElemsWithExprs " + this);
        // -1 means all expression slots
        if (exprInd == -1)
        {
            // Slots 0 through 8 inclusive are scanned, which is nine expression slots.
            for (int i = 0; i <= 8; i++)
            {
                ExprNode expr = getExpr(i);
                if (expr != null)
                {
                    expr.getInputMapElems(inputMapElems);
                }
            }
        }
        else
        {
            ExprNode expr = getExpr(exprInd);
            if (expr != null)
            {
                expr.getInputMapElems(inputMapElems);
            }
        }
    }
    /**
     * Get the input nodes that influence this output element, including
     * those that appear at any level below this node in the map. These are used
     * for expression auto creation.
     * 
     * @param inputMapElems
     *            The output argument that contains the set of input nodes
     */
    protected void getInputMapElemsWithChildren(LinkedHashSet<MapElemRef> inputMapElems, int exprInd)
    {
        // Traverse down the entire tree, getting the input nodes that
        // occur in expressions.
        if (_log.isDebugEnabled())
            _log.debug("getInputMapElemsWithChildren " + this);

        getInputMapElemsWithExprs(inputMapElems, exprInd);

        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
            // Recursion depth follows the depth of the map tree; each child must be a MapElemNode.
            child.getInputMapElemsWithChildren(inputMapElems, exprInd);
        }
    }
    ////////////////////////////////////////////////////////
    // Iteration Utilities 
    ////////////////////////////////////////////////////////
    /**
     * Return the innermost expression, starting at this node. This is a closest
     * ancestor that has an expression
     * 
     * @param itemType
     *            Value indicating which expression to search for
     * @return The expression, or null if none found
     */
    public ExprNode findEnclosingExpr(int itemType)
        throws DesignException
    {
        MapElemNode mapElemNode = this;
        while (mapElemNode != null)
        {
            // Each round moves up to the next ancestor that allows this expression type, then
            // steps past it to that ancestor's parent if it holds no such expression.
            mapElemNode = mapElemNode.findFirstAncestor(itemType, 1);
            if (mapElemNode != null && mapElemNode.getExpr(itemType) != null)
            {
                return mapElemNode.getExpr(itemType);
            }
            if (mapElemNode == null)
            {
                return null;
            }
            else if (mapElemNode.isRoot())
            {
                // The root is missing the expression
                if (itemType == 0)
                {
                    _log.debug("findEnclosingExpr - expr not found at root: " + itemType);
                    // Create the iteration expression now for the root
                    mapElemNode.createRootDefaultIter();
                    // This can still return null when the map has no input element, because
                    // createRootDefaultIter then adds nothing.
                    return mapElemNode.getExpr(itemType);
                }
                Util.impossible("Root expr not found: " + itemType);
            }
            mapElemNode = (MapElemNode)mapElemNode.getParentBaseNode();
        }
        return null;
    }
    /**
     * See if the candMapElem is compatable if it were placed in the place
     * specified by 'this'. The operation will be ok as long as one of them is
     * inside the iteration that the other is in. If not, an exception is thrown.
     * 
     * @param candIterMapElem
     *            The candidate element
     * @throws DesignException
     */
    public void checkIterCompat(MapElemNode candIterMapElem)
        throws DesignException
    {
        checkIterCompat(candIterMapElem, 2);
    }
    /**
     * Check loop compatibility implementation
     */
    private void checkIterCompat(Compatibility candIterMapElem, int changeType)
        throws DesignException
    {
        // If we're not finished parsing yet, then don't complain about looping issues
        TransformMainNode tm = (TransformMainNode)getMainNode();
        // Until the main node reaches parsing state 4, loop checks are skipped, so partly loaded
        // maps are not rejected.
        if (!tm.isInParsingState(4))
        {
            return;
        }

        if (_log.isDebugEnabled())
            _log.debug("checkIterCompat: " + this);

        // Choice compatibility is checked before iteration compatibility, so a choice conflict is
        // reported first.
        checkChoiceCompat(candIterMapElem,changeType);

        Compatibility thisHowIterates = howIterates();
        Compatibility candHowIterates;
        if (candIterMapElem instanceof MapElemNode)
        {
            candHowIterates = ((MapElemNode)candIterMapElem).howIterates();
        }
        else
        {
            candHowIterates = candIterMapElem;
        }

        if (_log.isDebugEnabled())
            _log.debug("checkIterCompat: " + " cand: " + candIterMapElem + " thisHowIter: "
                       + (thisHowIterates == null ? "null" : thisHowIterates.toCompatString())
                       + " candHowIter: "
                       + (candHowIterates == null ? "null" : candHowIterates.toCompatString()));

        if (thisHowIterates == null)
        {
            // Find the nearest ancestor that iterates, or the root
            MapElemNode anc = this;
            while (true)
            {
                // The root gets a default iteration on demand, so the upward search always has the
                // root as a stopping point.
                if (anc.isRoot() && anc.getExpr(0) == null)
                {
                    anc.createRootDefaultIter();
                }

                ExprNode iterExpr = anc.getExpr(0);
                Compatibility ancHowIterates;
                // The loop stops at the first ancestor whose iteration gives a Compatibility
                // value, or at the root; the assignment inside the test is used only for that
                // check.
                if ((iterExpr != null
                     && (ancHowIterates = ((IterNode)iterExpr.getFunc()).getHowIterates(iterExpr)) != null)
                    || anc.isRoot())
                {
                    break;
                }
                anc = (MapElemNode)anc.getParentBaseNode();
            }

            // Check for a loop with our new ancestor, unless it is the root
            if (!anc.isRoot())
            {
                // changeType 1 makes the ancestor accept a changeable iteration silently rather
                // than asking the user.
                anc.checkIterCompat(candHowIterates,1);
            }
            return;
        }

        if (candHowIterates == null)
        {
            _log.debug("checkIterCompat: NULL candHowIterates - returning ok)");
            return;
        }

        // See if the candate is compatable with us 
        if (candHowIterates.isCompatAncestorOf(thisHowIterates, 0))
            return;

        String message = NLS.bind(Messages.MapElemNode_LoopCompatible, new Object[] { getIdentifyingPath(),
            thisHowIterates.toCompatString(), candHowIterates.toCompatString() });

        // See if we can possibly change the iteration
        if (thisHowIterates.isCompatAncestorOf(candHowIterates, 0))
        {
            if (_log.isDebugEnabled())
                _log.debug("checkIterCompat: could change");

            if (changeType == 1)
                return;

            // changeType 2 asks the user, changeType 1 accepts without changing, and any other
            // value changes without asking.
            boolean doChange = (changeType != 2);

            // Ask the user whether to change
            if (changeType == 2)
            {
                String askMessage = message + Messages.MapElemNode_LoopChange;

                // The prompt text is kept in a static field so tests can check it; in batch test
                // mode the static answer is used in place of a dialog.
                _testAskMessage = askMessage;
                
                if (_log.isDebugEnabled())
                    _log.debug("checkIterCompat: asking change: " + askMessage);
                if (!Environment.isBatchTestMode())
                {
                    boolean result = getRuntime().showQuestion(Messages.MapElemNode_ChangeLoopSpec,
                                                               askMessage);
                    if (result)
                    {
                        doChange = true;
                    }
                }
                else
                {
                    // Test support
                    doChange = _testAskDoChange;
                }
            }

            if (doChange)
            {
                MapElemNode thisIterAnc = findFirstAncestor(0,
                                                            1);
                if (_log.isDebugEnabled())
                    _log.debug("checkIterCompat: " + "CHANGING: removing ITER from: " + thisHowIterates);
                // The change clears iteration slot 0 on the nearest iterating ancestor; nothing is
                // thrown after that.
                thisIterAnc.setExpr(0, null);
                return;
            }
        }

        // Not compatible
        if (_log.isDebugEnabled())
            _log.debug("checkIterCompat: INCOMPATABLE: " + message);
        // Reached when neither nesting works, or when the user declined the change.
        throw new DesignException(101, null, message);

    }
    public void createRootDefaultIter()
    {
        // If there is no input, don't add a default iteration
        if (getMapNode().getInputMapElem() == null)
            return;
        generateDefaultExpr(getMapNode().getInputMapElem(), 0, true, null);
    }
    ////////////////////////////////////////////////////////
    // Expression Generation 
    ////////////////////////////////////////////////////////
    /**
     * Create expressions/iterations for mapping
     * 
     * @param appearsInDocument
     * @param exprIndex
     * @param outputElem
     * @param causingExpr
     * @return The string expression
     */
    private String createDefaultExpr(boolean appearsInDocument, int exprIndex,
                                     MapElemNode outputElem, ExprNode causingExpr)
    {
        // Non-visible elements just map to the presence of a required child
        if (!appearsInDocument && exprIndex == 2)
        {
            if (!isVisible() && getGroupType() == 1
                && getReadOnlyChildCount() > 0)
            {

                Iterator children = children();

                while (children.hasNext())
                {
                    MapElemNode childMapElem = (MapElemNode)children.next();
                    // The first child with a minimum occurrence above zero decides the condition;
                    // if no child is required, no default is made.
                    if (childMapElem.getOccurMinTimes() > 0)
                    {
                        return "IsPresent" + "(" + childMapElem.toString() + ")";
                    }
                }
            }
            _log.debug("Skipping default because non-visible");
            return null;
        }

        if (exprIndex == 0)
        {
            String funcName;
            if (isInput())
            {
                funcName = "SimpleLoop";
            }
            else
            {
                // No loop is generated when this node is an ancestor of the output element.
                if (isAncestorOf(outputElem))
                    return null;

                // Use reference because it could have side effects
                if (causingExpr.isHasSideEffects())
                {
                    funcName = "LoopReference";
                }
                else
                {
                    funcName = "LoopCopy";
                }
            }
            return funcName + "(" + toString() + ")";
        }
        else if (exprIndex == 2)
        {
            boolean maybeEmitTypeCheck = false;
            RuntimeElemNode inputParent = (RuntimeElemNode) getParentBaseNode();
            // Let's see if we should do a (xsi:type) check
            if (inputParent.getGroupType() == 2)
            {
                // Look at all the siblings and see if their names start with the name of this element
                maybeEmitTypeCheck = true;
                int len = inputParent.getChildCount();
                for (int i = 0; i < len; i++)
                {
                    RuntimeElemNode child = (RuntimeElemNode) inputParent.getChildAt(i);
                    if (!child.getName().startsWith(getName()))
                    {
                        maybeEmitTypeCheck = false;
                        break;
                    }
                }
            }
            if (maybeEmitTypeCheck)
            {
                RuntimeElemNode attr = null;
                // The element, and its first child, are expanded first so that the xsi:type
                // attribute is loaded before it is looked up.
                uiExpand(null, 0);
                if (getChildCount() > 0)
                {
                    getChildAt(0).uiExpand(null, 0);
                }
                attr = RuntimeElemHelper.getAttribute(this, "xsi:type");
                if (attr != null)
                {
                    String prefix = null;
                    NamespaceNode nsNode = null;
                    ElemNode inheritedElem = null;
                    if (getElemNode() != null)
                    {
                        inheritedElem = (ElemNode) getElemNode().getInheritedExprHolder();
                    }
                    // When no inherited element is found, prefix stays null, but inheritedElem is
                    // still read when building the expression text below.
                    if (inheritedElem != null)
                    {
                        nsNode = inheritedElem.getNamespaceNode();
                        if (nsNode == null)
                        {
                            // Look up the namespace by its URI
                            String uri = inheritedElem.getNamespaceUri();
                            if (uri != null)
                            {
                                nsNode = inheritedElem.getStructNode().getNsHolderDelegate(inheritedElem).
                                findNamespaceByUri(uri, inheritedElem.getStructNode().getXmlRepRuntime(inheritedElem));
                            }
                        }
                        if (nsNode != null)
                        {
                            prefix = nsNode.getPrefix();
                        }
                    }

                    String exprText = "Equal" +
                        "(" +
                        "XPathFunction" +
                        "([" + "functionName" + "=\"fn:resolve-QName(%a0, %a0/..)\"], " + 
                        attr.toString() +
                        "), " +
                        "Constant" +
                        "([" + "dataType" + "=\"" + 4 + "\", " +
                        "value" + "=\"" + ((prefix != null) ? (prefix + ":") : ":") + inheritedElem.getStructNode().getName() + "\"]))";

                    return exprText;
                }
            }
            // A nullable input mapped to a non-nullable output is tested for not null rather than
            // for presence.
            if (isNullable() && !outputElem.isNullable())
            {
                return "Not(IsNull" + "(" + toString() + "))";
            }
            else
            {
                return "IsPresent" + "(" + toString() + ")";
            }
        }
        else if (exprIndex == 4)
        {
            return "IsNull" + "(" + toString() + ")";
        }
        return null;
    }
    public static String createDefaultRefIterExpr(MapElemNode exprMapElem)
    {
        String funcName;
        // An input that already iterates is copied; an input with no iteration gets a simple loop.
        // Output elements are always copied.
        if (exprMapElem.isInput())
        {
            if (exprMapElem.getExpr(0) != null)
            {
                // Create a copy of the input
                funcName = "LoopCopy";
            }
            else
            {
                funcName = "SimpleLoop";
            }
        }
        else
        {
            funcName = "LoopCopy";
        }

        return funcName + '(' + exprMapElem.toString() + ')';
    }
}
