package com.valtano.transform;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.doc.DocHelper;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Root of a transform file's node tree. Tracks a dependency incarnation counter, the next node id
 * and bit flags for the parsing state, and keeps document references as children of the header of
 * type 165.
 */
public abstract class TransformMainNodeImpl extends BaseNodeImpl implements
        TransformMainNode, DocRefHolder {

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Bumped each time a referenced file changes, so holders of an older value can tell that their
     * dependency data is stale.
     */
    protected int _dependencyIncarnation;

    /**
     * As nodes are added to the tree, they are assigned a sequentially
     * increasing unique id
     */
    protected int _nextId;

    /**
     * Bit flags of the current parsing state
     */
    protected int _parsingState;

    public TransformMainNodeImpl() {
        this(null);
        System.out.println("new main node");
    }

    public TransformMainNodeImpl(BaseTypeNode type) {
        super(type);
    }

    public int getDependencyIncarnation() {
        return _dependencyIncarnation;
    }

    protected void incrementDependencyIncarnation() {
        _dependencyIncarnation++;
    }

    public void referencedNodeModified(IFile file) {
        incrementDependencyIncarnation();
        super.referencedNodeModified(file);
    }

    public void setNextId(int nextId) {
        _nextId = nextId;
    }

    public int getNextId() {
        return _nextId;
    }

    /**
     * Re-initializing clears every parsing-state bit, so a later parseExprTreesAfterImport runs
     * again instead of returning early.
     */
    public void initNodeState() {
        super.initNodeState();
        _parsingState = 0;
    }

    @Override
    public BaseMainNode getMainNode() {
        return this;
    }

    public String getUserName() {
        return BaseTypeNode.removeExtensionStatic(getName());
    }

    public int getParsingState() {
        return _parsingState;
    }

    public void setParsingState(int state) {
        _parsingState = state;
    }

    /**
     * True if any bit of stateCheck is set. With a mask of several bits this means "in at least
     * one of these states", not "in all of them".
     */
    public boolean isInParsingState(int stateCheck) {
        // The bit should be on if we are in this state
        if ((_parsingState & stateCheck) != 0) {
            return true;
        }

        return false;
    }

    public void addToParsingState(int stateDelta) {
        _parsingState |= stateDelta;
        if (_log.isDebugEnabled()) {
            _log.debug("addToParsingState: " + stateDelta + " newState: "
                    + _parsingState);
        }
    }

    public void removeFromParsingState(int stateDelta) {
        // Clears only the bits in stateDelta and leaves the other flags as they were. For example,
        // state 12 with a delta of 8 becomes 4.
        _parsingState &= ~stateDelta;
        if (_log.isDebugEnabled()) {
            _log.debug("removeFromParsingState: " + stateDelta + " newState: "
                    + _parsingState);
        }
    }

    /**
     * Runs at most once until the parsing state is reset. Bit 4 marks "done" and bit 8 marks "in
     * progress". Saves are deferred and dirty-marking is suppressed for the whole run, so the
     * caller decides when to save.
     */
    public void parseExprTreesAfterImport(ExecutionStatusInternal results,
            IProgressMonitor pm, int userData) {

        // Already parsed after import
        if (isInParsingState(4)) {
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("parseExprTreesAfterImport - start: " + this);
        }
        if (pm != null) {
            pm.subTask(Messages.TransformMainNodeImpl_ParsingExprTrees);
        }
        // Mark as parsing expressions
        addToParsingState(8);

        boolean prevIgnore = startIgnoreSetDirty();
        try {
            // Don't save anything, let the caller do that
            getRuntime().startDeferredSaveMode(1);

            // Go through all the expressions to get other files in the
            // proper parsed state.
            parseExprTreesAfterImportSubclass(results, userData);
        } finally {
            // This is in finally so that, even if the subclass throws, saving resumes, bit 8 is
            // cleared, bit 4 is set and the dirty-ignore flag is restored. Because bit 4 is set on
            // failure too, a failed parse is not retried.
            getRuntime().endDeferredSaveMode(null);
            removeFromParsingState(8);
            addToParsingState(4);
            endIgnoreSetDirty(prevIgnore);
            if (_log.isDebugEnabled()) {
                _log.debug("parseExprTreesAfterImport - end " + this);
            }
        }
    }

    /**
     * Subclasses must override this. The base version reports an impossible condition.
     */
    public void parseExprTreesAfterImportSubclass(
            ExecutionStatusInternal results, int userData) {
        Util.impossible("Should be subclassed");
    }

    /**
     * Finds the specified header as a child of the root node
     * 
     * @param headerType
     *            The type of the header
     */
    public BaseNode getHeader(int headerType) {

        return findChildByType(headerType);
    }

    /**
     * Adds a new document reference to the map. Assumes there is not already a
     * reference for the given parameters.
     * 
     * @param docReposPath
     *            If not null this is the document path
     */
    public DocRefNode addDocRef(int type, RuntimeElemNode elemNode,
            String docReposPath) {

        BaseNode docHeader = getHeader(165);
        if (docHeader == null) {
            Util.impossible("Document reference header missing on: " + this
                    + " resource: " + getResource());
        }
        DocRefNode docRef = (DocRefNode) getRuntime().getType(
                NodeTypeNumbers.DOCREF).createNode();
        docRef.setDocType(type);
        docRef.setElemNode(elemNode);
        // Hook up the default document
        if (docReposPath == null && docRef.getStructNode() != null) {
            IFile doc = DocHelper.getDefaultDoc(docRef.getStructNode(), docRef);
            if (doc != null) {
                docReposPath = doc.getFullPath().toPortableString();
            }
        }
        docRef.setDocFullPath(docReposPath);
        docRef.nodeInsert(docHeader, null, -1, 0);
        return docRef;
    }

    /**
     * Returns the first ref that matches. A null exprHolderNode matches a ref with no element or a
     * root element. Otherwise the element's identifying path must match. A type of 0 matches any
     * type.
     */
    public DocRefNode getDocRef(int type, BaseNode exprHolderNode) {

        BaseNode docHeader = getHeader(165);
        if (docHeader == null) {
            Util.impossible("Document reference header missing on: " + this
                    + " resource: " + getResource());
        }

        Iterator it = docHeader.children();
        while (it.hasNext()) {
            DocRefNode docRef = (DocRefNode) it.next();
            // The type 0 means the caller doesn't care what type
            if (type != 0 && docRef.getDocType() != type) {
                continue;
            }
            if (exprHolderNode == null
                    && (docRef.getElemNode() == null || docRef.getElemNode()
                            .isRoot())) {
                return docRef;
            } else if (exprHolderNode != null && docRef.getElemNode() != null
                    && docRef.getElemNode().getIdentifyingPath().equals(
                            exprHolderNode.getIdentifyingPath())) {
                return docRef;
            }
        }
        return null;
    }

    /**
     * Returns an empty list, rather than failing, when the header is missing.
     */
    public List getDocRefs(int type) {
        List outList = new ArrayList();
        BaseNode docHeader = getHeader(165);
        if (docHeader == null) {
            return outList;
        }

        Iterator it = docHeader.children();
        while (it.hasNext()) {
            DocRefNode docRef = (DocRefNode) it.next();
            // The type 0 means the caller doesn't care what type
            if (type != 0 && docRef.getDocType() != type) {
                continue;
            }
            outList.add(docRef);
        }
        return outList;
    }

    /**
     * Unlike the lookups, this assumes the header exists. A ref that is not found is reported as
     * an impossible condition.
     */
    public void removeDocRef(DocRefNode docRef) {
        BaseNode docHeader = getHeader(165);
        Iterator it = docHeader.children();
        while (it.hasNext()) {
            DocRefNode lookMapDocRef = (DocRefNode) it.next();
            if (lookMapDocRef.equals(docRef)) {
                lookMapDocRef.nodeDelete();
                return;
            }
        }
        Util.impossible("document: " + docRef + " not found");
    }

    /**
     * Removes the doc refs whose element is gone, and those on the given side
     * (input or output) that have no full expression
     */
    public void removeNonIoDocRefs(boolean input) {
        BaseNode docHeader = getHeader(165);
        if (docHeader == null) {
            return;
        }

        // Refs are removed through the iterator, so the header's child list is not modified
        // outside the iteration.
        Iterator it = docHeader.children();
        while (it.hasNext()) {
            DocRefNode docRef = (DocRefNode) it.next();
            if (docRef.getElemNode() == null) {
                // Remove any doc refs where the element is no longer there
                it.remove();
            } else {
                // Every element held by a doc ref is an ExprHolderNode. Expression
                // index 5 is the full expression referred to above.
                ExprHolderNode exprHolder = docRef
                        .getElemNode();
                // Remove the refs on the given side if no expression is there
                if (exprHolder.isInput() == input
                        && exprHolder.getExpr(5) == null) {
                    it.remove();
                }
            }
        }
    }

    public void addDocRefs(RuntimeElemNode elemNode) {
        addDocRefs(elemNode, null);
    }

    /**
     * Document-dirty marking is suppressed while refs are added or reattached. Input refs use type
     * 1 and output refs use type 2. A null elemNode stands for the input root ref.
     */
    public void addDocRefs(RuntimeElemNode elemNode, StructNode structNode) {

        boolean prevIgnore = startIgnoreSetDirty();
        try {
            DocRefNode docRef = null;

            if (elemNode == null || elemNode.isInput()) {
                // An existing root ref, found by looking up a null holder, is moved onto this root
                // element rather than being duplicated.
                if (elemNode != null && elemNode.isRoot()) {
                    // We need to update an old root node that refered to
                    // different elemnode
                    docRef = getDocRef(1, null);
                    if (docRef != null) {
                        // Reestablish the root node
                        docRef.setElemNode(elemNode);
                    }
                }
                if (docRef == null) {
                    docRef = getDocRef(1, elemNode);
                    if (docRef == null) {
                        docRef = addDocRef(1, elemNode, null);
                    }
                }
                // If we are doing a root and don't have a struct yet, add it
                if (elemNode == null && structNode != null
                        && docRef.getStructNode() == null) {
                    docRef.setStructNode(structNode);
                }
            } else {
                // Don't add a ref if it already exists
                docRef = getDocRef(2, elemNode);
                if (docRef == null) {
                    addDocRef(2, elemNode, null);
                }
            }
        } finally {
            endIgnoreSetDirty(prevIgnore);
        }
    }

    /**
     * Subclasses should impl if they need roots
     */
    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode) {
        return false;
    }

    /**
     * Weak references are allowed by default
     */
    public boolean allowWeakReference() {
        return true;
    }

    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean needs) {
    }

    /**
     * A null element is ignored. Otherwise, the element's refs are either ensured or pruned,
     * depending on whether a root I/O expression is needed.
     */
    public void validateDocRefs(RuntimeElemNode elemNode, boolean input) {

        if (elemNode == null) {
            return;
        }

        if (isNeedsRootIoExpr(elemNode)) {
            // Make sure there is a doc ref for it
            addDocRefs(elemNode);
        } else {
            removeNonIoDocRefs(input);
        }
    }

    @Override
    public IFolder getDocFolder(DocRefNode refNode) {
        return null;
    }

    @Override
    public IFolder getDefaultDocFolder(DocRefNode refNode) {
        return null;
    }

    @Override
    public RepNode getDefaultRep(DocRefNode refNode) {
        return null;
    }

    public boolean hasValidationWarnings() {
        return false;
    }

    /**
     * Main nodes sort by their full identifying path, so a sorted list is in a stable order.
     */
    public int compareTo(TransformMainNode other) {
        return String.valueOf(getFullIdentifyingPath()).compareTo(
                String.valueOf(other.getFullIdentifyingPath()));
    }
}
