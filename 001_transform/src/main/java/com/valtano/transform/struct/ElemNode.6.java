package com.valtano.transform.struct;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.IDeltaListener;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ElemNode extends RuntimeElemNodeImpl implements
                NamespaceHolderElem, MergeNode
{
    private static final Log       _log = LoggerSupport.makeLogger();

    protected StructNode           _structNode;

    private int                    _elemflags;             // Element flags

    // -1 when this element must be revalidated against its inherited struct
    protected int                  _inheritsFromIncarnation;

    // The creation timestamp of the inherited struct when this element was
    // last validated
    protected long                 _inheritsFromTimestamp;

    /**
     * The element this element inherits from, if any.
     */
    protected ElemNode             _inheritedElem;

    private static final ThreadLocal<ThreadContext> _threadContext;

    /**
     * One context per validation group per thread, created by startValidateGroup and dropped by
     * endValidateGroup.
     */
    private static class ValidationContext
    {
        /** The status issued at the end of validation. */
        public ExecutionStatusInternal _es;

        /**
         * Keeps track of all the elements that are validated, if the validation
         * is for an entire group.
         */
        public Set                   _validatedElems = new HashSet();

        /**
         * Keeps track of all the importer elems that should be hooked up after
         * URT creation occurs.
         */
        public Map<ElemNode, StructNode> _importerElemsToHookUp;

        /** The thread is in the process of validating. */
        public boolean             _inConditionalValidate;

        ValidationContext()
        {
        }
    }

    @Override
    public int getReadOnlyChildCount()
    {
        if (canUseReadOnly())
        {
            if (_inheritedElem != null)
                return _inheritedElem.getReadOnlyChildCount();

            // With no inherited element, the count comes from the root element of the inherited
            // struct.
            return getInheritsFrom().getRootElem().getReadOnlyChildCount();
        }
        // The miss counter only counts elements that inherit from a file.
        if (_inheritsFromFile != null)
            TransformCounters.getCurrent_2()._elemReadOnlyMiss++;

        // The finally keeps start/endCondValidateAllow paired even if getChildCount throws.
        try
        {
            startCondValidateAllow();
            return getChildCount();
        }
        finally
        {
            endCondValidateAllow();
        }
    }

    @Override
    public BaseNode getReadOnlyChildAt(int i)
    {
        // Bit 0x200 of _elemflags sends the lookup to the inherited side even when
        // canUseReadOnly() is false; only with both off are this element's own children used.
        if ((_elemflags & 0x200) == 0
                        && !canUseReadOnly())
        {

            if (_inheritsFromFile != null)
                TransformCounters.getCurrent_2()._elemReadOnlyMiss++;

            ElemNode child = (ElemNode)getChildAt(i);
            // If the child inherits something and is not ready for read only
            // use, validate it first
            if (child != null && child.hasInheritsFrom()
                            && (child.isNeedInheritInit() || !child.canUseReadOnly()))
            {
                int options = 36;
                child.conditionalValidate(null, options);
            }
            return child;
        }

        if (_inheritedElem != null)
            return _inheritedElem.getReadOnlyChildAt(i);

        return getInheritsFrom().getRootElem().getReadOnlyChildAt(i);
    }

    @Override
    public int getAllChildCount()
    {
        // Every call runs conditionalValidate before counting.
        int validateOptions = 33;
        conditionalValidate(null, validateOptions);

        return super.getAllChildCount();
    }

    /**
     * This is called when the array is expanded in the UI.
     */
    public void uiExpandSubclass(IBaseTree tree, int options)
    {
        if (getStructNode() == null) return;

        // Validation here only happens when the struct does not show only visible elements.
        if (!getStructNode().isShowOnlyVisibleElems())
        {
            // Need to expand to show errors
            ExecutionStatusInternal results = new ExecutionStatusImpl(
                            getRuntime());

            int validateOptions = 5;
            conditionalValidate(results, validateOptions);

            // Results appear only when bit 1 of the options is set and at least one problem was
            // found.
            if ((options & 1) != 0
                            && results.getOverallSeverity() > 0)
            {
                results.setTitle(Messages.ElemNode_ErrorExpanding);
                ((RuntimeEditor)getEditor())
                                .showResultsViewAsync(results);
            }
        }
    }

    /**
     * Hook this element up to its struct node.
     */
    protected void createdRecreatedCommon()
    {
        // An element that already has a struct only re-registers itself as root; otherwise it
        // takes its parent's struct, or the editor's current main node when it is a root.
        if (_structNode != null)
        {
            if (isRoot()) _structNode.setRootElem(this);
            return;
        }

        ElemNode parentElem = (ElemNode) getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            // With no editor or no current main node, _structNode stays null.
            if (getEditor() != null
                            && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode) getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    /**
     * Unlike createdRecreatedCommon, this always replaces _structNode, so a pasted element takes
     * the struct of the place it lands.
     */
    protected void createdPastedCommon()
    {
        ElemNode parentElem = (ElemNode) getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            if (getEditor() != null
                            && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode) getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    @Override
    public void created(TreeActionCommon cAction)
    {
        super.created(cAction);
        createdRecreatedCommon();

        ElemNode parentElem = (ElemNode) getParentBaseNode();
        // A new child can turn its parent into a group element.
        if (parentElem != null) updateParentGroupAndDataType(parentElem, this);
    }
    
    /**
     * Check for implied group/data types of this element based on a child.
     */
    public void updateParentGroupAndDataType(BaseNode childNode)
    {
        // Loop through all children looking for a node to check groupType
        boolean doit = true;

        // When the given node is not an ElemNode, the first non-null child stands in for it; with
        // no children nothing changes.
        if (!(childNode instanceof ElemNode))
        {
            int childCount = getChildren().length;
            if (childCount > 0)
            {
                for (Object child : getChildren())
                {
                    childNode = (BaseNode) child;
                    if (childNode != null)
                    {
                        break;
                    }
                }
            }
            else
            {
                doit = false;
            }
        }

        if (!doit) return;

        updateParentGroupAndDataType(this, (ElemNode) childNode);
    }
    
    /**
     * A parent with group type 0 becomes group type 1 with data type 0 when the child is a group,
     * or has element type 0 and group type 0; a child named "Attributes" never triggers this. For
     * example, a child with element type 0 and group type 0 converts the parent, while a child
     * with element type 5 and group type 0 does not.
     */
    public static void updateParentGroupAndDataType(ElemNode parentElem, ElemNode child)
    {
        // Check for implied grouping and data types
        if (parentElem.getGroupType() == 0
                        && (child.getName() == null || !child.getName()
                                        .equals("Attributes")))
        {
            if (child.getElemType() == 0 && child.getGroupType() == 0
                            || child.getGroupType() != 0)
            {
                // Change the parent over to a group element
                parentElem.setGroupType(1);
                parentElem.setDataType(0);
            }
        }
    }

    @Override
    public void recreated()
    {
        super.recreated();
        createdRecreatedCommon();
    }

    public void pasted()
    {
        createdPastedCommon();
    }

    @Override
    public void beforeDelete(TreeActionCommon action)
    {
        // A root element clears itself from its struct before deletion goes on.
        if (isRoot()) getStructNode().setRootElem(null);
        setDifferentFromInherited(true, 0, true);
        super.beforeDelete(action);
    }

    @Override
    public void beforeSave()
    {
        super.beforeSave();
    }

    /**
     * Show properties read only. 
     */
    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl,
                    TreeActionComposite cAction)
    {
	// Properties are always shown read-only; the listener and composite action are not used.
	getEditor().showPropertySheetReadOnly(this);
    }
    
    public BaseNode getStartMoveCopyNode(BaseNode parent)
    {
        // For a MapElemNode parent, use the element node it
        // maps to this element's name.
        if (parent instanceof MapElemNode)
        {
            MapElemNode mapElemNode = (MapElemNode) parent;
            BaseNode replaceNode = mapElemNode.getElemNodeToUse(getName());
            if (replaceNode == null)
            {
                Util.impossible("Replace node not found for: "
                                + " " + parent + " on: " + this);
            }
            return replaceNode;
        }
        return this;
    }

    public int getPreferredTransferAction(IBaseTree tree, int transferAction,
                    BaseNode targetNode)
    {
        // When bit 1 is set outside tree type 2, the whole mask is replaced by 2; otherwise it is
        // returned unchanged.
        if ((transferAction & 1) != 0
                        && tree.getType() != 2)
        {
            return 2;
        }
        return transferAction;
    }

    @Override
    public BaseTypeNode getElemRefType()
    {
        return findType(232);
    }

    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
                    int transferAction) throws PasteException
    {
        // Pasting into a map element tree is always refused.
        if (MapElemNode.isMapElemTree(tree))
        {
            throw new PasteException(Messages.ElemNode_8);
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    @Override
    protected void beforeProcessCopyFrom()
    {
        // This must stay paired with afterProcessCopyFrom.
        startCondValidateAllow();
    }

    @Override
    protected void afterProcessCopyFrom()
    {
        endCondValidateAllow();
    }

    @Override
    protected void doPasteSubclass(final IBaseTree tree,
                    final BaseNodeImpl sourceNode, final int transferAction,
                    final int position, final String newName,
                    final TreeActionComposite outerCAction) throws PasteException
    {
        // The checks run in order: a FuncNode dropped into tree type 6 goes to the function type,
        // an ExprNode goes to the superclass, then struct and element sources are handled.
        if (sourceNode instanceof FuncNode && tree.getType() == 6)
        {
            FuncTypeNode typeNode = (FuncTypeNode) findType(210);
            typeNode.doPasteFuncOnEnclosing(this, tree, 
                            (FuncNode)sourceNode, outerCAction, tree.getNumber());

            return;
        }
       
        if (sourceNode instanceof ExprNode)
        {
            super.doPasteSubclass(tree, sourceNode, transferAction, position,
                            newName, outerCAction);
            return;
        }

        if (sourceNode instanceof StructNode)
        {
            String label = "";
            // The label is built only when GUI updates are on; otherwise it stays empty.
            if (!getRuntime().isSuppressGuiUpdate())
            {
                label = Messages.ElemNode_DropPasteStruct
                                + sourceNode + Messages.ElemNode_to
                                + ((tree != null) ? tree.getName() : "<none>");
            }

            TreeAction action = new TransformTreeAction(label,
                            1032,
                            tree, getEditor());

            // The action joins the outer composite before it runs, so undoing the composite also
            // undoes the inheritance.
            if (outerCAction != null)
            {
                outerCAction.add(action);
            }

            action.setSourceNode(sourceNode);
            action.setTargetNode(this);
            // The struct source is always treated with transfer action 2, whatever the caller
            // passed.
            action.setTransferAction(2);
            action.doAction();
        }
        else if (sourceNode instanceof ElemNode)
        {
            ElemNode sourceElem = (ElemNode) sourceNode;
            // An element of type 5 dropped with bit 0x100 set, onto an element with no expression
            // 6, becomes a reference instead of a copy.
            if (sourceElem.getElemType() == 5
                            && (transferAction & 0x100) != 0
                            && getExpr(6) == null)
            {
                // Paste as an element reference
                pasteAsElemRef(sourceElem, tree,
                                6, -1,
                                transferAction, null, outerCAction);

                return;
            }

            // The parent and listener are captured before the paste because a move can delete the
            // source node, after which they are needed to report its removal.
            final BaseNode dropParent = sourceNode.getParentBaseNode();
            final IDeltaListener listener = sourceNode.getListener();
            try
            {
                getRuntime().showWaitCursorWhile(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ElemNode.super.doPasteSubclass(tree, sourceNode, transferAction, position, 
                                                        newName, outerCAction);
                                    }
                                }, 2);

            }
            finally
            {
                // This runs even when the paste throws, so the refresh and the removal notice are
                // never skipped.
                fireRefresh();
                // Tell the listener captured before the paste if the source
                // node was deleted
                if (sourceNode.isDeleted())
                {
                    listener.remove(dropParent, sourceNode);
                }
                if (!getRuntime().isSuppressGuiUpdate()
                                && getEditor() != null)
                {
                    BaseMainNode editorMainNode = ((RuntimeEditor)(getEditor()))
                                    .getCurrentMainNode();
                    if (editorMainNode == getMainNode())
                    {
                        ((RuntimeEditor)getEditor()).refreshCurrentMainNode();
                    }
                }
            }
        }
        else
        {
            throw new PasteException(Messages.ElemNode_NodeColon
                            + sourceNode
                            + Messages.ElemNode_cannotBePastedHere);
        }
    }

    @Override
    public void doAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
            case 5:
                // The parent's previous ignoreInheritedAdditions value is stored in the action so
                // undoAction can put it back exactly.
                if (getElemType() == 5
                                    && getInheritedElem() != null)
                {
                    // Turn on ignoreInheritedAdditions on the parent, the
                    // undo restores the previous value
                    TransformTreeAction tAction = (TransformTreeAction) action;
                    ElemNode elemParent = (ElemNode) getParentBaseNode();
                    if (elemParent != null)
                    {
                        tAction.setParentIgnoreInheritedAdditions(elemParent
                                        .isIgnoreInheritedAdditions());
                        elemParent.setIgnoreInheritedAdditions(true);
                    }
                }

                super.doAction(action);
                break;

            case 1032:
                ExecutionStatusImpl status = setInheritsFromWithStatus((StructNode)(action
                                .getSourceNode()));

                // On failure the action is killed and the method returns before modified(), so
                // nothing is marked changed.
                if (!status.isOK())
                {
                    // Notify the user and abandon the action
                    RuntimeEditor editor = (RuntimeEditor) getEditor();
                    if (editor != null)
                    {
                        editor.showResultsDialog(Messages.ElemNode_ErrorSettingInheritance,
                                        status);
                    }

                    action.die();
                    return;
                }

                modified(0);
                break;

            default:
                super.doAction(action);
        }
    }

    @Override
    public void undoAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
            case 5:
                if (getElemType() == 5
                                && getInheritedElem() != null)
                {
                    // We turned on ignoreInheritedAdditions - put it back
                    TransformTreeAction tAction = (TransformTreeAction) action;
                    ElemNode elemParent = (ElemNode) getParentBaseNode();
                    if (elemParent != null)
                    {
                        elemParent
                                        .setIgnoreInheritedAdditions(tAction
                                                        .isParentIgnoreInheritedAdditions());
                    }
                }

                super.undoAction(action);
                break;

            case 1032:
                // Turn the inheritance off
                setInheritsFromWithStatus(null);
                setInheritedElemAtInheritsFrom(null);

                // Unhook the children from their inherited elements
                int len = getChildCount();
                for (int i = 0; i < len; i++)
                {
                    ((ElemNode)getChildAt(i)).setInheritedElem(null);
                }

                // Delete all of the child nodes
                nodeDeleteAllChildren(action);

                modified(0);
                break;

            default:
                super.undoAction(action);
        }
    }

    /**
     * Create true and false nodes under this enum.
     */
    public void emitBooleanValues()
    {
        // Appends "true" and then "false" as the last children, both of element type 5 and in this
        // element's struct.
        ElemNode valueElem = (ElemNode) getBaseTypeNode().createNode();

        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(5);
        valueElem.setName("true");
        insert(valueElem, getChildCount());

        valueElem = (ElemNode) getBaseTypeNode().createNode();
        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(5);
        valueElem.setName("false");
        insert(valueElem, getChildCount());
    }

    /**
     * Called when this element is modified.
     */
    @Override
    protected void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);
        
        if (_testLogModified && (options & 4) == 0)
        {
            System.out
                            .println("Elem.modifiedSubclass: " + Util.thisId(this));
        }

        // Bit 8 returns before the icon reset and the cell update.
        if ((options & 8) != 0)
        {
            return;
        }

        setIconType(-1);

        // Bit 2 forces validation; otherwise it runs only when modifications are not ignored and
        // bit 1 is clear.
        if ((options & 2) != 0
                        || !isModificationIgnore() && (options & 1) == 0)
        {
            conditionalValidateAfterModified(options);
        }

        // Update the cell
        treeCellModified();
    }

    /**
     * Validate this element and its children on an external request.
     */
    public void doValidate(int options, BaseExecutionStatus resultsStatus)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("doValidate: " + this
                            + " externally requested validation");
        }

        int condValOptions = 5;
        // Bit 0x10 adds 8 to the conditional options, turning 5 into 13.
        if ((options & 0x10) != 0)
        {
            condValOptions |= 8;
        }

        conditionalValidate((ExecutionStatusInternal) resultsStatus,
                        condValOptions);

        return;
    }

    /**
     * Validate this element on an external request without expanding its
     * children.
     */
    public void validateNoChildren(BaseExecutionStatus resultsStatus)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("doValidateNoChildren: " + this
                            + " externally requested validation");
        }
        int condValOptions = 4;
        conditionalValidate((ExecutionStatusInternal) resultsStatus,
                        condValOptions);
    }

    /**
     * Validate this element on an external request, without saving.
     */
    public void validateForImport()
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("doValidateForImport: " + this
                            + " externally requested validation (no save)");
        }

        int validateOptions = 23;
        conditionalValidate(null, validateOptions);

        return;
    }

    // If not set in the group options, the group is marked as being in
    // conditional validation
    public static int VAL_GROUP_PARENTS_ONLY;

    /**
     * Start a validation group for the current thread.
     */
    public static void startValidateGroup(int options)
    {
        // Each group replaces the thread's current context, so groups do not nest.
        ValidationContext valContext = new ValidationContext();
        _threadContext.get().setValContext(valContext);

        if ((options & VAL_GROUP_PARENTS_ONLY) == 0)
        {
            valContext._inConditionalValidate = true;
        }
    }

    public static void endValidateGroup()
    {
        _threadContext.get().setValContext(null);
    }

    public static boolean validateForImport(Collection<ElemNode> elemsToValidate,
                    IProgressMonitor pm)
    {
        // With options 0 the parents-only bit is never set, so this group is always marked as in
        // conditional validation.
        ElemNode.startValidateGroup(0);
        try
        {
            int size = elemsToValidate.size();
            int i = 0;
            Iterator it = elemsToValidate.iterator();
            while (it.hasNext())
            {
                // Cancelling returns false; the finally still ends the group.
                if (pm.isCanceled()) return false;

                ElemNode elemNode = (ElemNode) it.next();
                // The counter is 1-based: the third of ten elements shows as 3 and 10.
                pm
                                .subTask(NLS.bind(Messages.ElemNode_ValidatingInheritance, new String[] { Integer.toString(++i), Integer.toString(size), elemNode.toString() }));

                elemNode.validateForImport();
            }
        }
        finally
        {
            ElemNode.endValidateGroup();
        }
        return true;
    }

    /**
     * Set flags on all the ancestors such that they will be checked again for
     * validation even through they haven't been modified.
     */
    public void invalidateLastSIValidated()
    {
        // Need to touch all parents
        ElemNode parentElem = this;
        while (parentElem != null)
        {
            if (_log.isDebugEnabled()) _log.debug("invalidateLastSIValidated: "
                            + parentElem);

            // Already invalid
            if (parentElem._inheritsFromIncarnation == -1)
            {
                return;
            }

            // Ancestors always, this element only if it inherits from something
            if (parentElem != this || parentElem.isInheritsFromSomething())
            {
                parentElem.setMaybeDifferentFromInherited(true);
                // Both the incarnation and the timestamp are reset, so isLastValidationStillGood
                // fails on the next check.
                _log
                                .debug("invalidateLastSIValidated: setting MAYBEDIFF");
            }

            if (parentElem._inheritsFromFile != null)
            {
                parentElem._inheritsFromIncarnation = -1;
                parentElem._inheritsFromTimestamp = 0;

                _log.debug("invalidateLastSIValidated: INVALIDATE");

                // Invalidation does not climb past an element that inherits within this struct.
                if (parentElem.isInheritsInThisStruct())
                {
                    return;
                }
            }
            parentElem = (ElemNode) parentElem.getParentBaseNode();
        }
    }

    public void markAsSIValidated()
    {
        setInitiallyValidated(true);
        StructNode origStruct = getInheritsFrom();
        // Incarnations are recorded only when the element inherits from a struct.
        if (origStruct != null)
        {
            setLastValidatedIncarnations(origStruct);
        }
    }

    /**
     * Whether this element has been validated at least once.
     */
    protected boolean isInitiallyValidated()
    {
        // 0x80 is the initially validated flag
        if ((_elemflags & 0x80) != 0) return true;
        return false;
    }

    protected void setInitiallyValidated(boolean validated)
    {
        if (validated)
        {
            _elemflags |= 0x80;
        }
        else
        {
            _elemflags &= ~0x80;
        }
    }

    /**
     * Remember the incarnation and creation timestamp of the inherited struct.
     */
    private void setLastValidatedIncarnations(StructNode origStruct)
    {
        _inheritsFromIncarnation = origStruct.getIncarnation();
        _inheritsFromTimestamp = origStruct.getCreationTimestamp();
        if (_log.isDebugEnabled())
            _log.debug("setLastValidatedInc: " + _inheritsFromIncarnation);
    }

    /**
     * Whether the last validation still matches the inherited struct.
     */
    private boolean isLastValidationStillGood(StructNode origStruct)
    {
        if (_log.isDebugEnabled())
            _log.debug("isLastValidatedStillGood: " + this + " ts(inc): "
                            + _inheritsFromTimestamp + "("
                            + _inheritsFromIncarnation + ")" + " inherited: "
                            + origStruct + " ts(inc): "
                            + origStruct.getCreationTimestamp() + "("
                            + origStruct.getIncarnation() + ")");

        // Make sure that we were actually validated at some point
        if (!isInitiallyValidated())
        {
            _log.debug("FALSE - not initially validated");
            TransformCounters.getCurrent_2()._elemValidationGoodFailure++;
            return false;
        }

        // Both values must match: an equal incarnation with a different creation timestamp still
        // counts as stale.
        if (_inheritsFromTimestamp == origStruct.getCreationTimestamp()
                        && _inheritsFromIncarnation == origStruct
                                        .getIncarnation())
        {
            _log.debug("TRUE");
            TransformCounters.getCurrent_2()._elemValidationGoodSuccess++;
            return true;
        }

        _log.debug("FALSE: timestamp/inc mismatch");
        TransformCounters.getCurrent_2()._elemValidationGoodFailure++;
        return false;
    }

    private static class ValidatingElem
    {
        StructNode _validatingStructNode;

        boolean    _saved;

        TransformCompareTreesContext _context;

        boolean    _currentlyValidating;

        ValidatingElem(StructNode structNode)
        {
            _validatingStructNode = structNode;
            // The struct's saved state is captured once, when this record is made.
            _saved = structNode.isSaved();
            _currentlyValidating = true;
        }

        @Override
        public String toString()
        {
            return _validatingStructNode.toString() + " saved: " + _saved;
        }
    }

    @Override
    public void referencedNodeModified(IFile file)
    {
        // Only the incarnation is reset here, unlike invalidateLastSIValidated, which also zeroes
        // the timestamp; either way the next validity check fails.
        _inheritsFromIncarnation = -1;
    }

}
