package com.valtano.transform.map;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A map elem node is used for both input and output. The "MapElemNode" is
 * referenced via a runtime node in the struct tree, and represents the
 * relationship that either this node IS the input node represented by the
 * struct tree, or IS the output node represented by the struct tree.
 * 
 */
public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility,
        NamespaceHolderElem, IsInput, HasChildrenToShow
{

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Returns the expression added by the first transform tree action of the
     * composite action, if any.
     */
    private ExprNode getCausingExpr(TreeActionComposite cAction)
    {
        if (cAction == null)
        {
            return null;
        }
        List edits = cAction.getEdits();
        int len = edits.size();
        for (int i=0; i<len; i++)
        {
            if (!(edits.get(i) instanceof TransformTreeAction))
            {
                continue;
            }
            TransformTreeAction tta = (TransformTreeAction)edits.get(i);
            if (tta.getNewNode() instanceof ExprNode)
            {
                return (ExprNode)tta.getNewNode();
            }
            // Only the first TransformTreeAction in the composite is looked at: if its new node is
            // not an expression, the search ends with null and later actions are never examined.
            return null;
        }
        return null;
    }

    /**
     * Construct a default expression for this node based on the default source
     * node which represents the same info as this node. If the autoAdded flag
     * is set, this node is being set due to a change in the mapping somewhere
     * else. Set the auto added flag so this can be subsequently removed if
     * necessary.
     */
    public ExprNode generateDefaultExpr(MapElemNode defaultSourceMapElem,
        int exprType, boolean autoAdded, TreeActionComposite cAction)
    {
        // Strip the option flags to get the expression index
        int exprIndex = exprType & ~0x3000;
        if (_log.isDebugEnabled())
        {
            _log.debug("generateDefaultExpr: " + this + " exprType: "
                + exprIndex + " default source: " + defaultSourceMapElem);
        }

        String defaultExpr = null;

        if (defaultSourceMapElem.isExprAllowed(exprType, 2)
            || (!defaultSourceMapElem.isInput() && exprIndex == 0))
        {
            // Copy all of the map info from the thing on the other side: the
            // context paren maps to context paren,
            // input maps to input, resume expr maps to resume expr,
            // sequence expr maps to sequence expr
            if (_log.isDebugEnabled())
            {
                _log.debug("generateDefaultExpr: " + this
                    + " generating default expr");
            }
            defaultExpr = defaultSourceMapElem.createDefaultExpr(this
                .appearsInDocument(), exprIndex, this, getCausingExpr(cAction));
        }

        // This happens when trying to connect an input to input or output to
        // output
        if (defaultExpr == null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("generateDefaultExpr: " + this
                    + " no default expr found or created");
            }
            return null;
        }

        return setDefaultExprText(exprIndex, defaultExpr, autoAdded, cAction);
    }

    private ExprNode setDefaultExprText(int exprType, String defaultExpr,
        boolean autoAdded, TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("setupDefaultExprText: " + this + " default expr: "
                + defaultExpr);
        }

        try
        {
            if (cAction != null)
            {
                // To handle the auto adding of expressions to input
                // elements or auto removing when the input element is deleted,
                // go through the action list so that it is accounted for like
                // the rest of the edits

                // Parse it now so we can figure out its children, and put it
                // into the tree so that it will pickup the namespaces
                ExprNode newExpr = ExprParser.parseIntoExprHolder(getMainNode(),
                    this, exprType, defaultExpr, cAction);

                // Note, we don't need to do inverses, since these are auto
                // added things that get auto removed, the inverse operations
                // are automatic
                // If we are undoing, it will just remove the extra stuff and
                // then will automatically do the inverse of the editing
                // operation
                TreeAction action = new TransformTreeAction(defaultExpr,
                    4, null, getEditor());
                // The action is added to the composite before it is executed, so undoing the
                // composite also removes the auto-added expression.
                cAction.add(action);

                // The source tree number carries the expression index, so the action adds the
                // parsed expression into the matching expression slot on this node.
                action.setSourceTreeNumber(exprType);
                action.setSourceNode(newExpr);
                action.setTargetNode(this);
                action.doAction();
                return newExpr;
            }
            else
            {
                // Without a composite action the text is set directly and no undo step is
                // recorded; the auto-added flag can only be set on the resulting expression in
                // this branch.
                setExprText(exprType, defaultExpr);

                ExprNode exprNode = getExpr(exprType);
                if (exprNode != null)
                {
                    exprNode.setAutoAdded(autoAdded);
                    // This is necessary to remove error markers that might be on
                    // this expression
                    exprNode.modified(0);
                }
                return exprNode;
            }
        }
        catch (ExprParseException ex)
        {
            // A default expression is built by this class itself, so a parse failure here is
            // treated as impossible rather than reported as a design error.
            Util.impossible("Invalid default expr for: " + this + ": "
                + defaultExpr, ex);
        }
        return null;
    }

    // Used to make a collection of ExprNotes for use with
    // initializeInputDefaults and restoreInputDefaults
    protected class ExprNote
    {
        MapElemNode _node;
        int _exprIndex;

        ExprNote(MapElemNode node, int exprIndex)
        {
            _node = node;
            _exprIndex = exprIndex;
        }

        @Override
        public String toString()
        {
            return _node.toString() + " expr: " + _exprIndex;
        }
    }

    /**
     * Initialize default expressions that are based on the input structure
     * itself, as opposed to the relationship of a particular input to a
     * particular output.
     * 
     * @param exprNotes - place to keep track of all the expressions set so they
     * can be removed before saving
     */
    public void initializeInputDefaults(Set exprNotes)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("initializeInputDefaults: " + this);
        }

        if (!isInput())
        {
            return;
        }

        if (isStructElemExists())
        {
            // This code is similar to the beginning of computeDefaultExpr
            // but skips all aspects of mapping
            for (int i = 0; i <= 7; i++)
            {
                if (getExpr(i) == null)
                {
                    ExprNode exprNode = generateDefaultExpr(this, i, true, null);
                    if (exprNode != null)
                    {
                        ExprNote exprNote = new ExprNote(this, i);
                        exprNotes.add(exprNote);

                        // Only the iterator expression (index 0) gets the nested-context fixup;
                        // the fixup is run on the map elem that encloses the new expression, with
                        // no composite action, so it records no undo steps.
                        if (exprNode != null 
                            && i == 0)
                        {
                            ((MapElemNode)exprNode.getEnclosingNode())
                                .fixupDefaultIterExpr(exprNode, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove the expressions that were recorded by initializeInputDefaults.
     */
    public static void restoreInputDefaults(Set exprNotes)
    {
        Iterator it = exprNotes.iterator();
        while (it.hasNext())
        {
            ExprNote exprNote = (ExprNote)it.next();
            // Clearing the slot directly, without a tree action, matches the way
            // initializeInputDefaults added these expressions, since no composite action was used
            // there.
            exprNote._node.setExpr(exprNote._exprIndex, null);
        }
    }

    /**
     * Handle default for iter expressions. A default iter expression consists
     * of several nested iteration constructs. We need to notice that adding an
     * expression like ctxParen[$someitem] is similar enough that we can create
     * one here. It must either be above this map elem, or a sibling. If it is a
     * sibling it means that it is nested below the sibling just above. If it is
     * nested above us, it means that it is nested below the thing we are
     * mapping to with least common ancestor.
     */
    protected void fixupDefaultIterExpr(ExprNode exprNode,
        TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("fixupDefaultIterExpr: " + exprNode);
        }

        // The cast assumes the expression's function is an iterator; the fixup is only requested
        // for index 0 expressions, which are iterator expressions.
        IterNode iterNode = (IterNode)exprNode.getFunc();

        if (!(iterNode instanceof IterSeqNode))
        {
            // Don't know how to handle anything else where the input is
            // an argument
            return;
        }

        // Get the map elems that are being iterated over.
        MapElemNode startInputMapElem = iterNode.getCompatMapElem(exprNode);
        // This will be the one currently in the map elem list
        MapElemNode targetInputMapElem = null;

        MapElemNode ancMapElem = null;
        MapElemNode parentMapElem = (MapElemNode)getParentBaseNode();
        if (parentMapElem != null)
        {
            // The parent is searched rather than this node, so the target iterator comes from an
            // enclosing map elem and never from this one.
            ancMapElem = parentMapElem.findFirstAncestor(0, 2);

        }

        if (ancMapElem == null)
        {
            return;
        }

        // Find the ancestor that has an iterator expression into which we
        // can stick the new iterator.
        ExprNode ancIterExpr = ancMapElem.getExpr(0);
        if (ancIterExpr == null)
        {
            return;
        }

        IterNode ancIter = (IterNode)ancIterExpr.getFunc();
        targetInputMapElem = ancIter.getCompatMapElem(ancIterExpr);
        if (targetInputMapElem == null)
        {
            return;
        }

        MapElemNode lookInputMapElem = (MapElemNode)startInputMapElem
            .getParentBaseNode();
        if (lookInputMapElem == null)
        {
            return;
        }

        // The walk up the input tree starts from the parent of the iterated input, so the input
        // node itself is never added as a nested context.
        lookInputMapElem = lookInputMapElem.findFirstAncestor(0, 2);

        // Gather all of the map elements that need to be added
        // ctxParen[$}startInputMapElem} and all up until we get the the
        // correct MapElemNode where we can put this
        List<MapElemNode> mapElemsToAdd = new ArrayList<MapElemNode>();
        // The walk collects every input ancestor between the iterated input and the input used by
        // the enclosing iterator; if it reaches the root without meeting that input, every
        // ancestor up to the root is collected.
        while (lookInputMapElem != null && targetInputMapElem != lookInputMapElem)
        {
            mapElemsToAdd.add(lookInputMapElem);

            lookInputMapElem = (MapElemNode)lookInputMapElem
                .getParentBaseNode();
            if (lookInputMapElem != null)
            {
                lookInputMapElem = lookInputMapElem.findFirstAncestor(0, 2);
            }
        }

        // An empty list means the iterated input sits directly under the enclosing iterator's
        // input, so the existing expression is already correct.
        if (mapElemsToAdd.size() == 0)
        {
            return;
        }

        // The topmost collected ancestor becomes the context argument of the existing iterator.
        // For example, if inputs A/B/C are collected while walking up from D, C is placed in the
        // existing expression and the rest are nested below it.
        MapElemNode topMapElem = mapElemsToAdd.remove(mapElemsToAdd.size() - 1);

        // The existing expression looks like iter(ctxParent, $existingNode)
        // Change to iter(ctxParen, $topMapElem)
        ExprNode exprArg = iterNode.getInputMapElemArg(exprNode, null);
        ExprMapElemRefNode inMapElemExpr = (ExprMapElemRefNode)exprArg
            .getArgValue(0, null);

        // The originally referenced input goes to the front of the list, so it ends up as the
        // innermost nested context.
        mapElemsToAdd.add(0, (MapElemNode)inMapElemExpr.getReferencedNode());

        // N.B. Don't use RuntimeNode.deleteChild we need to generate the
        // appropriate undo operation here
        inMapElemExpr.uiDelete(cAction);

        // Change ctxParent to the mapElem compatible with the
        // root paren of target mapElem, this is the toMapElem for
        // the first element of mapElemsToAdd (the last thing to
        // be added)
        inMapElemExpr.setReferencedNode(topMapElem);
        // Paste it back in
        exprArg.uiPaste(inMapElemExpr, -1, 2, cAction);

        // Start adding each of the mapElems that needs to go after
        // the top iter node. The variable we are looking for is
        // the the first expression argument, we will use it as the
        // target to paste.
        // ctxParen[$blah]
        // index needs to go from the end (topmost) to bottom
        for (int i = mapElemsToAdd.size() - 1; i >= 0; i--)
        {
            MapElemNode mapElemToAdd = mapElemsToAdd.get(i);
            String textExpr = mapElemToAdd.createDefaultExpr(mapElemToAdd
                .isVisible(), 0, this, getCausingExpr(cAction));

            // Each default iterator text is wrapped in NestedContext so it can be placed inside
            // the enclosing iterator's contexts argument.
            textExpr = "NestedContext(" + textExpr + ")";
            if (_log.isDebugEnabled())
            {
                _log.debug("fixupDefaultIterExpr: creating nested iter for: "
                    + mapElemToAdd + " expr: " + textExpr);
            }

            ExprNode currentExprContextsArg = iterNode
                .getContextsArg(exprNode, null);
            ExprNode newExpr = null;
            try
            {
                newExpr = ExprParser.parseIntoExpr(getMainNode(),
                    currentExprContextsArg, textExpr, cAction);
            }
            catch (ExprParseException e)
            {
                // These texts come from createDefaultExpr, so a parse failure is treated as
                // impossible; newExpr would then stay null and the following steps would fail.
                Util.impossible(e);
            }

            TreeAction action = new TransformTreeAction(textExpr,
                4, null, getEditor());
            // The action is still run when there is no composite action; in that case the change
            // simply has no undo record.
            if (cAction != null)
            {
                cAction.add(action);
            }

            action.setSourceTreeNumber(0);
            action.setSourceNode(newExpr);
            action.setTargetNode(currentExprContextsArg);
            action.doAction();

            // Setup the target for the next iteration.
            exprNode = (ExprNode)newExpr.getArgValue(0, null);
            iterNode = (IterNode)exprNode.getFunc();
        }
    }

    /**
     * Set one of the default expressions on target if not already set
     * 
     * @param exprType - combined expression type and option flags
     * @param defaultSourceMapElem - source for the expresion from a different
     * part of the tree that this mapelem
     * @param cAction - used to make undoable actions so none of the actions are
     * visible
     * @param iterFixupList - list to keep track of new iterator expressions
     * that need fixup
     */
    protected void computeDefaultExpr(int exprType,
        MapElemNode defaultSourceMapElem, TreeActionComposite cAction,
        List iterFixupList) throws DesignException
    {
        // The bits masked by 0x3000 are option flags. For example, 4098 (0x1002) and 8194 (0x2002)
        // both give index 2, and 4 gives index 4.
        int exprIndex = exprType & ~0x3000;

        if (_log.isDebugEnabled())
        {
            _log.debug("computeDefaultExpr: " + this + " "
                + getExprNames()[exprIndex] + " default source: "
                + defaultSourceMapElem + " current expr: " + getExpr(exprIndex));
        }

        // Have we used the default source, i.e. recursed up the input tree
        // looking for a default?
        boolean usedDefaultSource = false;

        // See if the expr currently exists
        if (getExpr(exprIndex) != null)
        {
            // A filled slot stops the work only when overwriting is not allowed for this option.
            // Otherwise the default source is treated as used, so the search moves up to its
            // parent.
            if (isExprAllowed(exprType, 1))
            {
                // Simple return if already set
                if (_log.isDebugEnabled())
                {
                    _log.debug("computeDefaultExpr: skipping - already has expr");
                }
                return;
            }
            else
            {
                // We allow the addition, advance to the parent
                usedDefaultSource = true;
            }
        }

        // If an enclosing iterator blocks this default, nothing is done for this node and the
        // search does not move on to its ancestors.
        if (!checkForStop(exprIndex, defaultSourceMapElem, this))
        {
            return;
        }

        if (isExprAllowed(exprType, 1))
        {

            // If the default source map elem has the same expr,
            // copy it over.
            if (defaultSourceMapElem.isInput()
                && defaultSourceMapElem.getExpr(exprIndex) != null)
            {
                String exprText = defaultSourceMapElem.getExprText(exprIndex);
                if (_log.isDebugEnabled())
                {
                    _log.debug("computeDefaultExpr: " + this
                        + " set from input default source: " + exprText);
                }

                setDefaultExprText(exprIndex, exprText, false, cAction);
                usedDefaultSource = true;
            }

            // if it is still null, then the default source doesn't have the
            // expr,
            // generate it
            if (getExpr(exprIndex) == null)
            {
                usedDefaultSource = true;
                ExprNode exprNode;
                // New iterator expressions are collected rather than fixed up here, because the
                // fixup depends on the iterators of ancestors, which are set later in the
                // recursion.
                if ((exprNode = generateDefaultExpr(defaultSourceMapElem,
                    exprType, false,
                    cAction)) != null && exprIndex == 0)
                {
                    iterFixupList.add(exprNode);
                }
            }
        }

        // Advance to the appropriate parent mapping to the default source
        // N.B. the compatibility must be checked with the one being
        // traversed,
        // i.e. defaultSourceMapElem
        while (defaultSourceMapElem != null)
        {
            if (usedDefaultSource)
            {
                defaultSourceMapElem = (MapElemNode)defaultSourceMapElem
                    .getParentBaseNode();

                if (defaultSourceMapElem == null)
                {
                    // All the way to the root
                    return;
                }

                defaultSourceMapElem = defaultSourceMapElem
                    .findFirstAncestor(exprType, 3);
                if (_log.isDebugEnabled())
                {
                    _log.debug("computeDefaultExpr: advanced to default source "
                        + defaultSourceMapElem);
                }
            }

            if (defaultSourceMapElem == null)
            {
                return;
            }

            // If the default source has it, then we can look at it.
            if (defaultSourceMapElem.getExpr(exprIndex) != null
                || defaultSourceMapElem
                    .isExprAllowed(exprType, 2))
            {
                break;
            }

            // It doesn't have it, so we must advance up the input
            usedDefaultSource = true;
        }

        // If required, we recurse here
        if (isExprAllowed(exprType, 4)
            && getExpr(exprIndex) == null)
        {

            if (defaultSourceMapElem == null)
            {
                Util.impossible("Can't satisfy required default expr");
            }

            if (_log.isDebugEnabled())
            {
                _log.debug("computeDefaultExpr: retrying target " + this);
            }
            // This is a recursive call, the loop will have forced a new source
            // above
            // this will force a search
            computeDefaultExpr(exprType, defaultSourceMapElem, cAction,
                iterFixupList);
        }

        // if there is a parent map elem, recurse up to that
        if (isRoot())
        {
            return;
        }

        // The target then moves up to its nearest compatible ancestor with the same default
        // source. The stop check is made against this node's parent, so an enclosing iterator can
        // end the climb.
        MapElemNode ancMapElem = ((MapElemNode)getParentBaseNode())
            .findFirstAncestor(exprType, 2);
        if (ancMapElem != null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("computeDefaultExpr: advanced target " + ancMapElem);
            }
            // This is a recursive call, now the target has advanced
            // up,
            // the default source (defaultSourceMapElem) does not need to
            // be advanced
            if (ancMapElem.checkForStop(exprIndex, defaultSourceMapElem,
                (MapElemNode)getParentBaseNode()))
            {
                ancMapElem.computeDefaultExpr(exprType, defaultSourceMapElem,
                    cAction, iterFixupList);
            }
        }
    }

    /**
     * Check to see if we should stop the progress outwards moving to the parent
     * and setting defaults.
     * 
     * @return boolean - true if you should recurse up to the parent
     */
    protected boolean checkForStop(int exprIndex,
        MapElemNode defaultSourceMapElem, MapElemNode startSearchNode)
    {
        // if this node is the same as or below the node that this expr points to
        // we should not add the expr.
        ExprNode iterExpr = startSearchNode.findEnclosingExpr(0);
        if (iterExpr != null)
        {
            IterNode iterFunc = (IterNode)iterExpr.getFunc();
            MapElemNode inputIter = iterFunc.getCompatMapElem(iterExpr);
            MapElemNode iterEnclosing = (MapElemNode)iterExpr.getEnclosingNode();

            // If this is a simple map element below the iterator, stop
            // here so we don't add things like
            // .select(Node[.='Inner'])
            if (exprIndex != 0
                && !iterEnclosing.isRoot()
                && isAncestorOf(iterEnclosing.getParentBaseNode())
                && inputIter != null
                && !defaultSourceMapElem.isRoot()
                && inputIter
                    .isAncestorOf(defaultSourceMapElem.getParentBaseNode()))
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("checkForStop: bailing - don't create expr above "
                        + inputIter
                        + " at: "
                        + iterExpr.getEnclosingNode());
                }
                return false;
            }

            // If the current node references the input node used in an
            // iteration on an ancestor then we can't set this
            if (exprIndex == 0
                && inputIter == defaultSourceMapElem)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("checkForStop: bailing - found input: "
                        + defaultSourceMapElem
                        + " used in: "
                        + inputIter
                        + " at: "
                        + iterExpr.getEnclosingNode());
                }
                return false;
            }
        }
        return true;
    }

    public void checkChoiceCompat(Compatibility candIterMapElem, int changeType)
        throws DesignException
    {

    }

    /**
     * Compute the default expressions for this element from the default source.
     * 
     * @param defaultSource
     */
    public void computeDefaultExprs(MapElemNode defaultSource,
        TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("computeDefaultExprs " + this + " default source: "
                + defaultSource);
        }

        TransformMainNode tm = (TransformMainNode)getMainNode();

        // Nothing is computed while the main node is in this parsing state
        if (tm.isInParsingState(8))
        {
            return;
        }

        // Keep track of the iterator expressions that must be "fixed up"
        List<ExprNode> iterFixupList = new ArrayList<ExprNode>();
        computeDefaultExpr(0, defaultSource, cAction,
            iterFixupList);
        
        // The fixups run only after every iterator default up the tree has been set, because each
        // fixup reads the iterator on an ancestor.
        Iterator<ExprNode> it = iterFixupList.iterator();
        while(it.hasNext())
        {
            ExprNode exprNode = it.next();
            ((MapElemNode) exprNode.getEnclosingNode()).fixupDefaultIterExpr(exprNode, cAction);            
        }

        // The other expression kinds are only computed when some ancestor allows them. A null
        // fixup list is passed here because only index 0 ever adds to it.
        if (findFirstAncestor(4, 1) != null)
        {
            computeDefaultExpr(4, defaultSource, cAction, null);
        }
        if (findFirstAncestor(4098, 1) != null)
        {
            computeDefaultExpr(4098,
                defaultSource, cAction, null);
        }
        if (findFirstAncestor(8194, 1) != null)
        {
            computeDefaultExpr(8194,
                defaultSource, cAction, null);
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("computeDefaultExprs - end " + this + " default source: "
                + defaultSource);
        }
    }

    /**
     * Parse a string that is to be used as a map element reference.
     */
    public static MapElemNode mapElemFromString(MapNode mapNode,
        String mapElemString)
    {
        MapElemNode mapElemNode = null;

        // The prefix says which tree to search in. The path is whatever follows the first '$'; any
        // other prefix is treated as impossible.
        if (mapElemString.startsWith(ExprParser.INREF))
        {
            mapElemNode = mapNode.getInputMapElem();
            mapElemString = mapElemString.substring(mapElemString.indexOf('$') + 1);
        }
        else if (mapElemString.startsWith(ExprParser.OUTREF))
        {
            mapElemNode = mapNode.getOutputMapElem();
            mapElemString = mapElemString.substring(mapElemString.indexOf('$') + 1);
        }
        else
        {
            Util.impossible("Unqualified map elem: " + mapElemString);
        }

        // The path is resolved from the input or output root of the map; a path that is not found
        // is treated as impossible.
        mapElemNode = (MapElemNode)mapElemNode.findChildByPath(mapElemString);

        if (mapElemNode == null)
        {
            Util.impossible("Map elem ref '" + mapElemString + "' not found");
        }

        return mapElemNode;
    }

    /**
     * Updates the elem state default value before parsing the expression
     * trees.
     */
    @Override
    public void parseExprTreesAfterImport(ExecutionStatusInternal results,
        IProgressMonitor pm, int resultError)
    {
        // The elem state default is updated before the expression trees are parsed, and the node
        // is marked as modified when that value changes.
        if (updateElemStateDefaultValue(getElemNode()))
        {
            this.modified(0);
        }

        super.parseExprTreesAfterImport(results, pm, resultError);
    }

    @Override
    protected void parseExprTreesAfterImportChildren(
        ExecutionStatusInternal results, int resultError)
    {
        // Do this on all the children, not just the visible ones
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ExprHolderNodeImpl)getReadOnlyChildAt(i)).parseExprTreesAfterImport(
                results, null, resultError);
        }
    }

    /**
     * Check to see if the struct in thisStructFile is the same as, or inherits
     * (directly or indirectly) from, the struct in inheritedStructFile.
     */
    protected boolean checkInherited(IFile thisStructFile,
        IFile inheritedStructFile)
    {
        if (thisStructFile == null || inheritedStructFile == null)
        {
            return false;
        }

        if (thisStructFile.equals(inheritedStructFile))
        {
            return true;
        }

        // Get the root elem of the struct that was inherited
        RuntimeElemNode otherElem = ((StructNode)getRuntime().findMainNode(
            inheritedStructFile)).getRootElem();

        // The loop follows the inheritance chain of the inherited struct, looking for
        // thisStructFile. When that chain ends, the check is run again starting from what this
        // struct inherits from, so a shared ancestor counts as a match.
        while (true)
        {
            if (otherElem.getInheritsFromFile() == null)
            {
                RuntimeElemNode checkElem = ((StructNode)getRuntime().findMainNode(
                    thisStructFile)).getRootElem();
                if (checkElem == null)
                {
                    return false;
                }
                return checkInherited(checkElem.getInheritsFromFile(),
                    inheritedStructFile);
            }

            // If the struct file of this root, matches the one we inherited
            // from
            if (thisStructFile.equals(otherElem.getInheritsFromFile()))
            {
                return true;
            }

            // Get the root elem of the struct to which we need to traverse
            otherElem = otherElem.getInheritsFrom().getRootElem();
            if (otherElem == null)
            {
                break;
            }
        }

        return false;
    }

    /**
     * Checks whether the current map element is a possible anchor for the
     * inherited mapping representation. If we are a root node, we find out
     * whether the current element structure inherits from the other root. If we
     * are not a root node, we check to see whether this element is a reference
     * that is compatible with anchoring on the other element.
     */
    public boolean isPossibleRefAnchorWith(MapElemNode inheritedRootMapElem)
    {
        if (getStructNode() == null || inheritedRootMapElem.getStructNode() == null)
        {
            return false;
        }

        IFile thisStructFile = getStructNode().getResource();
        IFile inheritedStructFile = inheritedRootMapElem.getStructNode().getResource();

        // Only a root can match through its own struct file; any node can also match through the
        // struct it references and inherits from.
        if (isRoot()
            && checkInherited(thisStructFile, inheritedStructFile))
        {
            return true;
        }

        // Check the reference structure
        if (checkInherited(getInheritsFromFile(), inheritedStructFile))
        {
            return true;

        }
        return false;
    }

    // Same element referenced by an output and an input
    private static class StructPair
    {
        IFile _inputStruct;
        IFile _outputStruct;

        public StructPair(IFile inputStruct, IFile outputStruct)
        {
            _inputStruct = inputStruct;
            _outputStruct = outputStruct;
        }

        @Override
        public String toString()
        {
            return "input: " + _inputStruct + " output: " + _outputStruct;
        }
    }

    /**
     * Get the struct node for this element and and all of the structure nodes
     * that are possibly above this element.
     */
    protected void getPossibleInheritedStructs(Set<IFile> structs)
    {
        if (isRoot())
        {
            structs.add(getStructNode().getResource());
        }

        IFile inheritedStructFile = null;
        // Traverse upwards adding all
        inheritedStructFile = this.getInheritsFromFile();
        while (inheritedStructFile != null)
        {
            // In ascending order
            structs.add(inheritedStructFile);

            RuntimeElemNode rootElem = ((StructNode)getRuntime().findMainNode(
                inheritedStructFile)).getRootElem();
            if (rootElem != null)
            {
                inheritedStructFile = rootElem.getInheritsFromFile();
            }
            else
            {
                inheritedStructFile = null;
            }
        }
    }

}
