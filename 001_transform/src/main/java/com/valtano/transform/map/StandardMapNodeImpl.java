package com.valtano.transform.map;

import com.valtano.base.AppEditor;
import com.valtano.base.AppEditorHelper;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StandardMapRuntimeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;

public class StandardMapNodeImpl extends MapNodeImpl implements StandardMapNode
{
    private static final Log    _log            = LoggerSupport.makeLogger();

    // Records a parent map together with its incarnation at the last
    // validation, so unchanged parents can be skipped
    protected static class ValidateMapInc
    {
        protected MapNode _map;

        // The incarnation at the time we last validated
        protected int     _inc;

        /**
         * The incarnation is captured at construction, so this must be built right after
         * validation for the comparison in skipParentMapValidation to mean unchanged since then.
         */
        protected ValidateMapInc(MapNode parentMap)
        {
            _map = parentMap;
            _inc = parentMap.getIncarnation();
        }
    }

    protected int                          _currentCodegenSequence;
    // Only used when doing validation
    protected Map<MapNode, ValidateMapInc> _lastValidateMapHash;
    protected static final boolean         REVERSE = true;

    public StandardMapNodeImpl()
    {
        this(null);
    }

    public StandardMapNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public void initNodeState()
    {
        super.initNodeState();
        _needInitFromParent = false;
        _lastValidateMapHash = null;
        _currentCodegenSequence = 0;
    }

    @Override
    protected boolean skipStructsOnImport()
    {
        // A runtime used for editing loads them, so that a map it saves keeps them
        return !((RuntimeEngineInternal)getRuntime()).isUsedForEditing();
    }

    @Override
    public void getReferencedNodes(Set set, boolean needSubreferences)
    {
        super.getReferencedNodes(set, needSubreferences);
        BaseNode refHeader = getRefHeader();
        int len = refHeader.getChildCount();

        for (int i = 0; i < len; i++) {
            MapRefNode refNode = (MapRefNode)refHeader.getChildAt(i);
            if (refNode.getParentMap() != null) {
                set.add(refNode.getParentMap());
            }
        }
    }

    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        super.referencedNodeMoved(oldFile, newFile);
        BaseNode refHeader = getRefHeader();

        // References are gathered first and deleted after the loop, because deleting during the
        // walk would shift the child indexes in use.
        List<MapRefNode> deleteList = new ArrayList<MapRefNode>();

        int len = refHeader.getChildCount();
        for (int i = 0; i < len; i++) {
            MapRefNode refNode = (MapRefNode)refHeader.getChildAt(i);
            if ((refNode.getParentMap() != null)
                    && refNode.getParentMap().getResource().equals(oldFile)) {
                // A null newFile means the parent file went away, so the reference is dropped;
                // otherwise it is pointed at the map found at the new location.
                if (newFile != null) {
                    refNode
                            .setParentMap((StandardMapNode)getRuntime()
                                    .findMainNode(newFile));
                }
                else {
                    deleteList.add(refNode);
                }
            }
        }

        len = deleteList.size();
        for (int i = 0; i < len; i++) {
            MapRefNode refNode = deleteList.get(i);
            refNode.nodeDelete();
        }

