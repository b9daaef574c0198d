package com.valtano.transform.map;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PathUtils;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility,
        NamespaceHolderElem, IsInput, HasChildrenToShow {

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * The map node this element belongs to.
     */
    protected MapNode _mapNode;

    /**
     * The root of a subtree of nodes dealing with the test cases.
     */
    protected TestCaseNode _testCaseRoot;

    protected RepRuntime _repRuntime;

    /**
     * If this is not null, then this node is partially or completely inherited
     * from the named map element
     */
    protected String _inheritsFromUserName;

    /**
     * Non-zero if this is being used.
     */
    protected int _usedCount;

    protected ElemNode _elemNode;

    /**
     * Cached identifying path relative to the map's path prefix.
     */
    private String _identifyingPath;

    private int _version;

    public static interface GuiHandler {
        /**
         * This is called when we find that another map element is "compatible"
         * with the current one from an inheritance point of view. The GUI is
         * expected to ask the user if they would like to make the current map
         * inherit from the other.
         * 
         * @param mapElem
         *            the current element
         * @param otherMapElem
         *            the other one being offered up
         * @param structFiles
         *            the struct files involved
         * @param cAction
         *            the TreeActionComposite that is used to contain the action
         *            of inheriting
         */
        public boolean offerMapInheritance(MapElemNode mapElem,
                MapElemNode otherMapElem, Set<IFile> structFiles,
                TreeActionComposite cAction);

        /**
         * This is called when inheritance actually takes place and it should be
         * possible to extract component maps. The GUI is expected to ask the
         * user if they would like to do the extraction.
         * 
         * @param mapElem
         *            the current element
         * @param otherMapElem
         *            the other one being offered up
         */
        public void offerMapExtraction(MapElemNode mapElem,
                MapElemNode otherMapElem);
    }

    /**
     * Finds maps that reference the given structs
     * 
     * @throws CoreException
     */
    protected void findMapsForStructs(Set<IFile> structs, Set<IFile> maps)
            throws CoreException {

        for (Iterator<IFile> it = structs.iterator(); it.hasNext();) {
            IFile structFile = it.next();
            List<IFile> files = getEditor().getDependencyManager()
                    .findReferencingFiles(structFile);
            for (Iterator<IFile> itFiles = files.iterator(); itFiles.hasNext();) {
                IFile referencingFile = itFiles.next();
                BaseTypeNode type = getRuntime().getResourceType(
                        referencingFile);
                // Only referencing files whose resource type number is 190 are collected; other
                // kinds of referencing file are ignored.
                if (type.getTypeNumber() == 190) {
                    maps.add(referencingFile);
                }
            }
        }
    }

    public Set<IFile> getPossibleInheritedMaps(MapElemNode otherMapElem)
            throws CoreException {
        // Linked sets keep discovery order and drop maps found through both an input and an output
        // struct, so each candidate is checked once.
        Set<IFile> possibleMaps = new LinkedHashSet<IFile>();
        Set<IFile> outputMaps = new LinkedHashSet<IFile>();
        Set<IFile> inputStructs = new LinkedHashSet<IFile>();
        Set<IFile> outputStructs = new LinkedHashSet<IFile>();

        getPossibleInheritedStructs(inputStructs);
        otherMapElem.getPossibleInheritedStructs(outputStructs);
        // Both struct sets feed the same candidate set; the stricter input/output match below does
        // the real filtering.
        findMapsForStructs(inputStructs, possibleMaps);
        findMapsForStructs(outputStructs, possibleMaps);

        /** Find maps whose input / output structs match those structs */
        Iterator it = possibleMaps.iterator();
        while (it.hasNext()) {
            IFile possibleMapFile = (IFile) it.next();
            MapNode mapNode = (MapNode) getRuntime().findMainNode(
                    possibleMapFile);

            IFile mapInputFile = null;
            if (mapNode.getInputStruct() != null) {
                mapInputFile = mapNode.getInputStruct().getResource();
            }

            IFile mapOutputFile = null;
            if (mapNode.getOutputStruct() != null) {
                mapOutputFile = mapNode.getOutputStruct().getResource();
            }

            // A candidate survives only when its input struct is one of ours and its output struct
            // is one of the other element's; a map lacking either struct has a null file, which
            // matches only if null was collected.
            if (inputStructs.contains(mapInputFile)
                    && outputStructs.contains(mapOutputFile)) {
                outputMaps.add(mapNode.getResource());
            }
        }

        /** Remove ourself */
        if (outputMaps.contains(getMapNode().getResource())) {
            // The current map always references its own structs, so it would otherwise be offered
            // as inheriting from itself.
            outputMaps.remove(getMapNode().getResource());
        }
        return outputMaps;
    }

    public void uiRevertToParent(IBaseTree tree, boolean doChildren) {
        TreeActionComposite cAction = new TreeActionComposite(
                Messages.MapElemNode_RevertToParent, getEditor());
        createRevertAction(tree, cAction, doChildren);
        cAction.doAction();
    }

    public void createRevertAction(IBaseTree tree,
            TreeActionComposite cAction, boolean doChildren) {
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_RevertToParent, 1029,
                tree, getEditor());
        ExprNode[] currentExprs = getExprs();
        if (currentExprs != null) {
            // The expression array is cloned so the action's old value is not altered by later
            // edits to this node's expressions.
            currentExprs = (ExprNode[]) currentExprs.clone();
        }
        action.setOldValue(currentExprs);
        action.setTargetNode(this);
        cAction.add(action);

        // Each descendant adds its own revert action to the same composite, so the whole subtree
        // reverts as one undoable step.
        if (doChildren) {
            int len = getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
                child.createRevertAction(tree, cAction, doChildren);
            }
        }
    }

    public boolean allowsRecursiveExpand() {
        // Recursive expansion is offered only when inheritance is recursive or children are taken
        // from another element.
        if (!isRecursiveInheritance() && (_useChildrenOf == null)) {
            return false;
        }
        return true;
    }

    public void uiExpandRecursive(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_ExpandRecursive,
                1033, tree, getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    public void uiRemoveRecursiveChildren(IBaseTree tree) {

        TreeActionComposite cAction = new TreeActionComposite(
                Messages.MapElemNode_RemoveRecursiveChildren, getEditor());
        // The children are copied before deletion since deleting them alters the child list being
        // read.
        List nodesToDelete = new ArrayList();
        nodesToDelete.addAll(childrenList());
        createAndRunDelete(tree,
                Messages.MapElemNode_RemoveRecursiveChildren, nodesToDelete,
                cAction);

        // This action is added after the deletes, so it runs once the recursive children are gone.
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_RemoveRecursiveChildren,
                1034, tree, getEditor());
        action.setTargetNode(this);
        cAction.add(action);

        cAction.doAction();
    }

    public boolean isUnrollOrSplitPossible() {
        if (!isInput()
                && ((getOccurMaxTimes() > 1) || (getOccurMaxTimes() == -1))) {
            return true;
        }
        return false;
    }

    public void uiUnrollLoop(IBaseTree tree) {
        _log.debug("uiUnrollLoop");
        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);
        try {
            // Condition validation is allowed around the paste, and the finally block always ends
            // it even if the paste throws.
            startCondValidateAllow();
            parent.doPaste(tree, this, 26, position, null);
        } finally {
            endCondValidateAllow();
        }
    }

    public void uiSplitLoop(IBaseTree tree) {
        _log.debug("uiSplitLoop");
        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);
        try {
            startCondValidateAllow();
            parent.doPaste(tree, this, 42, position, null);
        } finally {
            endCondValidateAllow();
        }
    }

    public void uiDeleteInvalidMapElems() {

        TreeActionComposite cAction = new TreeActionComposite(
                Messages.MapElemNode_DeleteInvalid, getEditor());
        doDeleteInvalidMapElems(cAction);
        // The composite runs only if some deletion was recorded, so nothing is done when every
        // element is valid.
        if (cAction.getEdits().size() > 0) {
            cAction.doAction();
        }
    }

    /**
     * Recurse though all the mapelems removing invalid ones
     */
    protected void doDeleteInvalidMapElems(TreeActionComposite cAction) {

        // This node is queued for deletion first, yet its children are still visited and may add
        // their own deletes to the same composite.
        if (!isStructElemExists()) {
            uiDelete(cAction);
        }

        // Work with a copy since we are removing nodes from the tree
        List localList = new ArrayList();
        // Children are copied first because deletions made while recursing would otherwise shift
        // the indices being walked.
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
            localList.add(child);
        }

        int len1 = localList.size();
        for (int i = 0; i < len1; i++) {
            MapElemNode child = (MapElemNode) localList.get(i);
            child.doDeleteInvalidMapElems(cAction);
        }
    }

    public void uiMoveExprRefs(MapElemNode targetNode) {

        if (targetNode != null) {
            // A position of -1 and transfer action 128 are passed through as given; nothing
            // happens when no target is supplied.
            targetNode.uiPaste(this, -1, 128,
                    null);
        }
    }

    @Override
    protected Iterator doPasteGetChildren(int transferAction) {
        // Unroll (0x10) or split (0x20) work on all children
        if ((transferAction & 0x30) != 0) {
            return allChildren();
        } else {
            return super.doPasteGetChildren(transferAction);
        }
    }

    protected void setupTopLevelPasteAction(TreeAction action,
            int transferAction) {
        // Unroll is tested before split, so if both bits are set only the unroll label and action
        // are applied.
        if ((transferAction & 0x10) != 0) {
            // The enclosing action is assumed to be a composite; its label is replaced so the undo
            // entry names the loop operation.
            TreeActionComposite cAction = (TreeActionComposite) action
                    .getEnclosingAction();
            cAction.setLabel(Messages.MapElemNode_UnrollLoop);

            action.setAction(1035);
        } else if ((transferAction & 0x20) != 0) {
            TreeActionComposite cAction = (TreeActionComposite) action
                    .getEnclosingAction();
            cAction.setLabel(Messages.MapElemNode_SplitLoops);

            action.setAction(1036);
        }
    }

    public void uiUnrollLoopQual(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_UnrollLoopWithQual,
                1037, tree, getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    /**
     * Expressions can only be removed from output map elements
     */
    @Override
    public boolean isRemoveExprAllowed() {
        return !isInput();
    }

    /**
     * We already know about removing exprs based on if an input map elem. We
     * suppress removing the default expression as well from an output map elem
     */
    @Override
    protected void doRemoveExpr(TreeActionComposite cAction, int exprIndex) {

        if (getExpr(exprIndex) == null) {
            return;
        }

        // Default's are not removable
        if ((exprIndex == 6) && isDefaultValue()) {
            return;
        }

        super.doRemoveExpr(cAction, exprIndex);
    }

    /**
     * This sets whether this map element setting is inherited or not. While
     * doing this, we manage the used count.
     */
    @Override
    public void setExprModifiedFromInherited(int exprIndex, boolean argModified) {
        // The used count changes only on an actual change of state, so repeated calls with the
        // same value keep it balanced.
        if (isExprModifiedFromInherited(exprIndex) != argModified) {
            setUsed(argModified);
        }
        super.setExprModifiedFromInherited(exprIndex, argModified);
    }

    /**
     * Create the test case root and place in the tree
     */
    public void setupTreeRootForAdd(IBaseTree tree) {
        tree.setRootNode(getOrCreateTestCaseRoot());
    }

    public TestCaseNode createTestCase(String name, String description,
            TreeActionComposite cAction) {

        // This ensures the test case root exists before a child test case is created under it.
        getOrCreateTestCaseRoot();

        TreeAction action = getRuntime().getType(262)
                .createChildNode(null, _testCaseRoot, name,
                        0);

        // With no composite the action is created but not collected for undo here.
        if (cAction != null) {
            cAction.add(action);
        }

        TestCaseNode testCase = (TestCaseNode) action.getNewNode();

        // A deleted new node means creation failed, and null is returned to the caller.
        if (testCase.isDeleted()) {
            // We failed no need to set parameters or do anything else
            return null;
        }

        // If the name is not assigned, then assign it
        if (name == null && testCase.getName() == null) {
            // The default name is 1-based, so the first test case under the root gets the suffix
            // 1.
            name = Messages.MapElemNode_Test
                    + (testCase.getParentBaseNode().getIndex(testCase) + 1);
        }

        if (name != null) {
            testCase.setName(name);
        }

        if (description != null) {
            testCase.setDescription(description);
        }

        testCase.modified(0);

        return testCase;
    }

    public TestCaseNode getOrCreateTestCaseRoot() {
        if (_testCaseRoot == null) {
            // The root is created lazily and tied to this element as the element it executes.
            _testCaseRoot = (TestCaseNode) findType(263)
                    .createNode();
            _testCaseRoot.setExecuteElem(this);
        }

        return _testCaseRoot;
    }

    public TestCaseNode getTestCaseRoot() {
        return _testCaseRoot;
    }

    /**
     * Not implemented for map elements.
     */
    public MapElemStreamingState getStreamingState() {
        Util.implementmeDie();
        return null;
    }

    public void setStreamingState(MapElemStreamingState streamingState) {
    }

    public void setCodegenSequence(int arg) {
    }

    public int getCodegenSequence() {
        Util.implementmeDie();
        return -1;
    }

    @Override
    public void postCloneFixup(BaseNode mapNode, int level) {
        // The map node is set before the superclass fixup runs, so that fixup already sees the new
        // map.
        _mapNode = (MapNode) mapNode;
        super.postCloneFixup(mapNode, level);
    }

    @Override
    public Object cloneNode(int reason) {
        Object result = super.cloneNode(reason);
        ((MapElemNode) result).setIconType(-1);
        allocateUsedState();
        return result;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // Version 8 must match the highest version handled on import, where the newer properties
        // are gated by version.
        int version = 8;
        context.exportVersion(200, version);
        context.exportPropBoolean(isInput(), "input");

        context.exportObject(_mapNode, "mapNode");

        context.exportObject(_testCaseRoot, "testCaseRoot");
        context.exportPropBoolean(isUnrolled(), "unrolled");
        context.exportPropBoolean(isSplit(), "split");
        context.exportPropBoolean(isRecursiveExpanded(), "recursiveExpanded");
        context.exportPropBoolean(isDifferentFromInherited(),
                "differentFromInherited");

        context.exportPropBoolean(isDefaultValue(), "defaultValue");
        context.exportPropBoolean(isRowElem(), "rowElem");
        context.exportPropBoolean(isStructElemExists(), "structElemExists");
        // "new" is always written as false.
        context.exportPropBoolean(false, "new");
        context.exportPropInt(getValueSetIndex(), "valueSetIndex");

        context.exportObject(_repRuntime, "repRuntime");

        context.exportPropBoolean(isRecursiveInheritance(),
                "recursiveInheritance");

        context.exportPropInt(_usedCount, "usedCount");

        // Only export the children if any descendent is used
        setChildrenExported(isAnyDescendentUsed());

        super.doExport(context);
    }

    // Import
    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException {

        // The version is kept in a field because object import, which runs later, also depends on
        // it.
        _version = context.importVersion(200, 8);

        // Input must be set before the superclass reads its properties.
        setInput(context.importPropBoolean("input"));

        super.doImportProperties(context);

        // When no inherits-from node resolves, the user name is taken from the referenced file
        // name without its extension.
        if (hasInheritsFrom()) {
            _inheritsFromUserName = getInheritsFrom().getUserName();
        } else {
            // Otherwise fall back to the inherits-from reference as a file
            IFile file = context.importPropByRefAsFile("inheritsFrom");
            if (file != null) {
                _inheritsFromUserName = BaseTypeNode
                        .removeExtensionStatic(PathUtils
                                .getLastComponent(file.getFullPath().toString()));
            }
        }

        if (_version >= 3) {
            setSplit(context.importPropBoolean("split"));
            setUnrolled(context.importPropBoolean("unrolled"));
            setRecursiveExpanded(context.importPropBoolean("recursiveExpanded"));
            setDifferentFromInherited(context
                    .importPropBoolean("differentFromInherited"));
        } else {

            // Before version 3 a namespace index was emitted which is no
            // longer used, so it should not be propagated.
            _namespaceIndex = -1;
        }

        if (_version >= 6) {
            setDefaultValue(context.importPropBoolean("defaultValue"));
            setRowElem(context.importPropBoolean("rowElem"));
            setStructElemExists(context.importPropBoolean("structElemExists"));
            setValueSetIndex(context.importPropInt("valueSetIndex"));
        }

        if (_version >= 7) {
            setRecursiveInheritance(context
                    .importPropBoolean("recursiveInheritance"));
        }

        // Files before version 5 count as used; versions 5 to 7 count as used only if the old
        // "shown" value has bit 1 or bit 4 set, since 5 masks both.
        if (_version >= 8) {
            _usedCount = context.importPropInt("usedCount");
        } else {
            // Older files have no usedCount property
            if (_version < 5) {
                setUsed(true);
            } else {
                int shown = context.importPropInt("shown");
                if ((shown & 5) != 0) {
                    setUsed(true);
                }
            }
        }
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {

        // Each object is read only from versions that wrote it, and is otherwise left unchanged.
        if (_version >= 2) {
            _mapNode = (MapNode) context.importObject("mapNode");
        }

        if (_version >= 4) {
            _testCaseRoot = (TestCaseNode) context.importObject("testCaseRoot");
        }

        if (_version >= 6) {
            _repRuntime = (RepRuntime) context.importObject("repRuntime");
        }

        super.doImportObjects(context);
    }

    public int compareTo(Object other) {
        // A null argument sorts after this element; otherwise ordering is by the reference prefix
        // plus path.
        if (other == null) {
            return -1;
        }

        // We sort by the string representation
        return toString().compareTo(((BaseNode) other).toString());
    }

    /**
     * Return the identifying path for this node. For map elements the path is
     * taken relative to the map's input or output path prefix and cached.
     */
    @Override
    public String getIdentifyingPath() {
        MapNode mapNode = getMapNode();
        BaseNode prefix = null;
        if (mapNode != null) {
            prefix = mapNode.getPathPrefix(isInput());
        }
        // Without a map or a path prefix, the superclass path is used and nothing is cached.
        if (prefix == null) {
            return super.getIdentifyingPath();
        }
        // The cached path is never cleared here, so it stays as first computed even if the tree
        // moves.
        if (_identifyingPath != null) {
            return _identifyingPath;
        }

        _identifyingPath = getPathToAncestor(prefix);
        return _identifyingPath;
    }

    /**
     * Return the prefix for a ref to this element
     */
    public String getRefPrefix() {
        if (isInput()) {
            return ExprParser.INREF;
        }
        return ExprParser.OUTREF;
    }

    @Override
    public String toString() {
        // The reference prefix followed by the identifying path
        return getRefPrefix() + getIdentifyingPath();
    }

    public String listDisplayString() {
        if (getMapNode() == null) {
            return "<Unknown map (bug)> " + getIdentifyingPath();
        }
        return getMapNode().getIdentifyingPath() + " " + getIdentifyingPath();
    }

    @Override
    public String treeDisplayString() {
        ElemNode elemNode = _elemNode;
        if (elemNode != null) {

            // We don't display ANY for the empty name
            if (getName() == null) {
                return "";
            }

            String iterText = null;
            if (isUnrolled()) {
                iterText = Messages.MapElemNode_Unrolled;
            }

            // The root would render the iterText the same as the name of the
            // element
            if (!isRoot() && (iterText == null)) {
                iterText = elemNode.getIterText();
            }

            // If the element is split but no iteration text was set, the string "null" is
            // prepended to the split marker.
            if (isSplit()) {
                iterText += Messages.MapElemNode_Split;
            }

            // The displayed name is qualified using the element's name, with 2 and 0 passed as
            // given.
            String name = getQualifiedName(2,
                    getName(), 0);

            String desc = elemNode.getDescription();

            // Attempt to be pretty
            if (iterText == null) {
                if (desc != null) {
                    return name + "  " + desc;
                }

                return name;
            }

            if (desc != null) {
                return name + iterText + "  " + desc;
            }

            return name + iterText;
        }

        return super.treeDisplayString();
    }

    public String borderDisplayString() {
        if (_elemNode != null) {
            return ".../" + _elemNode.getName();
        } else {
            return ".../" + getName();
        }
    }
}
