package com.valtano.transform.map;
import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A node representing an element in a map, and essentially a user interface
 * element which controls all aspects of that node.
 */

public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility,
        NamespaceHolderElem, IsInput, HasChildrenToShow {
    private static final Log _log = LoggerSupport.makeLogger();

    protected MapNode        _mapNode;

    protected RepRuntime     _repRuntime;

    /**
     * Set to the incarnation of the dependency when condValidate is called so we
     * can track whether it is necessary. -1 means an unknown state which will
     * result in re-validating.
     */
    protected int            _validationDependencyIncarnation = -1;

    /*
     * Map element fields
     */

    /** Set to true if the value of this element is used. */
    protected boolean        _usedValueExpr;

    /**
     * A count of the number of times the value of this node is used.
     */
    protected int            _usedCountValueExpr;

    /** The document nodes that are outputs of this map node */
    protected List[]               _outputElems;

    /** Related struct element */
    protected ElemNode       _elemNode;

    /** Set to the map node in our map that is our parent map node */
    protected MapElemNode    _parentMapElem;

    /** 
     * Try to find an element that matches localname - 
     * if namespace is null, match by node name otherwise,
     * only match objects that match the namespace 
     */
    @Override
    public RuntimeElemNode getFirstChild(List children, int startingIndex, String namespaceUri, String localname) {
        // Map elements do not have the really special rep 
        // namespaces, so ignore them
        if (namespaceUri != null && namespaceUri.startsWith("urn:valtano:rep:")) {
            // An incoming namespace in the urn:valtano:rep: space is dropped, so the search
            // falls back to matching on the full node name instead of local name plus namespace.
            namespaceUri = null;
        }

        final int len = children.size();
        // The scan starts at startingIndex, so a caller can resume after a previous hit to find
        // the next child with the same name.
        for (int i = startingIndex; i < len; i++) {
            RuntimeElemNode childElem = (RuntimeElemNode)children.get(i);
            
            // Flattened elements do not show as children
            if (childElem instanceof MapElemNode && ((MapElemNode)childElem).isUnrolledOrSplit()) {
                // Unrolled or split children are skipped here, so a lookup never returns a
                // flattened element even when its name matches.
                continue;
            }
            String childNamespace = childElem.getNamespaceUri();
            String childLocal = childElem.getLocalName();
            int childType = childElem.getElemType();

            if (childNamespace == null) {
                // A null child namespace is treated as the empty string, so it matches only an
                // explicitly empty requested namespace, never an arbitrary one.
                childNamespace = "";
            }
            // With no namespace the full name is compared; with a namespace only the local name is
            // compared, and the namespace is checked separately below.
            final String childName = namespaceUri == null ? childElem.getName() : childElem.getLocalName();
            if (childName.equals(localname)
                // Namespace must match for better matches
                && (namespaceUri == null || childNamespace.equals(namespaceUri))) {
                return childElem;
            } else if (childElem.getElemType() == 6) {
                // A child of element type 6 is returned as soon as it is reached, whatever its
                // name, so it acts as a catch-all match at its position.
                return childElem;
            }
        }

        // Null means no child from startingIndex onward matched by name and none was of type 6.
        return null;
    }

    /**
     * Check the origNode before the orig subtree is validated. Return null if
     * the orig tree should NOT be validated with this derived tree.
     */
    public BaseNode checkOrigBeforeOpen(final CompareTreesContext context, final BaseNode derivedNode) {
        // Only the validation kinds in bits 0x2000 through 0x10000 are filtered here; any other
        // kind always validates against this node.
        if ((context._userData & 0x1e000) != 0) {
            TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
            // Not a high explicit value 
            if ((tcontext._mapStructValOptions & 0x100) != 0 && !isUsedOrAnyDescendentUsed()) {
                // With option 0x100 set, a subtree where neither this node nor any descendant is
                // used is excluded from validation altogether.
                return null;
            }
            if (isUsedOrAnyDescendentUsed() && (context._userData & 0x2000) != 0) {
                // We know the elem nodes are already set up, so no need to be fancy
                ((MapElemNode)derivedNode).doCondValidateToStructElem();
            }
        }
        // Returning this node lets the orig subtree be validated against the derived tree.
        return this;
    }

    /** 
     * When this node is found to be needed and it doesn't exist 
     * set the orig node, and any fields that must be copied from it.
     */
    @Override
    public boolean derivedSetOrigNode(final BaseNode origNode, boolean newNode, int depth, final CompareTreesContext context) {
        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((tcontext._userData & 0x1000) != 0) {
            if (tcontext._skipRoot) {
                // The root is consumed once and the flag cleared, so only the first node visited
                // in this pass is skipped.
                tcontext._skipRoot = false;
                return true;
            }

            boolean callModified = false;
            // A node that had no struct element before needs a UI refresh once the element is
            // attached, which is done after the copy below.
            if (_elemNode == null) {
                // We need to call the modified below
                callModified = true;
            }

            ElemNode oel = (ElemNode)origNode;

            // The struct element must be set before the expression copy, because that loop reads
            // _elemNode.
            setElemNode(oel);
            setStructElemExists(true);

            // Do not allow an index for a non-iter
            if (!canIter() && getExpr(0) != null) {
                // Slot 0 holds the index expression; a node that cannot iterate is never left with
                // one.
                setExpr(0, null);
            }

            String replaceString = getRefPrefix();

            // Copy the expressions from the struct element that are not already set
            if (isInput()) {
                // Slots 0 through 7 are copied, skipping slot 6, the value, which has its own
                // rules below; slot 8 is never copied here.
                for (int exprInd = 0; exprInd <= 7; exprInd++) {
                    // Copy the value later
                    if (exprInd == 6) {
                        continue;
                    }
                    if (getExpr(exprInd) != null) {
                        continue;
                    }
                    
                    // If there is already expression text for this element
                    // being modified, don't replace it 
                    if (getExprText(exprInd) != null) {
                        // Text without a parsed tree means an edit is under way, and copying would
                        // overwrite the user's input.
                        continue;
                    }

                    if (_elemNode.getExpr(exprInd) != null) {
                        // Only struct expressions whose function fits this side of the map are
                        // copied.
                        if (_elemNode.getExpr(exprInd).getFunc().matchSide(isInput())) {
                            handleExprFromStruct(exprInd, replaceString, true, _elemNode.getExprText(exprInd));
                        }
                    }
                }
            }

            // Copy the fixed value over from the struct tree
            // if:
            //  - expr is the default value OR
            //  - there is an expr on the corresponding field in the struct tree (set to something) AND
            //  - doesn't exist in our field 
            if ( ((isDefaultValue() && !isExprSameAsOtherNoAllowedCheck(6, _elemNode, 1)) ||
            		((_elemNode.getExpr(6) != null || _elemNode.getExprText(6) != null) &&
            		getExpr(6) == null && getExprText(6) == null))) {
                // The value is taken from the struct when ours is the default and differs from the
                // struct, or when the struct has one and ours is empty in both tree and text.
                handleExprFromStruct(6, replaceString, true, _elemNode.getExprText(6));
            } else if (isInput() && !isDefaultValue() && !isExprSameAsOtherNoAllowedCheck(6, _elemNode, 1)) {
                // If our expr value is different from the struct then copy it
                // over
                handleExprFromStruct(6, replaceString, true, _elemNode.getExprText(6));
            }

            // Set all the the ElemNode fields from the orig node
            copyFromElemNode(oel, tcontext._results);
            if (callModified) {
                // Fires only after copyFromElemNode, so the refreshed cell shows the copied
                // fields.
                treeCellModified();
            }

            // WARNING: This must come after the expression copying
            // otherwise the function changes
            if (isUnrolledOrSplit()) {
                // Unrolled nodes have their values copied out for analysis, no
                // need to go deeper
                tcontext._stayOnSameOrig = true;
            }

            // Either this node or its struct element having children is enough to mark it
            // expandable.
            setChildrenToShow(oel.getReadOnlyChildCount() > 0 ||
            	getReadOnlyChildCount() > 0);
            
            if (newNode) {
            	// Show the node in the search if we have asked to
            	// perform this action indirectly via a search
	            if ((tcontext._uiValidateOptions & 0x40) != 0) {
	                // Option 0x40 means the node was created through a search, so afterSearch may
	                // later remove it again.
	                setShownInSearch(true);
	            }
                // Auto set as used, this occurs when an element or
                // macro is applied 
	            if ((tcontext._mapStructValOptions & 0x80) != 0) {
	                setUsed(true);
	            }
            }

            // If this an automatically created node, we don't want recursive expansion
            if ((tcontext._mapStructValOptions & 0x80) == 0 &&
                    !isRecursiveExpanded() && allowsRecursiveExpand()) {
                // Returning false stops the compare from descending, so a recursive element is not
                // expanded unless requested or the node was auto-created.
                return false;
            }
        } else if ((tcontext._userData & 0x2000) != 0) {
            MapElemNode origMapElem = (MapElemNode)origNode;
            
            if (_log.isDebugEnabled()) {
                _log.debug("mapElemNode: add to p/c map: " + tcontext._mapRefNode+" child: "+this+" orig: "+origMapElem);
            }
            
            // Make sure parent matches
            if (getParentMapElem() != null) {
                // Exception for macro body
                // Only do this when there is actually a mismatch
                MapRefNode mapRef = ((StandardMapNodeImpl)_mapNode).findMapRef(this);
                
                if (mapRef == null) {
                    // With no enclosing map reference the orig element is always adopted as
                    // parent; with one, a parent is kept only when the current ref is its
                    // ancestor.
                    setParentMapElem(origMapElem);
                } else if (tcontext._mapRefNode.isAncestorOf(mapRef, tcontext._userData)) {
                    // Ok 
                } else {
                    setParentMapElem(origMapElem);
                } 
            } else {
                setParentMapElem(origMapElem);
            }

            Map pcMap = tcontext._mapRefNode.getParentChildMap();
            // The table is keyed by the orig element, so a later entry for the same orig replaces
            // an earlier one.
            pcMap.put(origMapElem, this);
        } else if ((tcontext._userData & 0x4000) != 0) {

            ParentToChildInheritance saveMapRef = tcontext._mapInheritFixupContext._parentToChildLookup;
            
            // Hacky, for macro body extensions - if the parent mapped is NOT equal to the 
            // parent in metamap, then find this node in the real map, and use it to 
            // determine the parent to child mapping
            if (getParentMapElem() != origNode) {
                MapRefNode mapRef = ((StandardMapNodeImpl)_mapNode).findMapRef(this);
                if (mapRef != null) {
                    // The lookup is swapped only for this call and restored afterwards, so sibling
                    // nodes keep the lookup of the enclosing pass.
                    tcontext._mapInheritFixupContext._parentToChildLookup = mapRef;
                }
            }
            setupParentInheritance(getParentMapElem(), 
                tcontext._mapInheritFixupContext, 
                false, (tcontext._userData & 0x8000) != 0);
                
            // Restored outside any finally, so an exception in setupParentInheritance leaves the
            // swapped lookup in place.
            tcontext._mapInheritFixupContext._parentToChildLookup = saveMapRef;

        } else if ((tcontext._userData & 0x10000) != 0) {
            clearParentMap();
        } else if ((tcontext._userData & 0x100000) != 0) {
            MapElemNode origMapElem = (MapElemNode)origNode;

            if (origMapElem.isUnrolledOrSplit()) {
                TreeActionComposite cAction = new TreeActionComposite("nothing", getEditor());
                int index = getParentBaseNode().getIndex(this);
                // We do a cut/paste here because a regular paste won't do the right thing
                // with flat elements, and because a cut/paste copies the node (and does some
                // other fixups)
                getParentBaseNode().doPaste(null, this, 2 |    
                    (origMapElem.isUnrolled() ? 16 : 32), 
                    index, 
                    null, cAction);
                
                // Find the node created by the paste
                cAction = (TreeActionComposite)cAction.getEdits().get(0);
                // The paste is assumed to record a nested composite whose first edit holds the new
                // node; a differently shaped action would fail on these casts.
                TreeAction firstEdit = (TreeAction)cAction.getEdits().get(0);
                MapElemNode newMapElemNode = (MapElemNode)firstEdit.getNewNode();
                // Later extraction steps map the orig node to the pasted copy, not to this node.
                tcontext._extractMapMap.put(origNode, newMapElemNode);
            } else {   
                tcontext._extractMapMap.put(origNode, this);
            }
        } else if ((tcontext._userData & 0x200000) != 0) {
            MapElemNode origMapElem = (MapElemNode)origNode;
            int len = getExprCount();
            for (int exprInd = 0; exprInd < len; exprInd++) {
                // Some expressions are not allowed on the right side
                if (!isExprAllowed(exprInd, 1)) {
                    // Slots not allowed on side 1 are left untouched.
                    continue;
                }

                alignExprWithOther(exprInd, origMapElem, null);
                // Can be null if there is no such expression, but alignExprWithOther
                // might add an expression
                if (getExpr(exprInd) != null) {
                    // The fixup runs after alignment because alignExprWithOther may have just
                    // created the expression.
                    getExpr(exprInd).fixupExprTree(tcontext._fixupContext);
                }
            }
            return true;
        } else if ((tcontext._userData & 0x40000) != 0 && newNode) {
            // Do not go below newly seen nodes
            return false;
        }

        return true;
    }

    public BaseNode derivedBeforeCompare(final CompareTreesContext context, final BaseNode origParent) {
        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((context._userData & 0x1000) != 0) {
            // First in case something below refers to the map node
            MapNode mapNode = tcontext._mapNode;
            // The map node is set first because setCodegenSequence and anything else below may
            // need it.
            setMapNode(mapNode);

            if (mapNode instanceof StandardMapNode) {
                // Assign the next codegen sequence
                StandardMapNode sMapNode = (StandardMapNode)mapNode;
                setCodegenSequence(sMapNode.getCurrentCodegenSequence());
                // Each node takes the current sequence and advances it by one, so nodes get
                // ascending numbers in visit order, such as 5, 6, 7.
                sMapNode.setCurrentCodegenSequence(sMapNode.getCurrentCodegenSequence()+1);
            }

            // Invalidate the current icon
            setIconType(-1);

            // See if there is some element in the parent chain which
            // allows recursive expansion.  This recurses up to the root
            // but the worst that happens is a bit of extra work
            ElemNode e = (ElemNode)origParent;
            // The walk climbs to the first ancestor that allows recursive expansion; if none does,
            // the compare continues against origParent.
            while (e != null && !e.allowsRecursiveExpand()) {
                e = (ElemNode)(e.getParentBaseNode());
            }
            if (e != null) {
                e = e.getRecursiveInheritElem();
                return e;
            }
        }

        return origParent;
    }

    /**
     * Return true if the missing original can be used as a derived element. This
     * is EXTREMELY dependent on the values in the user data flag
     */
    public boolean derivedMissingOrig(final CompareTreesContext context) {
        int errorType = 0;

        if ((context._userData & 0x1000) != 0) {
            // Processing a derived node when there is no save node to compare
            // to
            if (_elemNode != null && !_elemNode.isDeleted() && _elemNode.getStructNode() == getStructNode() &&
                isIdEqualToDerived(_elemNode, context)) {
                // Great - we exist already as part of the struct node
                if (!isStructElemExists()) {
                    // That's ok - just set it to exist and continue
                    setStructElemExists(true);
                    // The node already matches its struct element; marking it as existing is the
                    // only change needed, so false is returned.
                    modified(0);
                }
                return false;
            }

            // We don't exist in the struct tree uh-oh...mark everything below
            // as not existing here as well
            if (isStructElemExists()) {
                // The whole subtree is marked missing, and error type 100 is then reported against
                // this node.
                setStructElemExistsWithChildren(false, getMapNode());
                modified(0);
            }

            errorType = 100;
        } else if ((context._userData & 0x2000) != 0) {
            TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
            
            // Take us off the parent to child struct since we are gone
            if (_parentMapElem == null || _parentMapElem.getMapNode() != tcontext._mapRefNode.getParentMap()) {
                // Some other place must have removed it from the map
            } else {        
                // The entry is cleared only when the parent still belongs to the current parent
                // map; otherwise it is assumed already removed.
                clearParentMap();
            }
        } else {
            // No action necessary for other validation types
        }

        if (errorType > 0) {
            StatusItemImpl re = ((TransformCompareTreesContext)context)._results.addItem(2, errorType);
            // The two low bits of the user data record which side the error belongs to.
            re.setSide(context._userData & 3);
            re.addNode(this);
        }

        fireRefresh();
        return false;
    }

    /*
     * The original has a node that the derived mapping tree doesn't. Returns
     * whether the derived node should be made.
     */
    public boolean origMissingDerived(final BaseNode derivedParent, final CompareTreesContext context) {
        // Mask 0x6000 covers both the 0x2000 and 0x4000 passes; in those only unrolled or split
        // nodes get a derived copy.
        if ((context._userData & 0x6000) != 0) {
            // Unrolled elements need a derived node
            // Otherwise, do nothing
            if (isUnrolledOrSplit()) {
                return true;
            }
            return false;
        } else if ((context._userData & 0x40000) != 0) {
            // We don't bother making a derived node
            return false;
        } else if ((context._userData & 0x100000) != 0) {
            // Always make the derived node here, it must be fixed up
            return true;
        } else {
            // Any pass not handled above is a programming error and is reported through
            // Util.impossible.
            Util.impossible("Invalid validation type " + context._userData);
        }

        return false;
    }

    /**
     * Make a thing corresponding to the derived node.
     * This occurs when and orig element was missing.
     */
    public BaseNode origMakeDerived(BaseNode derivedParent, final CompareTreesContext context) {
        if (_log.isDebugEnabled()) {
            _log.debug("origMakeDerived: " + this);
        }

        // Mask 0x102000 admits only the 0x2000 and 0x100000 passes, the ones for which
        // origMissingDerived can return true.
        if ((context._userData & 0x102000) == 0) {
            Util.impossible("Invalid validation type " + context._userData);
        }

        TransformCompareTreesContext context1 = (TransformCompareTreesContext)context;

        MapElemNode newNode = (MapElemNode)cloneNode(1);
        MapElemNode derivedParentMapElem = (MapElemNode)derivedParent;
        // First in case something below refers to the map node
        newNode.setMapNode(derivedParentMapElem.getMapNode());

        if ((context._userData & 0x2000) != 0) {

            if ((context._userData & 0x8000) != 0) {
                // This is the map end which has stripped out the namespaces, put the parent one back in
                newNode.setInput(derivedParentMapElem.isInput());
                // Namespace should be the same, but just to make sure
                newNode.setNamespaceUri(getNamespaceUri());
            }

            newNode.postUnrollPaste();
        }
        return newNode;
    }

    /**
     * Resets the used state of this node and its subtree.
     */
    public void resetUsedStateValueExpr(int userData) {
        if (_log.isDebugEnabled()) {
            _log.debug("resetUsedState: " + this + " elem: " + _elemNode);
        }

        _usedValueExpr = false;
        _usedCountValueExpr = 0;
        // Indexes 0 through 8 are cleared, so _outputElems must hold at least nine entries.
        for (int outputInd = 0; outputInd <= 8; outputInd++) {
            _outputElems[outputInd] = null;
        }

        // Reset the children as well
        for (Iterator i = childrenNoExpandCheck(); i.hasNext();) {
            MapElemNode child = (MapElemNode)i.next();
            child.resetUsedStateValueExpr(userData);
        }

        return;
    }

    /**
     * Validate any part of the tree that we need when we validate an expression
     * that references our tree
     */
    @Override
    protected void validateExprSubclass(int exprInd, ValidateExprTreesContext context) {
        if ((context._userData & 0x100000) != 0) {
            setUsed(true, exprInd);
        }
    }

    /**
     * Notification that this node's state has possibly changed. 
     */
    @Override
    protected void modifiedSubclass(int options) {
        super.modifiedSubclass(options);
        MapNode map = getMapNode();
        if (getElemNode() != null) {
            // Refresh the state from the struct element
            _repRuntime = null;
            updateElemState(getElemNode());
        }

        // Invalidate the current icon
        setIconType(-1);

        // Call the global (UI system) that the node is modified
        treeCellModified();

        // Tell the map it was modified
        if (map != null) {
            map.modified(0);
        }
    }

    /** 
     * Do different things when the parent to child is a reverse mapping. 
     */
    protected void setupReverseInheritance(MapElemNode parentElem, TransformCompareTreesContext tcontext) {
    }
    
    /**
     * A node used in a certain place in the subtree was a different place
     * before. Expressions on this node (even if they are incorrect) must be set
     * such that they are correct where this node is now.
     */
    public void setupParentInheritance(MapElemNode parentElem, StandardMapNodeImpl.FixupContext fc, 
            boolean resetInheritance, boolean reverseMapping) {

        // The texts are saved first so the node is marked modified only if alignment actually
        // changed them.
        final String[] saveExprStrings = getExprTexts(); 

        // Dirty marking is suspended during alignment and always restored in finally, even if
        // fixup throws.
        boolean oldDirty = startIgnoreSetDirty();
        try {
            // This sets up the expressions from the parent
            // Given the current parent mapping
            alignExprsWithInherited(fc, resetInheritance, reverseMapping);

            // We use the normal side when creating the temporary compare path
            fc._userData = getResultErrorSide();
            fixupExprTrees(fc);

        } finally {
            endIgnoreSetDirty(oldDirty);
        }

        // If nothing changed, don't mark it modified
        if (!compareExprTexts(saveExprStrings)) {
            modified(0);
            treeCellModified();
        }

        // Make sure it'll get re-read
        setIconType(-1);

        return;
    }

    /** 
     * Clears the parent map node and fixes up all the expressions. 
     */
    public void clearParentMap() {

        // Keep the expressions in synch with the data

        boolean modified = false;
        for (int i = 0; i <= 8; i++) {
            // Inherited overrides are cleared; other slots with both a tree and text lose the
            // tree, since it was built from the old parent.
            if (isExprModifiedFromInherited(i)) {
                setExprModifiedFromInherited(i, false);
                modified = true;
            } else if (getExpr(i) != null && getExprText(i) != null) {
                // Must be an expression tree
                deleteExprTree(null, i);
                modified = true;
            }
        }

        // Make sure it gets re-read
        if (modified) {
            modified(0);
        }

        setParentMapElem(null);
        // Condition validation is suspended while children are cleared, so reading them does not
        // trigger struct validation.
        startCondValidateIgnore();
        try {
            final int len = getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
                child.clearParentMap();
            }
        } finally {
            endCondValidateIgnore();
        }
    }

    @Override
    public Iterator children() {
        // Each public child accessor validates against the struct first, so callers see children
        // that match the current struct.
        condValidateToStructElem();
        return super.children();
    }

    // Returns the children without validating against the struct element
    @Override
    public Iterator childrenNoExpandCheck() {
        if (_children != null) {
            return _children.iterator();
        } else {
            return EMPTY_ITERATOR;
        }
    }
    
    public int getChildCountNoExpandCheck() {
        if (_children != null) {
            return _children.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object[] childrenArray() {
        condValidateToStructElem();
        return super.childrenArray();
    }

    @Override
    public Object[] allChildrenArray() {
        condValidateToStructElem();
        return super.allChildrenArray();
    }

    @Override
    public Iterator allChildren() {
        condValidateToStructElem();
        return super.allChildren();
    }

    @Override
    public int getChildCount() {
        condValidateToStructElem();
        return super.getChildCount();
    }

    @Override
    public BaseNode getChildAt(int index) {
        condValidateToStructElem();
        return super.getChildAt(index);
    }
    
    ////////// OVERRIDE TO AVOID EXPAND CHECK
    
    /** For the tree, this does NOT force the tree to be built */
    @Override
    public int getReadOnlyChildCount() {
        // Read-only counts skip validation so tree painting does not build the subtree.
        return getChildCountNoExpandCheck();
    }

    /** 
     * Insure that the subtree (if one exists) matches the one in the mapnode, 
     * unless the validation is being ignored or not allowed
     */
    protected void condValidateToStructElem() {
        if (isCondValidateIgnore()) {
            return;
        }
        if (getMapNode() == null) {
            return;
        }
        // The map's dependency incarnation acts as a version; equal values mean nothing changed
        // since the last validation.
        if (getMapNode().getDependencyIncarnation() == _validationDependencyIncarnation) {
            // Already validated
            return;
        }
        if (!isCondValidateAllow()) {
            return;
        }
        
        // The incarnation is recorded before validating, so validation that reaches children again
        // does not recurse into this node.
        _validationDependencyIncarnation = getMapNode().getDependencyIncarnation();
        
        doCondValidateToStructElem();
    }
    
    protected void doCondValidateToStructElem() {
        if (_log.isDebugEnabled()) {
            _log.debug("condValidateToStructElem: "+getName()+" DOING");
        }
        
        // If we don't have an elem node yet, there is nothing to validate
        if (_elemNode == null) {
            return;
        }
        
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
        // Options 0x40 and 0x400 are added to the thread's UI validation options for this
        // on-demand pass.
        getMapNode().validateSubTree(getThreadUiValidateOptions() | 0x40 | 0x400,
                _elemNode, this, getResultErrorSide(),
                results, 1);
        
        // Add any expressions created by the validation
        _mapNode.processExprsToAdd(results);
        
        if (_log.isDebugEnabled()) {
            _log.debug("condValidateToStructElem: "+getName()+" DONE");
        }
    }
    
    /** Does the actual expansion, called from uiExpandSubclass */
    protected void expandValidate(ExecutionStatusInternal results, int options) {
        if (_log.isDebugEnabled()) {
            _log.debug("uiExpand - calling validateSubTree BEFORE" + getName());
        }

        // If we don't have an elem node yet, there is nothing to validate
        if (_elemNode == null) {
            return;
        }
        
        getMapNode().validateSubTree(0x40 | 
                ((options & 2) != 0 ? 96 : 0), 
                _elemNode,
                this, getResultErrorSide(),
                results, 
                0);

        if (_log.isDebugEnabled()) {
            _log.debug("uiExpand - calling validateSubTree AFTER "+getName());
        }
    }

    public void uiExpandSubclass(IBaseTree tree, final int options) {
        final ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
        // Results are created before the ignore check, so an ignored expand still costs one
        // allocation.
        if (isCondValidateIgnore()) {
            return;
        }
        if (_mapNode == null) {
            return;
        }
        
        /*
         * This forces the expression tree to be validated, which might create
         * more expressions - but the user needs to see the expressions.
         */
        startCondValidateIgnore();
        String expandMessage = null;
        try {
            expandMessage = Messages.MapElemNode_ExpandingMapElem + this;
        } finally {
            endCondValidateIgnore();
        }
        
        getRuntime().showWaitCursorWhileProgress(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // Allow is set only for the background expand, letting validation run
                        // while it is active.
                        ElemNode.startCondValidateAllow();
                        expandValidate(results, options);
                    } finally {
                        ElemNode.endCondValidateAllow();
                    }
                }
            },
            expandMessage);
        
        // Process any expressions that needed to be added
        _mapNode.processExprsToAdd(results);

        // Don't show a scary error if the user doesn't want
        if ((options & 1) != 0 && results.getOverallSeverity() > 0) {
            getRuntime().assertHasGui(results.toString());
            if (getEditor() != null) {
                results.setTitle(Messages.MapNodeImpl_MapValidationResults);
                ((RuntimeEditor)getEditor()).showResultsViewAsync(results);
            }
        }
    }

    public void uiSelect(IBaseTree tree) {
        ((RuntimeEditor)getEditor()).showMapElemNode(tree, this);
    }

    public boolean afterSearch(boolean found) {
        if (!isShownInSearch()) {
            // It was not shown in search, presumably activated by hand, 
            // leave it alone
            return false;
        }
        // See if we should remove it at this point
        if (!found && !isUsedOrAnyDescendentUsed()) {
            // Attributes and headers stay visible even when unused after a search.
            if (RuntimeElemHelper.isAttributeOrHeader(this)) {
                // Never collapse these
                return false;
            }
            TreeActionComposite cAction = new TreeActionComposite("", getEditor());
            // Option 128 is set on the delete action before removing a node that was added only
            // for the search and is unused.
            cAction.addOption(128);
            uiDelete(cAction);
            // Get rid of the search node, it is no longer part of the tree
            return true;
        } else {
            // Clean up the search node 
            setShownInSearch(false);
            return false;
        }
    }

    @Override
    public void beforeDelete(TreeActionCommon action) {
        ((MapNodeImpl)_mapNode).resetStructValidation(isInput() ? 1
                : 2);
        super.beforeDelete(action);
    }

    /*
     * Certain expressions are allowed only on the "input" side of the map.
     */
    protected boolean isExprAllowedForOutput(final ExprNode expr) {
        // No expression is allowed; among real ones only iteration and iteration-index functions
        // are accepted.
        if (expr == null) {
            return true;
        }

        // If it is just an iter, allow it
        if (expr.getFunc() != null &&
            (expr.getFunc() instanceof IterNode || expr.getFunc() instanceof IterIndexNode)) {
            return true;
        }

        return false;
    }
    
    
}