        // Not dirty
        return false;
    }

    @Override
    public void referencedNodeModified(IFile file)
    {
        super.referencedNodeModified(file);

        BaseNode refHeader = getRefHeader();

        List<MapRefNode> deleteList = new ArrayList<MapRefNode>();

        int len = refHeader.getChildCount();
        for (int i = 0; i < len; i++) {
            MapRefNode refNode = (MapRefNode)refHeader.getChildAt(i);
            if ((refNode.getParentMap() != null)
                    && refNode.getParentMap().getResource().equals(file)) {
                // Since the parent map changed we invalidate it so it gets
                // validated again
                invalidateParentMap(refNode.getParentMap());
            }
        }
    }

    @Override
    protected MapRuntime createMapRuntime(RuntimeEngineInternal runtime,
            RuntimeAdaptor adaptor)
    {
        return new StandardMapRuntimeImpl(runtime, this, adaptor);
    }

    /**
     * Override default to check for parent map changes
     */
    @Override
    protected boolean skipValidation()
    {
        // If this is false, we certainly don't want to skip
        if (!super.skipValidation()) {
            return false;
        }

        return skipParentMapValidation();
    }

    /**
     * Skipping is allowed only if every referenced parent still has the incarnation recorded at
     * the last validation; a single changed or new parent forces validation.
     */
    protected boolean skipParentMapValidation()
    {
        MapRefNode mapRef;

        // if this is null, it means that we've
        // never been validated, so do not skip it
        if (_lastValidateMapHash == null) {
            return false;
        }

        MapRefHeaderNode mapRefHeader = getRefHeader();

        // Maybe we finally have no parents, that's OK too
        if (mapRefHeader == null) {
            return true;
        }

        int len = mapRefHeader.getChildCount();
        for (int i = 0; i < len; i++) {
            mapRef = (MapRefNode)mapRefHeader.getChildAt(i);
            if ((mapRef.getParentMap() != null)
                    && !skipParentMapValidation(mapRef.getParentMap())) {
                return false;
            }
        }
        return true;
    }

    protected ValidateMapInc findLastValidatedParent(MapNode parentMap)
    {
        // if this is null, it means that we've
        // never been validated
        if (_lastValidateMapHash == null) {
            return null;
        }

        // A lookup can return an entry for a different but equal map object, since maps may be
        // loaded in several copies; such entries are removed and the lookup retried until the
        // identical object or nothing is found.
        for (;;) {
            ValidateMapInc vmi = _lastValidateMapHash.get(parentMap);

            // If we didn't find one, then none exists
            if (vmi == null) {
                return null;
            }

            // All is well, we found the right one
            if (vmi._map == parentMap) {
                return vmi;
            }

            // If we found one, but it is not the right one
            // then we have a non valid entry (which is possible
            // due to the way equality works for these types
            // so we just remove it and continue
            _lastValidateMapHash.remove(parentMap);
        }
    }

    @Override
    public void invalidateParentMap(MapNode parentMap)
    {
        ValidateMapInc vmi = findLastValidatedParent(parentMap);
        if (vmi == null) {
            // doesn't matter since nobody is pointing at it
            return;
        }

        // This removes the entry so the next skipParentMapValidation call reports this parent as
        // never validated.
        _lastValidateMapHash.remove(parentMap);
    }

    protected boolean skipParentMapValidation(MapNode parentMap)
    {
        ValidateMapInc vmi = findLastValidatedParent(parentMap);
        // If we didn't find it, it is the first time
        if (vmi == null) {
            return false;
        }

        // If it is the same incarnation, then no changes, so we can skip
        // it
        if (vmi._map.getIncarnation() == vmi._inc) {
            return true;
        }

        return false;
    }

    @Override
    protected void updateLastIncarnations(ExecutionStatusInternal results)
    {
        super.updateLastIncarnations(results);

        // Start a new grouping
        _lastValidateMapHash = new HashMap<MapNode, ValidateMapInc>();

        MapRefHeaderNode mapRefHeader = getRefHeader();
        MapRefNode mapRef;

        if (mapRefHeader == null) {
            return;
        }

        int len = mapRefHeader.getChildCount();
        for (int i = 0; i < len; i++) {
            mapRef = (MapRefNode)mapRefHeader.getChildAt(i);
            MapNode parentMap = mapRef.getParentMap();
            if (parentMap != null) {
                _lastValidateMapHash.put(parentMap, new ValidateMapInc(
                        parentMap));
            }
        }
    }

    @Override
    public MapRefHeaderNode getRefHeader()
    {
        return (MapRefHeaderNode)findChildByType(201);
    }

    @Override
    public MapRefNode findReferencingMap(String refName)
    {
        BaseNode parentHeader = getRefHeader();
        return (MapRefNode)parentHeader.findChildByName(refName);
    }

    @Override
    public MapRefNode findMapRef(MapElemNode childMapElem)
    {
        MapElemNode parentMapElem = childMapElem.getParentMapElem();
        if (parentMapElem == null) {
            return null;
        }

        BaseNode mapRefHeader = getRefHeader();
        if (mapRefHeader == null) {
            return null;
        }

        MapRefNode mapRef;
        int len = mapRefHeader.getChildCount();
        for (int i = 0; i < len; i++) {
            mapRef = (MapRefNode)mapRefHeader.getChildAt(i);
            MapNode parentMap = mapRef.getParentMap();
            if (parentMapElem.getMapNode() != parentMap) {
                continue;
            }

            // Current node must be an ancestor
            if (((mapRef.getInputMapElem() != null) && mapRef
                    .getInputMapElem().isAncestorOf(childMapElem))
                    || ((mapRef.getOutputMapElem() != null) && mapRef
                            .getOutputMapElem().isAncestorOf(childMapElem))) {
                return mapRef;
            }
        }

        return null;
    }

    @Override
    public MapRefNode addParentMap(StandardMapNode parentMap,
            MapElemNode inputMapElem, MapElemNode outputMapElem,
            TreeActionComposite outerCAction)
    {
        return addParentMap(parentMap, inputMapElem, outputMapElem, false,
                outerCAction);
    }

    protected MapRefNode addParentMap(StandardMapNode parentMap,
            MapElemNode inputMapElem, MapElemNode outputMapElem, boolean reverse,
            TreeActionComposite outerCAction)
    {
        // First paste the node under the header
        BaseTypeNode type = findType(202);

        MapRefNode mapRefNode = (MapRefNode)type.createNode();
        mapRefNode.setInputMapElem(inputMapElem);
        mapRefNode.setOutputMapElem(outputMapElem);

        // The loop check runs before setParentMap, so a reference that would create an inheritance
        // cycle is never attached; the paste fails with PasteException instead.
        if (mapRefNode.checkForInheritLoop(parentMap, this)) {
            throw new PasteException(Messages.StandardMapNodeImpl_NoInheritLoop, true);
        }

        mapRefNode.setParentMap(parentMap);

        // Compute the name
        mapRefNode.setName(parentMap.getName());

        mapRefNode.setReverseMapping(reverse);

        TreeAction action = new TransformTreeAction(
                Messages.StandardMapNodeImpl_InheritFromParentMap + parentMap,
                TransformTreeActions.DROP_MAP, null, getEditor());
        // When an outer composite is given, the action is added to it before it runs, so it is
        // grouped with the caller's steps.
        if (outerCAction != null) {
            outerCAction.add(action);
        }
        action.setSourceNode(mapRefNode);
        // An insert location of -1 appends the new reference after the existing ones under header
        // 201.
        action.setInsertLocation(-1);
        action.setTargetNode(getHeader(201));
        action.setTransferAction(2);
        action.doAction();

        return mapRefNode;

    }

    @Override
    public MapRefNode addReverseParentMap(StandardMapNode parentMap,
            TreeActionComposite outerCAction)
    {

        // We need to add the structures of the parent
        if (parentMap.getOutputStruct() != null) {
            addStructToMap(parentMap.getOutputStruct(), true);
        }

        if (parentMap.getInputStruct() != null) {
            addStructToMap(parentMap.getInputStruct(), false);
        }

        MapRefNode mapRefNode = addParentMap(parentMap, getInputMapElem(),
                getOutputMapElem(), true, outerCAction);

        return mapRefNode;
    }

    @Override
    public int getCurrentCodegenSequence()
    {
        return _currentCodegenSequence;
    }

    @Override
    public void setCurrentCodegenSequence(int seq)
    {
        _currentCodegenSequence = seq;
    }

    /**
     * Extract this map to another map
     */
    @Override
    public void extractToParent(MapNode parentMap, MapElemNode inputMapElem,
            MapElemNode outputMapElem)
    {
        ExecutionStatusInternal results = new ExecutionStatusImpl(getRuntime());

        // Input and output have unrelated elements, so we have to hash them
        final Map extractMapMap = new HashMap();

        // Collect the output side first
        TransformCompareTreesContext context = new TransformCompareTreesContext();
        context._userData = 0x100002;
        context._results = results;
        context._mapNode = this;
        context._extractMapMap = extractMapMap;
        // The output side is collected before the input side, and the same order is used in the
        // fixup passes below.
        context.compareSubTree(outputMapElem, parentMap.getOutputMapElem());
        // Collect the input side in the same map
        context = new TransformCompareTreesContext();
        context._userData = 0x100001;
        context._results = results;
        context._mapNode = this;
        context._extractMapMap = extractMapMap;
        context.compareSubTree(inputMapElem, parentMap.getInputMapElem());

        // Create the inheritance lookup
        ParentToChildInheritance pc = new ParentToChildInheritance()
        {
            @Override
            public BaseNode getInheritedChild(BaseNode parent)
            {
                return (BaseNode)extractMapMap.get(parent);
            }
        };

        // Now connect up the expressions
        FixupContext fc = new FixupContext();
        fc._parentToChildLookup = pc;
        fc._results = results;

        context = new TransformCompareTreesContext();
        context._userData = 0x200002;
        fc._userData = 0x200002;
        context._results = results;
        context._mapNode = this;
        context._fixupContext = fc;
        context.compareSubTree(outputMapElem, parentMap.getOutputMapElem());

        context = new TransformCompareTreesContext();
        context._userData = 0x200001;
        fc._userData = 0x200001;
        context._results = results;
        context._mapNode = this;
        context._fixupContext = fc;
        context.compareSubTree(inputMapElem, parentMap.getInputMapElem());

        // Now hook in the new parent map
        addParentMap((StandardMapNode)parentMap, inputMapElem, outputMapElem,
                null);
    }

    protected TransformCompareTreesContext validateParentTree(
            MapRefNode mapRefNode, MapElemNode parentRoot,
            MapElemNode childRoot, int side,
            ExecutionStatusInternal results,
            FixupContext fc)
    {
        TransformCompareTreesContext context = new TransformCompareTreesContext();
        // Side bit 0x2000 turns on the added-node check; the same int also carries the side in its
        // low bits and the validation type in its high bits.
        if ((side & 0x2000) != 0) {
            context._checkAddedNode = true;
        }

        context._mapRefNode = mapRefNode;

        // This is a strange overloading that could lead to errors, so be
        // careful
        context._userData = side;
        context._results = results;
        context._mapNode = this;
        context._mapInheritFixupContext = fc;
        context._mapStructValOptions = 256;
        context.compareSubTree(parentRoot, childRoot);
        return context;
    }

    public static class FixupContext extends
            ExprHolderNodeImpl.FixupContext
    {
        public ParentToChildInheritance _parentToChildLookup;
        public StandardMapNode          _parentMap;
        public MapNode                  _childMap;
    };

    @Override
    public void validateParent(int valOptions, MapRefNode parentMapRef,
            MapNode parentMap, MapElemNode inputMapElem,
            MapElemNode outputMapElem, ExecutionStatusInternal results)
    {
        // Validation stops early once the results already hold severity 4 or above, so errors are
        // not piled up on a tree already known to be broken.
        if ((results != null) && (results.getOverallSeverity() >= IStatus.ERROR)) {
            return;
        }

        if (parentMap == null) {
            // Clear both sides
            inputMapElem.clearParentMap();
            outputMapElem.clearParentMap();
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("validateParent" + " - parent: " + parentMap
                    + " inputMapElem: " + inputMapElem + " outputMapElem: "
                    + outputMapElem);
        }

        // Reverse map logic
        MapElemNode parentInputMapElem, parentOutputMapElem;

        if (parentMapRef.isReverseMapping()) {
            parentInputMapElem = parentMap.getOutputMapElem();
            parentOutputMapElem = parentMap.getInputMapElem();
        }
        else {
            parentInputMapElem = parentMap.getInputMapElem();
            parentOutputMapElem = parentMap.getOutputMapElem();
        }

        if ((results != null) && (parentInputMapElem == null)
                && (inputMapElem != null)) {
            // The child is refering to a non-existant node, so we must
            // mark the child node as not existing as a source element
            inputMapElem.setStructElemExistsWithChildren(false, this);
            StatusItemImpl re = results.addItem(IStatus.ERROR, 105);
            re.setSide(1);
            re.addNode(parentMap);
            re.addNode(inputMapElem);
        }

        if ((results != null) && (parentOutputMapElem == null)
                && (outputMapElem != null)) {
            // The child is refering to a non-existant node, so we must
            // mark the child node as not existing as a source element
            outputMapElem.setStructElemExistsWithChildren(false, this);
            StatusItemImpl re = results.addItem(IStatus.ERROR, 105);
            re.setSide(2);
            re.addNode(parentMap);
            re.addNode(outputMapElem);
        }

        // Check consistency, make sure each input and output
        // is in the parent as well
        if (getInputMapElem() != null) {
            MapElemNode lookMapElem = (MapElemNode)getInputMapElem()
                    .findChildByPath(inputMapElem.getIdentifyingPath());
            if (lookMapElem == null) {
                StatusItemImpl re = results.addItem(IStatus.ERROR, 114);
                re.setSide(1);
                re.addNode(parentMap);
                re.addNode(inputMapElem);
            }
        }

        if (getOutputMapElem() != null) {
            MapElemNode lookMapElem = (MapElemNode)getOutputMapElem()
                    .findChildByPath(outputMapElem.getIdentifyingPath());
            if (lookMapElem == null) {
                StatusItemImpl re = results.addItem(IStatus.ERROR, 114);
                re.setSide(2);
                re.addNode(parentMap);
                re.addNode(outputMapElem);
            }
        }

        // The same severity gate is checked again so that none of the missing-node errors found
        // above lead into tree comparison.
        if ((results != null)
                && (results.getOverallSeverity() >= IStatus.ERROR)) {
            return;
        }

        // First we validate the parent map against itself, that will insure
        // that we don't propagate problems
        parentMap.validate(valOptions,
                new ExecutionStatusImpl(getRuntime()));

        // Clear the existing parent/child rels from the previous validation
        parentMapRef.setParentChildMap(new HashMap<>());

        try {
            int reverseValidateType = 0;
            if (parentMapRef.isReverseMapping()) {
                reverseValidateType = 32768;
            }

            int validateType = 8192;
            if ((valOptions & 0x4000) != 0) {
                validateType = 65536;
            }

            ((MapNodeImpl)parentMap)._currentValidateParentOptions = 256;
            if ((_inputStruct != null) && (_inputMapElem != null)) {
                validateParentTree(parentMapRef, parentInputMapElem,
                        inputMapElem, validateType
                                | reverseValidateType | 1,
                                results, null);
            }

            if ((_outputStruct != null) && (_outputMapElem != null)) {
                validateParentTree(parentMapRef, parentOutputMapElem,
                        outputMapElem, validateType
                        | reverseValidateType | 2, results, null);
            }

            // Only do this if we're using the types, in case we're in the process
            // of moving or removing a struct (which blows the tree)
            if (validateType == 8192) {
                // Now we have to do it again, to check for inheritance
                // But we need to not do the expressions at the same time
                // as the inheritance since the results of the expressions may
                // depend on what's being inherited and the types are not set
                // up yet Example: validating a PO in BO children , and the
                // expr of a child parameter based on the value of a parent
                // parameter Also, we don't check for input/output objects
                // existing here because this is already done above
                FixupContext fc = new FixupContext();
                fc._results = results;
                fc._childMap = this;
                fc._parentMap = (StandardMapNode)parentMap;
                fc._parentToChildLookup = parentMapRef;
                // startCondValidateIgnore and endCondValidateIgnore are paired in a finally so the
                // ignore state is always ended, even when validateParentTree throws.
                try {
                    _currentValidateParentOptions = 256;
                    MapElemNode.startCondValidateIgnore();
                    if ((_inputStruct != null) && (_inputMapElem != null)) {
                        validateParentTree(parentMapRef, parentInputMapElem,
                                inputMapElem, 0x4000
                                | reverseValidateType | 1,
                                results, fc);
                    }

                    if ((_outputStruct != null) && (_outputMapElem != null)) {
                        validateParentTree(parentMapRef, parentOutputMapElem,
                                outputMapElem, 0x4000
                                | reverseValidateType | 2,
                                results, fc);
                    }
                }
                finally {
                    MapElemNode.endCondValidateIgnore();
                }
            }

            if (validateType == 65536) {
                // Do the same thing for all the children of this
                // map
                MapRefNode cld;

                BaseNode mapRefHeader = getRefHeader();
                int len = mapRefHeader.getChildCount();
                for (int i = 0; i < len; i++) {
                    cld = (MapRefNode)mapRefHeader.getChildAt(i);
                    // Skip the reference already validated above; compare
                    // references, not equality, since maps may be loaded
                    // in several copies
                    if (cld == parentMapRef) {
                        continue;
                    }

                    // Only references whose input or output element lies under the trees just
                    // validated are revalidated, and valOptions 0 is passed so the recursion never
                    // takes the 65536 branch again.
                    if (inputMapElem.isAncestorOf(cld.getInputMapElem())
                            || outputMapElem.isAncestorOf(cld.getOutputMapElem())) {
                        // Validate just the parent part of any children
                        // that use this tree
                        validateParent(0, cld, cld
                                .getParentMap(), cld.getInputMapElem(), cld
                                .getOutputMapElem(), results);
                    }
                }
            }
        }
        finally {
            _currentValidateParentOptions = 0;
            ((MapNodeImpl)parentMap)._currentValidateParentOptions = 0;
        }
    }

    @Override
    public void validateReferences(final int valOptions,
            final ExecutionStatus results)
    {
        // Flag 64 is added only when valOptions has bit 0x20 set; flag 2 is always passed.
        getRuntime().showWaitCursorWhileProgress(new Runnable()
        {
            public void run()
            {
                // The codegen sequence restarts from 0 on every reference validation.
                _currentCodegenSequence = 0;
                MapRefNode mapRef;

                MapRefHeaderNode mapRefHeader = getRefHeader();

                // Maybe we finally have no parents, that's OK too
                if (mapRefHeader == null) {
                    return;
                }

                int len = mapRefHeader.getChildCount();
                for (int i = 0; i < len; i++) {
                    mapRef = (MapRefNode)mapRefHeader.getChildAt(i);
                    // A newly loaded one may not have a parent map, since
                    // it has just been created
                    if (mapRef.getParentMap() != null) {
                        if (skipParentMapValidation(mapRef.getParentMap())) {
                            if (_log.isDebugEnabled()) {
                                _log.debug(
                                        "validateReferences: SKIPPED parent validation of: "
                                        + mapRef.getParentMap());
                            }
                        }
                        else {
                            _log
                                    .debug("validateReferences: parent validation");
                            AppEditorHelper
                                    .reportProgress(Messages.StandardMapNodeImpl_ValidatingInheritedMap
                                            + mapRef.getParentMap());
                            validateParent(valOptions, mapRef, mapRef
                                    .getParentMap(), mapRef.getInputMapElem(),
                                    mapRef.getOutputMapElem(),
                                    (ExecutionStatusImpl)results);
                        }
                    }
                }
            }
        }, Messages.StandardMapNodeImpl_ValidatingReferencesToParentMaps,
        2 | (((valOptions & 0x20) != 0) ? 64 : 0));

        // Refresh the document reference header once GUI update
        // suppression has ended
        AppEditor editor = getEditor();
        if (editor != null) {
              Runnable r = new Runnable() {
                public void run()
                {
                    final BaseNodeImpl docRefHeader = (BaseNodeImpl)getHeader(165);
                    if (docRefHeader != null) {
                        docRefHeader.fireRefresh();
                    }
                }
            };
            editor.addAfterSuppressGuiUpdateAction(r);
        }
    }

    private void validateOutputValidationMap(MapNode outMap,
            MapElemNode outMapParent, MapElemNode thisMapElem)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("validateOutputValidationMap: " + thisMapElem);
        }
        MapElemNode newNode = (MapElemNode)findType(200)
                .createNode();
        newNode.setupFromElemNode(outMap, thisMapElem, null, true, true);

        // Only the root call passes a null parent; the copied output root becomes the validation
        // map's input root, and deeper levels are inserted under their copied parent.
        if (outMapParent == null) {
            // This is the root, stick it directly in
            outMap.setInputMapElem(newNode);
        }
        else {
            newNode.nodeInsert(outMapParent, null, -1);
        }

        int len = thisMapElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            validateOutputValidationMap(outMap, newNode,
                    (MapElemNode)thisMapElem.getReadOnlyChildAt(i));
        }
    }

    @Override
    public MapNode makeOutputValidationMap()
    {
        if (_log.isDebugEnabled()) {
            _log.debug("makeOutputValidationMap: ");
        }
        StandardMapNode outMap = (StandardMapNode)findType(
                190).createNode();
        outMap.setName("OutValidateMap"); //$NON-NLS-1$
        outMap.setInputStruct(getOutputStruct());
        outMap.setInputRepRuntime(getOutputRepRuntime());
        outMap.setInputXmlRepRuntime(getOutputXmlRepRuntime());
        outMap.setInputNamespaceHolderDelegate(getOutputNamespaceHolderDelegate());
        outMap.setValueSetKeys(getValueSetKeys());
        outMap.setValueSets(getValueSets());
        // Don't copy the repository stuff for validation maps
        outMap.setReposDelegate(null);

        // Now fill in the map from the output map
        validateOutputValidationMap(outMap, null, getOutputMapElem());

        // Fixup the private input object
        outMap.processExprsToAdd(null);

        return outMap;
    }

    @Override
    public void createCodeGenTree(MapRuntime mapRuntime,
            ExecutionStatusInternal results, MapElemNode selectedNode,
            String rootExpr)
    throws DesignException
    {
        CodeGen cg = new CodeGen(this);
        cg.setMapRuntime((MapRuntimeInternal) mapRuntime);
        cg.createCodeGenTrees(selectedNode, rootExpr, results);
    }

    @Override
    public void addStructToMap(StructNode structNode, boolean input)
    {
        super.addStructToMap(structNode, input);
        // The root default iteration is created only once both structs exist, because that is the
        // only point where the second struct's arrival can be detected.
        if (getInputStruct() != null &&  getOutputStruct() != null) {
            // Need to do this here since there is not an easier way
            // to detect the second struct being added as a result of a
            // StructRootImpl add
            if (getOutputMapElem() != null) {
                // Create an iteration of the root node of the output
                getOutputMapElem().createRootDefaultIter();
            }
        }
    }
}
