/*
 * Keeps a transformation map: a tree of map elements built from an input structure and one built
 * from an output structure, kept in step with those structures. Side 1 means input and side 2
 * means output throughout. validate runs its phases in a fixed order: structures (output before
 * input), references, queued and parsed expressions, then document references. It then records
 * incarnation numbers, which skipValidation and checkSkipStruct compare so that an unchanged map
 * and unchanged structures reuse cached non-transient results. Representation, XML runtime and
 * namespace state is held per side. The class also exports mappings and map differences as CSV,
 * handles undoable structure drops, and imports according to the stored version.
 */
package com.valtano.transform.map;

import com.valtano.base.AppEditorHelper;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.BaseUtils;
import com.valtano.base.Environment;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.MapType;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCap;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.StatusItem;

/**
 * This implements the map used by the transformation runtime.
 * <p>
 * The map consists of the elements from the first structure (the input
 * structure) and the second structure (the output structure), connected to
 * show how the transformation should occur.
 */

public class MapNodeImpl extends TransformMainNodeImpl implements MapNode {
    /**
     * General debug logger; several messages are guarded by isDebugEnabled because they
     * concatenate node descriptions.
     */
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Separate timing logger under its own category, used by validate to mark the start of each
     * validation phase, so the phases can be timed apart from the general log.
     */
    private static final Log _logTiming = LoggerSupport.makeLogger("com.valtano.designTiming");

    // Structures
    protected StructNode _inputStruct;
    /**
     * validateInputStructure and validateOutputStructure store back the structure that
     * validateStructure finds again by project and path, so these references can change to another
     * object during validation.
     */
    protected StructNode _outputStruct;

    // The user names of the structures
    protected String _inputStructUserName;
    /**
     * Kept apart from the structures so a name survives when a structure is missing or skipped on
     * import; setInputStructInternal and import overwrite it only when a structure is present.
     */
    protected String _outputStructUserName;

    // The root of the map element tree
    protected MapElemNode _inputMapElem;
    /**
     * Either root may be null, because a map can have one side, both or none; most methods here
     * test each root before use.
     */
    protected MapElemNode _outputMapElem;

    // Whether the structures are executable
    protected boolean _inputStructIsExecutable;
    /**
     * Copied from the structure's isExecutable when a structure is set, and exported so that
     * import can decide, before resolving the structures, whether skipStructsOnImport may drop
     * them.
     */
    protected boolean _outputStructIsExecutable;

    /**
     * Type number of the chosen representation for each side; 0 means none is stored, in which
     * case setting a structure adopts that structure's default representation.
     */
    protected int _inputRepNumber;
    protected int _outputRepNumber;
    /**
     * Runtimes taken from the chosen representations or set directly through the setters; the
     * getEffective methods fall back to the structure when these are null.
     */
    protected RepRuntime _inputRepRuntime;
    protected RepRuntime _outputRepRuntime;
    /**
     * XML runtimes used for namespace checks and returned by getXmlRepRuntime; setting a non-XML
     * representation runtime leaves them unchanged, and they are cleared only when the
     * representation itself is set to null.
     */
    protected RepRuntime _inputXmlRepRuntime;
    protected RepRuntime _outputXmlRepRuntime;

    /**
     * Reported as a referenced node, re-resolved when its file moves, and exported and imported by
     * reference, the import only from version 7 on.
     */
    protected MapNode _nextMap;

    // True if the input structure should show only visible elements
    protected boolean _inputShowOnlyVisibleElems;
    /**
     * Copied from the structure by addStructToMap and then exported with the map, so each side
     * keeps its own setting through the setters below.
     */
    protected boolean _outputShowOnlyVisibleElems;

    // Where input and output documents should be selected from
    protected IFolder _inputDocFolder;
    /**
     * Per-side folders returned by getDocFolder; exported as portable workspace paths and rebuilt
     * from those paths on import.
     */
    protected IFolder _outputDocFolder;

    // True causes the Map to be used when
    // showing associated input and output documents
    protected boolean _inputUseMapForDocs;
    /**
     * Chosen per side from the side of the document reference's map element, through
     * isUseMapForDocs and setUseMapForDocs.
     */
    protected boolean _outputUseMapForDocs;

    // True if validation should be performed for structures
    protected boolean _useStructValidation;
    // True if validation should be performed on output
    protected boolean _useOutputValidation;

    // The value sets available in this MapNode
    protected List<String> _valueSets;

    // The primary keys for the value sets available in this MapNode
    protected Map<String, String> _valueSetKeys;

    // The namespace lists for the input & output
    protected NamespaceHolderDelegate _inputNsHolderDelegate;
    /**
     * addStructToMap replaces a side's delegate with a new one, and import always creates both,
     * filling them from the stored lists only from version 5 on. The namespace calls pick the
     * delegate by the map element's isInput.
     */
    protected NamespaceHolderDelegate _outputNsHolderDelegate;

    // The runtime for this map
    protected MapRuntime _mapRuntime;

    // On export
    protected int _csvPathColumns;
    /**
     * The column count above is set by calcPathColumns; exportToCsvDiff sets this writer on both
     * compared maps so both write into one stream, and it stays set after the export.
     */
    protected Writer _exportWriter;

    /**
     * setInputRep and setOutputRep keep these, the representation numbers and the runtimes in
     * step, so set them only through those methods.
     */
    protected RepNode _inputRep;
    protected RepNode _outputRep;

    // All the invalid map element references that have been detected.
    protected Set<ExprMapElemRefNode> _invalidMapElemRefs;

    // The versions of the MainNode at the last validation
    protected int _lastValidateInc;
    /**
     * Indexed by side: slot 1 for input, slot 2 for output, slot 0 unused. A value of -1 means the
     * side must be validated again; otherwise the slot holds the structure's incarnation at the
     * last structure validation, which checkSkipStruct compares.
     */
    protected int[] _lastValidateStructInc;
    // The full overall status of the last validation
    protected ExecutionStatusInternal _lastValidateResults;
    /**
     * Per-side snapshots of the non-transient status items from the last structure validation,
     * indexed like the incarnations above; a slot is null when its snapshot had no items.
     */
    protected ExecutionStatusInternal[] _lastValidateStructResults;

    // State expressions that are to be added during post-validation
    protected List<ExprAdd> _exprsToAdd;

    // Whether the initial expression tree validation has been done
    protected boolean _hadInitialValidation;

    // True if runtime validation is required
    protected boolean _needsRuntimeValidation;

    // Used for csv generation with prefix paths
    protected BaseNode _pathPrefixInput;
    /**
     * Common roots of the mapped elements. They are set only while exportToCsv runs and are
     * cleared in its finally block, so getPathPrefix returns them to the row export code during
     * that call.
     */
    protected BaseNode _pathPrefixOutput;

    // True if the map needs to be initialized from its parent
    protected boolean _needInitFromParent;

    // Whether the root of each side (input, output) needs an io expression
    protected boolean[] _needsRootIoExpr;

    /**
     * Created in initNodeState and filled on import; getTransactionSupport tolerates null here,
     * while setTransactionSupport passes that case to Util.impossible.
     */
    protected TransactionProperties _transactionProperties;

    // Current UIVAL options being used for parent validations
    protected int _currentValidateParentOptions;

    /**
     * Equals 0x100, the bit that validateOptionsToString labels VALIDATE_ONLY_SHOWN;
     * validateInputStructure and validateOutputStructure add that same bit as a literal.
     */
    protected static final int VAL_OPTIONS = 256;

    /**
     * Matches the version literal 11 that doExport writes and doImportProperties passes to
     * importVersion; the three places must change together.
     */
    private static final int CURRENT_VERSION = 11;

    /**
     * Class to hold information about state expressions that will be processed
     * later.
     */
    static class ExprAdd {
        MapElemNode _mapElem; // Where to add the expr
        String _exprText; // The expression text
        int _exprType; // Type of the expression

        @Override
        public String toString() {
            // Used in the debug logging of processExprsToAdd.
            return "ExprAdd: " + _mapElem + " expr (" + _exprType + "): "
                    + _exprText;
        }
    }

    public MapNodeImpl() {
        this(null);
    }

    public MapNodeImpl(BaseTypeNode type) {
        super(type);
    }

    @Override
    public void initNodeState() {
        // The inherited state is reset first. The root io flags, cached runtime and namespace
        // delegates are then cleared, and the validation caches start at -1 so that the first
        // validate call cannot skip.
        super.initNodeState();
        _needsRootIoExpr = new boolean[2];
        _mapRuntime = null;

        _inputNsHolderDelegate = null;
        _outputNsHolderDelegate = null;

        _lastValidateInc = -1;
        // Size 3 so that side numbers 1 and 2 index directly; slot 0 keeps its default and is
        // never set.
        _lastValidateStructInc = new int[3];
        _lastValidateStructInc[1] = -1;
        _lastValidateStructInc[2] = -1;
        _lastValidateStructResults = new ExecutionStatusInternal[3];
        _transactionProperties = new TransactionProperties();
        // Value sets are also recreated on import when none were read.
        createValueSetObjects();
    }

    protected void createValueSetObjects() {
        _valueSets = new ArrayList<String>();
        // The list always starts with a single entry, so a new map offers one value set; the key
        // map starts empty.
        _valueSets.add("");
        _valueSetKeys = new HashMap<String, String>();
    }

    public String getRepositoryType() {
        return "Maps";
    }

    public BaseNode getMainNodeRoot() {
        // A map has no single root node of its own: its trees are reached through getInputMapElem
        // and getOutputMapElem, and setMainNodeRoot ignores its argument.
        return null;
    }

    public void setMainNodeRoot(BaseNode node) {
    }

    /**
     * Subclasses may return true so that import drops the structure references when neither side
     * is executable; this takes effect only for import version 10 or later.
     */
    protected boolean skipStructsOnImport() {
        return false;
    }

    @Override
    public Class getFormClass() {
        // Use the form class registered for this map type
        MapType mt = MapType.getMapType((TransformCap) getRuntime().getCapabilities(),
                getClass());
        // Without a registered map type for this class, the inherited form class is used.
        if (mt != null) {
            return mt._formClass;
        }
        return super.getFormClass();
    }

    @Override
    public void getReferencedNodes(Set set, boolean needSubreferences) {
        // Both structures and the next map are added after the inherited references, so dependency
        // tracking sees every file this map reads; needSubreferences is passed only to the
        // superclass.
        super.getReferencedNodes(set, needSubreferences);
        if (getInputStruct() != null) {
            set.add(getInputStruct());
        }
        if (getOutputStruct() != null) {
            set.add(getOutputStruct());
        }
        if (getNextMap() != null) {
            set.add(getNextMap());
        }
    }

    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile) {
        // For each side whose structure lives in the moved file, the document references are
        // adjusted before the new structure is installed, because fixDocRefsForMovedStruct
        // compares their paths with the old structure's references.
        if (getInputStruct() != null) {
            if (oldFile.equals(getInputStruct().getResource())) {
                StructNode struct = (StructNode) getRuntime().findMainNode(
                        newFile);
                fixDocRefsForMovedStruct(getInputStruct(), struct);
                setInputStructInternal(struct);
            }
        }
        if (getOutputStruct() != null) {
            if (oldFile.equals(getOutputStruct().getResource())) {
                StructNode struct = (StructNode) getRuntime().findMainNode(
                        newFile);
                fixDocRefsForMovedStruct(getOutputStruct(), struct);
                setOutputStructInternal(struct);
            }
        }
        if (getNextMap() != null) {
            if (oldFile.equals(getNextMap().getResource())) {
                setNextMap((MapNode) getRuntime().findMainNode(newFile));
            }
        }
        // Validation is requested whether or not any reference matched, and the method always
        // returns false.
        getEditor().getDependencyManager().needsValidation(this);

        return false;
    }

    @Override
    public void referencedNodeModified(IFile file) {
        // Only the cache of the side whose structure file changed is cleared, so the next
        // validation redoes just that side; both namespace delegates are told about every modified
        // file, whatever its side.
        if (getInputStruct() != null) {
            if (file.equals(getInputStruct().getResource())) {
                resetStructValidation(1);
            }
        }
        if (getOutputStruct() != null) {
            if (file.equals(getOutputStruct().getResource())) {
                resetStructValidation(2);
            }
        }
        if (_inputNsHolderDelegate != null) {
            _inputNsHolderDelegate.makeInvalidForNamespaceContainer(file);
        }
        if (_outputNsHolderDelegate != null) {
            _outputNsHolderDelegate.makeInvalidForNamespaceContainer(file);
        }
    }

    protected void fixDocRefsForMovedStruct(StructNode oldStruct,
            StructNode newStruct) {
        // Look through the docs and fix them up
        List docRefs = getDocRefs(0);
        // Goes through the references returned for type 0 and moves only those whose path still
        // equals the old structure's reference for the same doc type and element; references with
        // other paths, no structure element or no path are left alone. With no new structure the
        // path is cleared.
        Iterator it = docRefs.iterator();
        while (it.hasNext()) {
            DocRefNode docRef = (DocRefNode) it.next();
            MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
            ElemNode elemNode = mapElem.getElemNode();
            if (elemNode == null) {
                continue;
            }

            if (docRef.getDocFullPath() == null) {
                continue;
            }

            // Example: a map reference holding path P gets the new structure's path only if the
            // old structure's reference for this element and doc type also holds P.
            DocRefNode oldStructDocRef = oldStruct.getDocRef(docRef
                    .getDocType(), elemNode);
            // Check if the doc reference is really tied to the struct
            if (oldStructDocRef == null
                    || !StringUtils.equals(docRef.getDocFullPath(),
                            oldStructDocRef.getDocFullPath())) {
                continue;
            }
            DocRefNode newStructDocRef = null;
            if (newStruct != null) {
                newStructDocRef = newStruct.getDocRef(docRef.getDocType(),
                        elemNode);
                docRef.setDocFullPath(newStructDocRef.getDocFullPath());
            } else {
                docRef.setDocFullPath((String) null);
            }
            if (_log.isDebugEnabled()) {
                _log.debug("fixDocRefs: setting docRef: " + docRef + " to "
                        + newStructDocRef);
            }
        }
    }

    @Override
    public NamespaceHolderDelegate getNsHolderDelegate(
            NamespaceHolderElem refNode) {
        // The reference node is cast to MapElemNode, and its isInput flag picks the delegate; the
        // delegate can still be null before a structure was added or the map imported.
        MapElemNode mapElemNode = (MapElemNode) refNode;
        if (mapElemNode.isInput()) {
            return _inputNsHolderDelegate;
        }
        return _outputNsHolderDelegate;
    }

    @Override
    public int addElemNamespace(NamespaceNode nsNode,
            NamespaceHolderElem refNode) {
        return getNsHolderDelegate(refNode).addElemNamespace(nsNode);
    }

    @Override
    public NamespaceNode getElemNamespace(NamespaceHolderElem refNode) {
        return getNsHolderDelegate(refNode).getElemNamespace(refNode);
    }

    @Override
    public String getElemNamespaceUri(NamespaceHolderElem refNode,
            boolean ignoreDefault) {
        return getNsHolderDelegate(refNode).getElemNamespaceUri(refNode,
                ignoreDefault);
    }

    @Override
    public String getElemQName(String localname, NamespaceHolderElem refNode) {
        // This lookup tolerates a missing delegate and returns the local name behind the marker
        // prefix instead of a qualified name.
        NamespaceHolderDelegate nsHolder = getNsHolderDelegate(refNode);
        if (nsHolder != null) {
            return nsHolder.getElemQName(localname, refNode);
        }

        // Trouble finding the nsholder
        return "?tracing?" + localname;
    }

    @Override
    public XmlRepRuntimeImpl getXmlRepRuntime(BaseNode refNode) {
        // Returns the side's stored XML runtime cast to the implementation class, so the XML
        // fields must hold XmlRepRuntimeImpl values whenever this is called.
        MapElemNode mapElemNode = (MapElemNode) refNode;
        if (mapElemNode.isInput()) {
            return (XmlRepRuntimeImpl) _inputXmlRepRuntime;
        }
        return (XmlRepRuntimeImpl) _outputXmlRepRuntime;
    }

    @Override
    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode) {
        // Slot 0 holds the input side's flag and slot 1 the output side's; validateExprTrees sets
        // the flag to true for each side before walking that side's tree.
        if (((MapElemNode) elemNode).isInput()) {
            return _needsRootIoExpr[0];
        }
        return _needsRootIoExpr[1];
    }

    @Override
    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean needs) {
        if (((MapElemNode) elemNode).isInput()) {
            _needsRootIoExpr[0] = needs;
        } else {
            _needsRootIoExpr[1] = needs;
        }
    }

    @Override
    public MapElemNode findMapElemWithMaterialize(MapElemNode root, String path) {
        // Thread-wide validate options (64) and the conditional validation allowance are in effect
        // only during findChildByPath. The finally block ends the allowance and sets the options
        // to 0, not to any earlier value.
        MapElemNode mapElem = null;
        try {
            MapElemNode.setThreadUiValidateOptions(64);
            MapElemNode.startCondValidateAllow();

            mapElem = (MapElemNode) root.findChildByPath(path);
        } finally {
            MapElemNode.endCondValidateAllow();
            MapElemNode.setThreadUiValidateOptions(0);
        }
        return mapElem;
    }

    @Override
    public MapElemNode findMapElem(String path) {
        // The prefix picks the tree: a path starting with ExprParser.INREF is looked up under the
        // input root and one starting with OUTREF under the output root, with the prefix removed
        // first. Example: INREF followed by a/b searches a/b below the input root. Other paths go
        // to Util.impossible.
        MapElemNode rootElem = null;
        int offset = 0;

        if (path.startsWith(ExprParser.INREF)) {
            rootElem = getInputMapElem();
            offset = ExprParser.INREF.length();
        } else if (path.startsWith(ExprParser.OUTREF)) {
            rootElem = getOutputMapElem();
            offset = ExprParser.OUTREF.length();
        } else {
            Util.impossible("No map elem reference type specified (in: or out:)");
        }
        return findMapElemWithMaterialize(rootElem, path.substring(offset));
    }

    /**
     * The column count is the deepest tree on either side, or initColumns if neither side exists.
     * The input depth is compared with initColumns, like the output depth.
     */
    protected void calcPathColumns(int initColumns) {
        // Determine how many columns of path we need
        _csvPathColumns = initColumns;
        // Example: with initColumns 0, an input depth of 4 and an output depth of 6 give 6
        // columns; with no map elements at all the count stays at initColumns.
        if (getInputMapElem() != null) {
            int maxInput = getInputMapElem().getMaxDepth();
            if (maxInput > _csvPathColumns) {
                _csvPathColumns = maxInput;
            }
        }
        if (getOutputMapElem() != null) {
            int maxOutput = getOutputMapElem().getMaxDepth();
            if (maxOutput > _csvPathColumns) {
                _csvPathColumns = maxOutput;
            }
        }
    }

    @Override
    public IFolder getDocFolder(DocRefNode docRef) {
        // The side of the reference's map element picks the folder, which is null when none was
        // stored or imported.
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput()) {
            return _inputDocFolder;
        }
        return _outputDocFolder;
    }

    @Override
    public IFolder getDefaultDocFolder(DocRefNode docRef) {
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();

        String suffix;
        if ((mapElem).isInput()) {
            suffix = "_input";
        } else {
            suffix = "_output";
        }

        // Builds Sample Data/Maps/<name><suffix> inside the project. The name is the map's
        // project-root-relative path without its first segment, passed through
        // removeExtensionStatic, so the input and output references of one map get two sibling
        // folders that differ only by the _input or _output suffix.
        return ResourceHelper.getProjectFolder(getProjectNode(), new Path(
                "Sample Data").append(
                "Maps").append(
                BaseTypeNode
                        .removeExtensionStatic(ResourceHelper
                                .getProjectRootRelativePath(getProjectNode(),
                                        getResource()
                                                .getProjectRelativePath(),
                                        getRuntime())
                                .removeFirstSegments(1))
                        + suffix), getRuntime());
    }

    @Override
    public RepNode getDefaultRep(DocRefNode docRef) {
        // Returns the chosen representation, not the effective one, so the result is null when
        // none was set even if the structure has a default.
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput()) {
            return getInputRep();
        }
        return getOutputRep();
    }

    /**
     * Export the mapped elements of this map to CSV.
     */
    public void exportToCsv(Writer os) throws IOException {
        // uiValidate(0) runs before any element is collected or anything is written.
        uiValidate(0);
        // Mapped pairs are collected from the input tree; output elements with no input mapping
        // are appended to the output list so that the common output root covers them too.
        List<BaseNode> mappedInputElems = new ArrayList<BaseNode>();
        List<BaseNode> mappedOutputElems = new ArrayList<BaseNode>();
        List outputOnlyElems = new ArrayList();
        if (getInputMapElem() != null) {
            getInputMapElem().getMappedElems(mappedInputElems, mappedOutputElems);
        }
        if (getOutputMapElem() != null) {
            getOutputMapElem().getNoInputMapElems(outputOnlyElems);
        }
        mappedOutputElems.addAll(outputOnlyElems);

        try {
            // The common roots become path prefixes: each is written in the header only when it
            // differs from its side's root, and both are published through getPathPrefix while the
            // rows are written.
            BaseNode prefixInput = BaseUtils.findCommonRoot(mappedInputElems);
            BaseNode prefixOutput = BaseUtils
                    .findCommonRoot(mappedOutputElems);

            os.write(Messages.MapNodeImpl_Map);
            os.write(BaseTypeNode
                    .removeExtensionStatic(getFullIdentifyingPath()));
            os.write("\n");
            os.write(Messages.MapNodeImpl_Exported);
            // Batch test mode writes a fixed placeholder in place of the current date, so exports
            // from separate runs can be compared.
            if (Environment.isBatchTestMode()) {
                os.write("<date suppressed - test mode>");
            } else {
                os.write(new Date().toString());
            }
            os.write("\n");
            if (getInputStruct() != null) {
                os.write(Messages.MapNodeImpl_InputStruct);
                os.write(getInputStruct().getFullIdentifyingPath() + "\n");
                if (prefixInput != null && prefixInput != getInputMapElem()) {
                    os.write(Messages.MapNodeImpl_InputPrefix);
                    os.write(prefixInput.getIdentifyingPath() + "\n");
                }
            }
            if (getOutputStruct() != null) {
                os.write(Messages.MapNodeImpl_OutputStruct);
                os.write(getOutputStruct().getFullIdentifyingPath() + "\n");
                if (prefixOutput != null && prefixOutput != getOutputMapElem()) {
                    os.write(Messages.MapNodeImpl_OutputPrefix);
                    os.write(prefixOutput.getIdentifyingPath() + "\n");
                }
            }

            _pathPrefixInput = prefixInput;
            _pathPrefixOutput = prefixOutput;

            // Description columns are added per side only when that side's tree has descriptions;
            // the same two flags go to every row writer, so the header and rows share one column
            // layout.
            boolean writeInputDescs = getInputMapElem() != null ? getInputMapElem()
                    .hasDescriptions()
                    : false;
            boolean writeOutputDescs = getOutputMapElem() != null ? getOutputMapElem()
                    .hasDescriptions()
                    : false;

            os.write(Messages.MapNodeImpl_InputMapElem
                    + (writeInputDescs ? Messages.MapNodeImpl_Description
                            : "")
                    + Messages.MapNodeImpl_ExprTypeEtc
                    + (writeOutputDescs ? Messages.MapNodeImpl_Description
                            : "") + Messages.MapNodeImpl_MappingExpr);

            // Rows for mapped elements are written from the input tree; the output-only elements
            // follow as separate lines.
            if (getInputMapElem() != null) {
                getInputMapElem().exportToCsvWithExpr(os, writeInputDescs,
                        writeOutputDescs);
            }

            // Output the elements that have no input
            int len = outputOnlyElems.size();
            for (int i = 0; i < len; i++) {
                MapElemNode noInputElem = (MapElemNode) outputOnlyElems.get(i);
                noInputElem.exportOutputOnlyLineToCsv(os,
                        6, writeInputDescs,
                        writeOutputDescs);
            }
        } finally {
            // Cleared in finally, so the prefixes do not outlive this export even when writing
            // fails.
            _pathPrefixInput = null;
            _pathPrefixOutput = null;
        }
    }

    // For use by INPUT or OUTPUT Map diffs
    protected void exportElemDiffs(Writer os, MapElemNode mapElems1,
            MapElemNode mapElems2, int side) throws IOException {

        // The context compares one side: the side number (1 or 2) is ORed into its user data and
        // the column count is the shared one set by exportToCsvDiff. The Writer argument is not
        // passed on; the context gets this map, whose export writer exportToCsvDiff has set.
        TransformCompareTreesContext context = new TransformCompareTreesContext();
        context._userData = 0x40000
                | side;
        context._mapNode = this;
        context._totalPathCols = _csvPathColumns;
        context.compareSubTree(mapElems1, mapElems2);
    }

    protected void exportMapElemDiffs(Writer os, String title, int side,
            MapElemNode mapElems1, MapElemNode mapElems2, StructNode struct1,
            StructNode struct2) throws IOException {
        // A map may have no sides
        if (mapElems1 != null || mapElems2 != null) {

            // A section is written only when at least one of the two maps has map elements on this
            // side, and a structure path is written only for each map that has them.
            os.write("\n");
            os.write(title);
            os.write(Messages.MapNodeImpl_MapElems);
            if (mapElems1 != null) {
                os.write(Messages.MapNodeImpl_Structure1);
                os.write(struct1.getIdentifyingPath());
            }
            if (mapElems2 != null) {
                os.write(Messages.MapNodeImpl_Structure2);
                os.write(struct2.getIdentifyingPath());
            }
            os.write("\n");
            if (mapElems1 != null && mapElems2 != null) {
                exportElemDiffs(os, mapElems1, mapElems2, side);
            } else if (mapElems1 != null) {
                Util.implementmeDie();
            } else if (mapElems2 != null) {
                Util.implementmeDie();
            }

        }
    }

    public void exportToCsvDiff(Writer os, BaseNode other) throws IOException {
        // The other node is cast to MapNodeImpl, so both sides of the comparison must be maps of
        // this class or a subclass.
        MapNodeImpl otherMap = (MapNodeImpl) other;

        // The column count is worked out across both maps: this map starts from 0, the other
        // starts from this map's result, and this map then adopts the other's value. Example:
        // depths 5 here and 3 there give 5 for both, while depths 2 here and 7 there give 7 for
        // both.
        calcPathColumns(0);
        otherMap.calcPathColumns(_csvPathColumns);

        // Both maps share the writer, so each side's difference rows land in the same stream.
        _exportWriter = os;
        otherMap._exportWriter = os;
        _csvPathColumns = otherMap._csvPathColumns;

        os.write(Messages.MapNodeImpl_MapDiffs);
        os.write("Map1:,");
        os.write(this.getIdentifyingPath());
        os.write("\n");

        os.write("Map2:,");
        os.write(otherMap.getIdentifyingPath());
        os.write("\n");

        // Input differences come first, then output, each under its own title with side number 1
        // or 2.
        exportMapElemDiffs(os, Messages.MapNodeImpl_Input,
                1, getInputMapElem(),
                otherMap.getInputMapElem(), getInputStruct(), otherMap
                        .getInputStruct());
        exportMapElemDiffs(os, Messages.MapNodeImpl_Output,
                2, getOutputMapElem(),
                otherMap.getOutputMapElem(), getOutputStruct(), otherMap
                        .getOutputStruct());
    }

    @Override
    public BaseNode getPathPrefix(boolean input) {
        if (input) {
            return _pathPrefixInput;
        }
        return _pathPrefixOutput;
    }

    @Override
    public void setPathPrefix(boolean input, BaseNode path) {
        if (input) {
            _pathPrefixInput = path;
        } else {
            _pathPrefixOutput = path;
        }
    }

    @Override
    public MapRuntime getMapRuntime(RuntimeEngineInternal runtime) {
        return getMapRuntime(runtime, null);
    }

    public MapRuntime getMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor) {
        // Synchronized so concurrent callers share one cached runtime. With an editor attached,
        // the cache is dropped on every call and a new runtime is built each time; otherwise the
        // first runtime is reused until resetMapRuntime clears it, which modifiedSubclass does on
        // every modification.
        synchronized (this) {

            // If we are in the editor runtime, reset the runtime so
            // we get a new one
            if (getEditor() != null) {
                _mapRuntime = null;
            }

            if (_mapRuntime != null) {
                return _mapRuntime;
            }
            _mapRuntime = createMapRuntime(runtime, adaptor);
            return _mapRuntime;
        }
    }

    @Override
    public void resetMapRuntime() {
        synchronized (this) {
            _mapRuntime = null;
        }
    }

    protected MapRuntime createMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor) {
        // Subclasses provide the runtime; this base version calls Util.impossible and returns
        // null.
        Util.impossible("Implement me in subclass");
        return null;
    }

    @Override
    public MapNode getNextMap() {
        return _nextMap;
    }

    @Override
    public void setNextMap(MapNode nextMap) {
        _nextMap = nextMap;
    }

    @Override
    public Writer getExportWriter() {
        return _exportWriter;
    }

    @Override
    public boolean isNeedsRuntimeValidation() {
        return _needsRuntimeValidation;
    }

    /**
     * Package-private: clears one side's cached incarnation and results, so the next
     * checkSkipStruct for that side returns false.
     */
    void resetStructValidation(int side) {
        _lastValidateStructInc[side] = -1;
        _lastValidateStructResults[side] = null;
    }

    /**
     * Decides whether one side can reuse its last result. The structure is found again by project
     * and path; only if the same object comes back with the cached incarnation are the cached
     * results added (when both exist) and true returned. Otherwise, if the side had been validated
     * before, the map is marked modified before false is returned. A null structure never counts
     * as unchanged.
     */
    protected boolean checkSkipStruct(StructNode structNode, int side,
            ExecutionStatusInternal results) {
        // No struct, nothing to skip
        if (structNode == null) {
            return false;
        }

        // Structure may have been deleted

        StructNode checkStruct = (StructNode) getRuntime().findMainNode(
                structNode.getProjectNode(), structNode.getIdentifyingPath());
        if (checkStruct != null && checkStruct == structNode) {
            if (_lastValidateStructInc[side] == checkStruct.getIncarnation()) {
                // Carry forward the status
                if (results != null && _lastValidateStructResults[side] != null) {
                    results.add(_lastValidateStructResults[side]);
                }
                return true;
            }
        }

        if (_lastValidateStructInc[side] != -1) {

            // Notify other nodes that we have a change
            modified(0);
        }
        return false;
    }

    @Override
    public ExecutionStatus getLastValidatedResults() {
        return _lastValidateResults;
    }

    @Override
    public boolean hasValidationWarnings() {
        // True when any of the three caches (input structure, output structure or whole map) is
        // still valid, meaning its incarnation is not -1, and holds a severity of WARNING or
        // worse.
        if (_lastValidateStructInc[1] != -1
                && _lastValidateStructResults[1] != null
                && _lastValidateStructResults[1]
                        .getOverallSeverity() >= IStatus.WARNING) {
            return true;
        }
        if (_lastValidateStructInc[2] != -1
                && _lastValidateStructResults[2] != null
                && _lastValidateStructResults[2]
                        .getOverallSeverity() >= IStatus.WARNING) {
            return true;
        }
        if (_lastValidateInc != -1 && _lastValidateResults != null
                && _lastValidateResults.getOverallSeverity() >= IStatus.WARNING) {
            return true;
        }
        return false;
    }

    /**
     * The whole validation is skipped only when the map's incarnation equals the recorded one and
     * both structures pass checkSkipStruct; since a null structure fails that check, a map with
     * either side unset never skips here.
     */
    protected boolean skipValidation() {
        // Check if we can skip this whole thing
        if (_lastValidateInc != getIncarnation()) {
            return false;
        }

        if (!checkSkipStruct(_inputStruct, 1, null)) {
            return false;
        }
        if (!checkSkipStruct(_outputStruct, 2, null)) {
            return false;
        }

        return true;
    }

    /**
     * Copies only non-transient items, so the transient warning added when a root name is brought
     * up to date is reported once and never enters a cached result.
     */
    protected void copyValidationStatus(ExecutionStatusInternal results,
            ExecutionStatusInternal outputResults) {
        _log.debug("copyValidationStatus");
        List<StatusItem> items = results.getItems();
        if(items != null){
            int len = items.size();
            for (int i = 0; i < len; i++) {
                StatusItemInternal si = (StatusItemInternal) items.get(i);
                if (!si.isTransient()) {
                    outputResults.addItem(si);
                }
            }
        }
    }

    protected void updateLastIncarnations(ExecutionStatusInternal results) {
        if (results.getOverallSeverity() == IStatus.WARNING) {
            _lastValidateResults = null;
        }

        // This runs only after every phase, so the recorded incarnations describe a completed run.
        // The cached overall result is then rebuilt from the non-transient items and set to null
        // when getItems returns null.
        _lastValidateInc = getIncarnation();
        if (getInputStruct() != null) {
            _lastValidateStructInc[1] = getInputStruct()
                    .getIncarnation();
        }
        if (getOutputStruct() != null) {
            _lastValidateStructInc[2] = getOutputStruct()
                    .getIncarnation();
        }

        // Keep only the non-transient results
        _lastValidateResults = new ExecutionStatusImpl(getRuntime());
        copyValidationStatus(results, _lastValidateResults);
        if (_lastValidateResults.getItems() == null) {
            _lastValidateResults = null;
        }
    }

    /**
     * Add an expression to be processed during the next validation.
     */
    @Override
    public void addExprToProcess(MapElemNode mapElem, int exprType,
            String exprText) {
        // Entries wait until processExprsToAdd runs at the start of validatePostReferences; the
        // list is created on first use.
        ExprAdd exprAdd = new ExprAdd();
        exprAdd._mapElem = mapElem;
        exprAdd._exprText = exprText;
        exprAdd._exprType = exprType;
        if (_exprsToAdd == null) {
            _exprsToAdd = new ArrayList<ExprAdd>();
        }
        _exprsToAdd.add(exprAdd);
    }

    /**
     * Parse and set the expressions recorded by addExprToProcess().
     */
    @Override
    public void processExprsToAdd(ExecutionStatusInternal results) {
        if (_exprsToAdd == null || _exprsToAdd.isEmpty()) {
            return;
        }

        // Drains the queue front to back. Each entry is removed before its expression is applied,
        // so a failing entry is not retried, and since emptiness is checked on every pass, entries
        // added meanwhile are handled in the same loop.
        while (!_exprsToAdd.isEmpty()) {
            ExprAdd exprAdd = _exprsToAdd.get(0);
            if (_log.isDebugEnabled()) {
                _log.debug("processExprsToAdd: " + exprAdd);
            }

            MapElemNode mapElem = exprAdd._mapElem;
            _exprsToAdd.remove(exprAdd);

            // Only set the expression if the parent has its default value
            if (mapElem.getParentMapElem() == null
                    || mapElem.getParentMapElem().isDefaultValue()) {
                // Entries that fail the parent test are dropped, not kept. A parse failure is
                // recorded on the element with the original text and expression type, and the loop
                // goes on with the next entry; the map is marked modified once at the end.
                try {
                    mapElem.setExprText(exprAdd._exprType, exprAdd._exprText);
                    mapElem.setExprModifiedFromInherited(exprAdd._exprType,
                            false);
                } catch (ExprParseException e) {
                    // Record the error
                    exprAdd._mapElem
                            .recordExprParseException(exprAdd._exprText,
                                    exprAdd._exprType,
                                    106, e,
                                    results);
                }
            }
        }
        // Cause the map to be rewritten
        modified(0);
    }

    /**
     * Validate all of the MapElem's that depend on particular structures for
     * their trees (either the input or output trees)
     */
    protected void validateExprTrees(ExecutionStatusInternal results,
            int userData) {
        _log.debug("validateExprTrees: " + this);

        // Each side is walked only when its root exists, with its own context whose user data has
        // the side number ORed in. Bit 0x100000, set by validatePostReferences after a new parse,
        // first resets the used state of value expressions on both trees. Invalid element
        // references are cleared first, so the set holds only those found in this walk.
        boolean doInput = _inputMapElem != null;
        boolean doOutput = _outputMapElem != null;

        if (skipValidation()) {
            return;
        }
        setInvalidMapElemRefs(null);
        if ((userData & 0x100000) != 0) {
            if (doInput) {
                _inputMapElem.resetUsedStateValueExpr(1);
            }
            if (doOutput) {
                _outputMapElem.resetUsedStateValueExpr(2);
            }
        }
        if (doInput) {
            setNeedsRootIoExpr(_inputMapElem, true);
            ValidateExprTreesContext context = new ValidateExprTreesContext();
            context._results = results;
            context._userData = userData | 1;
            _inputMapElem.validateExprTrees(context);
        }
        if (doOutput) {
            setNeedsRootIoExpr(_outputMapElem, true);
            ValidateExprTreesContext context = new ValidateExprTreesContext();
            context._results = results;
            context._userData = userData | 2;
            _outputMapElem.validateExprTrees(context);
        }
    }

    /**
     * Builds a debug string naming the set option bits; bits other than 0x40, 0x80 and 0x100 are
     * ignored, and with none of them set the result is empty. Example: 0x1C0 gives all three
     * names, each preceded by a space.
     */
    public static String validateOptionsToString(int options) {
        StringBuffer sb = new StringBuffer();
        if ((options & 0x40) != 0) {
            sb.append(" VALIDATE_MISSING_STRUCT_ELEM_ADD");
        }
        if ((options & 0x80) != 0) {
            sb.append(" VALIDATE_EXPAND_RECURSIVE");
        }
        if ((options & 0x100) != 0) {
            sb.append(" VALIDATE_ONLY_SHOWN");
        }

        return sb.toString();
    }

    /**
     * Validate an entire tree
     * 
     * @param uiValidateOptions
     *            Same options that were passed to MapNodeImpl.validate()
     * @param elemRoot
     *            The root of the struct for the tree to validate
     * @param mapRoot
     *            The root of the map elements for the tree
     * @param side
     *            1 for input, 2 for output
     */
    @Override
    public void validateSubTree(int uiValidateOptions, final ElemNode elemRoot,
            final MapElemNode mapRoot, final int side,
            final ExecutionStatusInternal results, final int maxDepth) {

        // All work runs inside the runtime's wait-cursor progress wrapper. The conditional
        // validation flags are entered before the comparison and left in finally in reverse order,
        // so an exception cannot leave them set. Any exception becomes a FATAL status item marked
        // with the side and the structure instead of propagating.
        getRuntime().showWaitCursorWhileProgress(new Runnable() {
            @Override
            public void run() {
                try {
                    ElemNode.startCondValidateAllow();
                    MapElemNode.startCondValidateIgnore();

                    TransformCompareTreesContext context = new TransformCompareTreesContext() {
                        public void initOrigStack() {
                            // Push the struct elems of the parents of
                            // mapRoot, outermost first
                            List parents = new ArrayList();
                            // Seeds the original-node stack with the structure elements of every
                            // ancestor of mapRoot, outermost first. Example: for a path R > A > B
                            // > mapRoot the list collects B, A, R and the loop pushes R, A, B, so
                            // the comparison starts as if it had descended from the structure
                            // root. Every ancestor must have a structure element.
                            MapElemNode mapElemLook = mapRoot;
                            while (!mapElemLook.isRoot()) {
                                mapElemLook = (MapElemNode) mapElemLook
                                        .getParentBaseNode();
                                parents.add(mapElemLook);
                            }

                            for (int i = parents.size() - 1; i >= 0; i--) {
                                mapElemLook = (MapElemNode) parents.get(i);
                                if (mapElemLook.getElemNode() == null) {
                                    Util
                                            .impossible(
                                                    "mapElemLook: "
                                                            + mapElemLook
                                                            + " has no struct elem");
                                }
                                _origStack.push(mapElemLook.getElemNode());
                            }
                        }

                        // Reentry of an original node is checked only under option 0x80, which
                        // validateOptionsToString labels VALIDATE_EXPAND_RECURSIVE; even then an
                        // element that allows recursive expansion is never treated as reentered,
                        // and the inherited check decides the rest.
                        @Override
                        protected boolean reenteredOrig(BaseNode origNode,
                                BaseNode derivedRoot) {

                            // Only check reentry when expanding recursive
                            if ((_mapStructValOptions & 0x80) == 0) {
                                return false;
                            }

                            if (((ElemNode) origNode).allowsRecursiveExpand()
                                    && ((_mapStructValOptions & 0x80) != 0)) {
                                return false;
                            }
                            return super.reenteredOrig(origNode, derivedRoot);
                        }

                    };
                    // The fields below are assigned after setupValidationContext, so their values
                    // replace any the structure gave them.
                    elemRoot.getStructNode().setupValidationContext(context);
                    context._userData = 0x1000
                            | side;
                    context._origUseReadOnly = true;
                    context._results = results;
                    context._mapNode = MapNodeImpl.this;
                    context._maxDepth = maxDepth;
                    // Include the options of the parent validations
                    context._mapStructValOptions = uiValidateOptions
                            | _currentValidateParentOptions;
                    // _uiValidateOptions keeps only the caller's options, while the structure
                    // options above also merge in _currentValidateParentOptions.
                    context._uiValidateOptions = uiValidateOptions;
                    _log.debug("validateSubTree");
                    context.compareSubTree(elemRoot, mapRoot);
                } catch (Exception ex) {
                    StatusItemInternal re = (StatusItemInternal) results
                            .addItem(ExecutionStatus.FATAL,
                                    113, ex);
                    re.setSide(side & 3);
                    re.addNode(elemRoot.getStructNode());
                } finally {
                    MapElemNode.endCondValidateIgnore();
                    ElemNode.endCondValidateAllow();
                }
            }
        }, Messages.MapNodeImpl_ValidatingStruct + elemRoot.getStructNode(),
                (((uiValidateOptions & 0x420) != 0) ? 64 : 0) | 4);
    }

    protected StructNode validateStructure(int uiValidateOptions,
            StructNode structNode, MapElemNode mapRoot, int side, int depth,
            ExecutionStatusInternal results) {
        // Returns at once with the cached results when the side is unchanged; that path is outside
        // the try, so the side's cached snapshot stays as it was.
        if (checkSkipStruct(structNode, side, results)) {
            return structNode;
        }

        try {

            // Since structures can be moved around, we always look up a
            // structure we think we know.

            StructNode foundStructNode = null;
            // The returned structure may be a different object from the one passed in, and callers
            // store it back as the side's structure.
            if (structNode != null) {
                foundStructNode = (StructNode) getRuntime().findMainNode(
                        structNode.getProjectNode(),
                        structNode.getIdentifyingPath());
            }

            if (foundStructNode != null) {
                structNode = foundStructNode;
            }

            // A missing, unresolved or deleted structure marks the whole map subtree as having no
            // structure elements and adds an error on the map root; the finally block still stores
            // the results.
            if (foundStructNode == null || structNode == null
                    || structNode.isDeleted()) {
                mapRoot.setStructElemExistsWithChildren(false, this);
                StatusItemImpl re = results.addItem(
                        IStatus.ERROR,
                        104);
                re.setSide(side & 3);
                re.addNode(mapRoot);
                return structNode;
            }

            // The structure validates itself first, told which side it serves, before its root
            // element and namespaces are checked.
            structNode.validate(uiValidateOptions, results,
                    side == 1 ? 1
                            : 2);

            ElemNode elemRoot = structNode.getRootElem();
            if (elemRoot == null) {
                mapRoot.setStructElemExistsWithChildren(false, this);
                StatusItemImpl re = results.addItem(
                        IStatus.ERROR, 100);
                re.setSide(side & 3);
                re.addNode(mapRoot);
                return structNode;
            }

            structNode.validateNamespaces(results);

            NamespaceHolderDelegate nsHolderDelegate;
            XmlRepRuntimeImpl xmlRepRuntime = null;
            RepRuntime repRuntime;

            // The namespace setup runs before the side's delegate and runtimes are read, because
            // it may replace the representation and the XML runtime.
            if (side == 1) {
                setupInputNamespace(results);
                nsHolderDelegate = _inputNsHolderDelegate;
                xmlRepRuntime = (XmlRepRuntimeImpl) _inputXmlRepRuntime;
                repRuntime = getInputRepRuntime();
            } else {
                setupOutputNamespace(results);
                nsHolderDelegate = _outputNsHolderDelegate;
                xmlRepRuntime = (XmlRepRuntimeImpl) _outputXmlRepRuntime;
                repRuntime = getOutputRepRuntime();
            }

            // No XML runtime from the REP, use the one of the structure
            if (xmlRepRuntime == null) {
                xmlRepRuntime = structNode
                        .getXmlRepRuntime(null);
            }

            // Make sure the root name is up to date
            if (!elemRoot.getName().equals(mapRoot.getName())) {
                // When the structure's root name no longer matches, the map root is pointed at the
                // structure root and renamed. The warning is transient, so it shows for this run
                // but stays out of cached results; a failing rename adds a separate error.
                StatusItemImpl re = results.addItem(
                        IStatus.WARNING, 111);
                re.setTransient(true);
                re.setSide(side & 3);
                re.addNode(mapRoot);
                mapRoot.setElemNode(elemRoot);
                try {
                    mapRoot.setName(elemRoot.getNamespaceUri(), elemRoot
                            .getLocalName());
                } catch (DesignException ex) {
                    re = (StatusItemImpl) results.addItem(
                            IStatus.ERROR,
                            112,
                            ex);
                    re.setSide(side & 3);
                    re.addNode(mapRoot);
                }
                mapRoot.setDescription(elemRoot.getDescription());
                // Ensure the name gets updated on the pane
                mapRoot.modified(0);
            }

            // The root must occur once, or at most once: max 1 with min 1 or 0 passes. Example:
            // max 1 with min 0 passes, while max 2 or min 2 adds an error on the structure's root
            // element.
            if (elemRoot.getOccurMaxTimes() != 1 
                    ||
                (elemRoot.getOccurMinTimes() != 1 && elemRoot.getOccurMinTimes() != 0)) {
                StatusItemImpl error = results.addItem(
                        IStatus.ERROR,
                        227);
                error.addNode(elemRoot);
            }

            // Validate the name spaces for the root elem even if we are
            // validating a sub-subtree
            if (nsHolderDelegate.hasNamespaces()) {
                // Namespaces are checked before the subtree walk with no result list, and their
                // used marks are then reset, so areAnyUsed after the walk reflects only what the
                // walk marked.
                if (xmlRepRuntime != null) {
                    nsHolderDelegate.validateNamespaces(null, xmlRepRuntime);
                }
                nsHolderDelegate.resetAllUsed();
            }

            // Now make sure the map structure is correct

            mapRoot.setStructElemExists(true);
            // The map root is rebuilt from the structure root before the subtree comparison reads
            // it.
            mapRoot.setupFromElemNode(this, elemRoot, results,
                    side == 1, true);

            // In the full pass (bit 0x2000, which validate always adds), a representation that
            // requires full map validation forces unlimited depth (-1) and adds bit 0x200.
            if (repRuntime != null
                    && (uiValidateOptions & 0x2000) != 0
                    && repRuntime.requiresFullMapValidation()) {
                depth = -1;
                uiValidateOptions |= 0x200;
            }

            validateSubTree(uiValidateOptions, elemRoot, mapRoot, side, results,
                    depth);

            // After the walk, used namespaces are validated into results when an XML runtime
            // exists; without one an error is added on the structure.
            if (nsHolderDelegate.hasNamespaces()
                    && nsHolderDelegate.areAnyUsed()) {
                // Without an XML REP the namespaces can't be checked
                if (xmlRepRuntime == null) {
                    StatusItemInternal si = (StatusItemInternal) results
                            .addItem(
                                    IStatus.ERROR,
                                    408);
                    si.addNode(structNode);
                } else {
                    nsHolderDelegate.validateNamespaces(results, xmlRepRuntime);
                }
            }
        } finally {
            // Always put the results back, even if we got into trouble
            _lastValidateStructResults[side] = new ExecutionStatusImpl(
                    getRuntime());
            // The snapshot is taken even if validation threw, so checkSkipStruct can replay it. It
            // copies everything in results, which the callers in this class pass as a new local
            // status.
            copyValidationStatus(results, _lastValidateStructResults[side]);
            if (_lastValidateStructResults[side].getItems() == null) {
                _lastValidateStructResults[side] = null;
            }
        }
        return structNode;
    }

    protected void validateNamespaceRuntime(
            NamespaceHolderDelegate nsHolderDelegate, RepRuntime repRuntime) {
        // Only an XML runtime is used to validate namespaces; other runtimes and null are ignored.
        // No result list is passed here.
        if (repRuntime instanceof XmlRepRuntimeImpl) {
            nsHolderDelegate.validateNamespaces(null,
                    (XmlRepRuntimeImpl) repRuntime);
        }
    }

    protected void setupInputNamespace(ExecutionStatusInternal results) {

        // Runs only with a stored representation number and a live structure. If the structure has
        // no representation of that type a warning is added, and setInputRep(null) then clears the
        // number to 0 and marks the map modified. The XML runtime becomes the representation
        // runtime when that is XML, else the structure's own XML runtime.
        if (_inputRepNumber != 0 && _inputStruct != null
                && !_inputStruct.isDeleted()) {
            RepNode inputRep = _inputStruct
                    .getRepByType(findType(_inputRepNumber));
            if (inputRep == null) {
                StatusItemInternal re = (StatusItemInternal) results
                        .addItem(IStatus.WARNING, 110);
                re.setText(Messages.MapNodeImpl_RepName + _inputRepNumber);
                re.setSide(1);
            }
            this.setInputRep(inputRep);

            // Use the explicitly specified runtime if there is one
            if (_inputRepRuntime instanceof XmlRepRuntimeImpl) {
                _inputXmlRepRuntime = _inputRepRuntime;
            } else {
                _inputXmlRepRuntime = _inputStruct
                        .getXmlRepRuntime(null);
            }

            validateNamespaceRuntime(_inputNsHolderDelegate,
                    _inputXmlRepRuntime);
        }
    }

    protected void setupOutputNamespace(ExecutionStatusInternal results) {
        // Output counterpart of setupInputNamespace for side 2, with the same rules, including
        // clearing the number when the representation cannot be found.
        if (_outputRepNumber != 0 && _outputStruct != null
                && !_outputStruct.isDeleted()) {
            RepNode outputRep = _outputStruct
                    .getRepByType(findType(_outputRepNumber));
            if (outputRep == null) {
                StatusItemInternal re = (StatusItemInternal) results
                        .addItem(IStatus.WARNING, 110);
                re.setText(Messages.MapNodeImpl_RepName + _outputRepNumber);
                re.setSide(2);
            }
            this.setOutputRep(outputRep);

            if (_outputRepRuntime instanceof XmlRepRuntimeImpl) {
                _outputXmlRepRuntime = _outputRepRuntime;
            } else {
                _outputXmlRepRuntime = _outputStruct
                        .getXmlRepRuntime(null);
            }

            validateNamespaceRuntime(_outputNsHolderDelegate,
                    _outputXmlRepRuntime);
        }
    }

    protected void validateInputStructure(int options,
            ExecutionStatusInternal results) {
        // Note that we don't care if we have an output struct or not
        // So we explicitly check for the map elements
        if (_inputMapElem != null) {
            AppEditorHelper.reportProgress(Messages.MapNodeImpl_ValidatingAgainstInputStruct
                    + _inputStruct);
            // Bit 0x800 skips the structure check, though progress is still reported. Results go
            // into a new local status that inherits the causing activity and is merged afterwards,
            // so the side's cached snapshot holds only this side's items. Bit 0x100 is always
            // added.
            if ((options & 0x800) == 0) {
                ExecutionStatusInternal localResults = (ExecutionStatusInternal) getRuntime()
                        .createExecutionStatus();
                localResults.setCausingActivity(results.getCausingActivity());
                _inputStruct = validateStructure(options
                        | 0x100, _inputStruct,
                        _inputMapElem, 1, -1, localResults);
                results.add(localResults);
            }
        }
    }

    protected void validateOutputStructure(int options,
            ExecutionStatusInternal results) {
        // Note that we don't care if we have an input struct or not
        // So we explicitly check for the map elements
        if (_outputMapElem != null) {
            AppEditorHelper
                    .reportProgress(Messages.MapNodeImpl_ValidatingAgainstOutputStruct
                            + _outputStruct);
            if ((options & 0x800) == 0) {
                ExecutionStatusInternal localResults = (ExecutionStatusInternal) getRuntime()
                        .createExecutionStatus();
                localResults.setCausingActivity(results.getCausingActivity());
                _outputStruct = validateStructure(options
                        | 0x100, _outputStruct,
                        _outputMapElem, 2, -1, localResults);
                results.add(localResults);
            }
        }
    }

    protected void validateStructures(int options,
            ExecutionStatusInternal results) {
        // Output is checked before input. The runtime-validation flag follows the overall severity
        // of results, which includes any items the caller had already added.
        validateOutputStructure(options, results);
        validateInputStructure(options, results);
        if (results.getOverallSeverity() >= IStatus.WARNING) {
            _needsRuntimeValidation = true;
        } else {
            _needsRuntimeValidation = false;
        }
    }

    public void doValidate(int options, BaseExecutionStatus baseEs) {
        ExecutionStatusInternal es = (ExecutionStatusInternal) baseEs;
        // Bit 0x1000 runs only the reference pass, which is empty in this class; otherwise the
        // full validate runs.
        if ((options & 0x1000) != 0) {
            validateReferences(options, es);
        } else {
            validate(options, es);
        }
    }

    @Override
    public void validate(ExecutionStatusInternal results) {
        validate(0, results);
    }

    @Override
    public void validate(int uiValidateOptions, ExecutionStatusInternal results) {
        // We assume if both structures are OK, we don't have to re-setup the
        // maps
        // if the map input and output elements have been modified, the
        // incarnation
        // gets cleared, and we will do the full validation
        _log.debug("validate: " + this + " STARTED ----------------------");

        // Read before validation; when it is 0 the overall result computed here is not cached
        // afterwards.
        int parsingState = getParsingState();

        // Force a full validation
        if ((uiValidateOptions & 1) != 0) {
            // Bit 1 clears all three caches, so the skipValidation check below cannot succeed.
            _lastValidateInc = -1;
            resetStructValidation(1);
            resetStructValidation(2);
        }

        // A skipped run still hands back the cached non-transient items, so callers see the same
        // lasting problems as last time.
        if (skipValidation()) {
            if (_log.isDebugEnabled()) {
                _log.debug("validate: " + this + " SKIPPED - results: "
                        + _lastValidateResults);
            }
            if (_lastValidateResults != null) {
                results.add(_lastValidateResults);
            }
            return;
        }
        _logTiming.debug(this + " Validate start");

        // This is the proper overall level for these validations
        final int valOptions = uiValidateOptions
                | 0x2000;

        // The phases run in a fixed order: structures, references, expression work after
        // references, document references, and last the incarnation update, so the recorded
        // incarnations always follow a completed run.
        getRuntime().showWaitCursorWhileProgress(new Runnable() {
            @Override
            public void run() {
                // Whether the map was dirty and not yet deferred is captured before deferred-save
                // mode starts. Only in that case is it removed from the deferred set in finally;
                // deferred-save mode is always ended and the thread options reset to 0.
                boolean wasDirty = isDirty()
                        && !getRuntime().isDeferredSaveNode(MapNodeImpl.this);

                try {
                    // If we are having to validate a lot of stuff, no point in
                    // having it do constant writes to the disk

                    getRuntime().startDeferredSaveMode(
                            1);

                    // Thread-wide options let map element code see the current validation options
                    // during all phases.
                    MapElemNode.setThreadUiValidateOptions(valOptions);
                    _logTiming.debug(MapNodeImpl.this + " Validate structures start");
                    validateStructures(valOptions, results);
                    _logTiming.debug(MapNodeImpl.this + " Validate references start");
                    validateReferences(valOptions, results);
                    _logTiming.debug(MapNodeImpl.this + " Validate post references start");
                    validatePostReferences(results);
                    _logTiming.debug(MapNodeImpl.this + " Validate doc refs start");
                    validateDocRefs();
                    // Only do the incarnation values once everything is done
                    _logTiming.debug(MapNodeImpl.this + " Validate update last incarnations start");
                    updateLastIncarnations(results);
                } finally {
                    // Write/send out any deferred changes
                    if (wasDirty) {
                        getRuntime().removeDeferredSaveNode(MapNodeImpl.this);
                    }
                    _logTiming.debug(MapNodeImpl.this + " Validate end deferred save processing start");
                    getRuntime().endDeferredSaveMode(null);
                    _logTiming.debug(MapNodeImpl.this + " Validate end deferred save processing end");
                    MapElemNode.setThreadUiValidateOptions(0);
                }
            }
        }, Messages.MapNodeImpl_ValidatingMap, 4
                | (((valOptions & 0x20) != 0) ? 64 : 0));

        // Don't keep the results if we were not parsed
        if (parsingState == 0) {
            _lastValidateResults = null;
        }

        // Without bit 0x20 the editor is refreshed, and only if this map is its current main node.
        if ((uiValidateOptions & 0x20) == 0) {

            if (getEditor() != null && getEditor().getCurrentMainNode() == this) {
                // don't do if this is a silent update
                getEditor().refreshCurrentMainNode();
            }
        }
        _log.debug("validate: " + this
                + " COMPLETE ---------------------");
        _logTiming.debug(this + " Validate end");
    }

    protected void validateDocRefs() {
        // Both trees are checked first; then each side with a structure pulls document paths from
        // it through addStructDocRefs with type 1 or 2.
        validateDocRefs(_inputMapElem, true);
        validateDocRefs(_outputMapElem, false);

        if (_inputStruct != null) {
            addStructDocRefs(1);
        }
        if (_outputStruct != null) {
            addStructDocRefs(2);
        }
    }

    /**
     * Hook for subclasses; doValidate also calls it alone under bit 0x1000.
     */
    protected void validateReferences(int valOptions, ExecutionStatus results) {
        // Empty in the base class
    }

    @Override
    public void parseExprTreesAfterImportSubclass(
            ExecutionStatusInternal results, int userData) {
        // Output tree first, then input, each passing the same code 106 that processExprsToAdd
        // uses for parse failures.
        if (_outputMapElem != null) {
            _outputMapElem.parseExprTreesAfterImport(results, null,
                    106);
        }

        if (_inputMapElem != null) {
            _inputMapElem.parseExprTreesAfterImport(results, null,
                    106);
        }
    }

    protected void validatePostReferences(ExecutionStatus results) {
        // Queued expressions are applied before any tree is parsed or validated, so the validation
        // below sees them.
        int validateExprUserData = 0;
        // This must be done first
        processExprsToAdd((ExecutionStatusInternal) results);

        // Parsing is skipped only after a first full parse and when both structures are unchanged;
        // with a side lacking a structure, checkSkipStruct fails and the trees are parsed every
        // time. A parse also sets bit 0x100000, so validateExprTrees resets the used state.
        if (_hadInitialValidation && checkSkipStruct(getInputStruct(),
                1, null)
                && checkSkipStruct(getOutputStruct(), 2, null)) {
            _log
                    .debug("validateReferences: SKIPPED expr tree validation: "
                            + this);
        } else {
            _log.debug("validateReferences: expr tree validation: " + this);
            AppEditorHelper
                    .reportProgress(Messages.StandardMapNodeImpl_InitialValidationOfMapExprs);
            parseExprTreesAfterImport((ExecutionStatusImpl) results, null, 0);
            validateExprUserData |= 0x100000;
            _hadInitialValidation = true;
        }
        AppEditorHelper
                .reportProgress(Messages.StandardMapNodeImpl_ValidationOfMapExprs);
        validateExprTrees((ExecutionStatusImpl) results,
                validateExprUserData);
        // Cleared after every expression pass, whether or not parsing ran.
        setNeedInitFromParent(false);
    }

    protected void addStructDocRefs(int type) {
        // For each reference of the given side type with no file of its own, copies the full path
        // of the structure's type-0 reference for the same element. References without a map
        // element, with a missing or deleted structure, or with no matching structure reference or
        // file are left unchanged.
        List docRefs = getDocRefs(type);
        Iterator it = docRefs.iterator();
        while (it.hasNext()) {
            DocRefNode docRef = (DocRefNode) it.next();
            // If the doc is defined here, nothing to pull in
            if (docRef.getDocFile() != null) {
                continue;
            }

            // First, get the map element
            MapElemNode mapElemNode = (MapElemNode) docRef.getElemNode();
            if (mapElemNode == null) {
                continue;
            }

            // Now determine the struct, input or output
            StructNode struct = docRef.getStructNode();
            if (struct == null || struct.isDeleted()) {
                continue;
            }
            // Find the matching doc reference in the structure
            DocRefNode structDocRef = struct.getDocRef(0, mapElemNode
                    .getElemNode());
            if (structDocRef == null) {
                continue;
            }

            IFile doc = structDocRef.getDocFile();
            if (doc != null) {
                docRef.setDocFullPath(doc.getFullPath());
            }
        }
    }

    @Override
    public void addStructToMap(StructNode structNode, boolean input) {
        if (_log.isDebugEnabled()) {
            _log.debug("addStructToMap: " + structNode);
        }

        // The side's namespace delegate is replaced with a new one, dropping any imported
        // namespaces, and the structure's visibility setting is copied.
        ElemNode elemNode = structNode.getRootElem();
        if (input) {
            _inputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _inputShowOnlyVisibleElems = structNode.isShowOnlyVisibleElems();
        } else {
            _outputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _outputShowOnlyVisibleElems = structNode.isShowOnlyVisibleElems();
        }

        // These results are never returned to the caller; they reach only the side's cached
        // snapshot inside validateStructure.
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        int side;
        if (input) {
            // setInputStruct and setOutputStruct may themselves revalidate when a structure was
            // already set, before the new map root exists.
            setInputStruct(structNode);
            side = 1;
        } else {
            setOutputStruct(structNode);
            side = 2;
        }

        MapElemNode mapElemNode = null;
        // The root map element is created from type 200 and marked used even if setupFromElemNode
        // reported problems; a structure with no root leaves the side with no map element and
        // skips validation.
        if (elemNode != null) {
            // Create the map element for the root
            BaseTypeNode partnerType = findType(200);
            mapElemNode = (MapElemNode) partnerType.createNode();
            mapElemNode.setupFromElemNode(this, elemNode, results, input, true);
            // If there was an error, proceed anyway

        }
        if (mapElemNode != null) {
            mapElemNode.setUsed(true);
        }
        if (input) {
            setInputMapElem(mapElemNode);
        } else {
            setOutputMapElem(mapElemNode);
        }

        if (elemNode == null) {
            return;
        }

        // Depth 0 limits this first validation unless the structure requires full map validation,
        // where -1 means no limit. The 8192 passed below equals 0x2000, the full-pass bit.
        int depth = 0;
        if (elemNode.getStructNode().requiresFullMapValidation()) {
            depth = -1;
        }

        validateStructure(8192, elemNode.getStructNode(),
                mapElemNode, side, depth, results);
        validateDocRefs();
    }

    @Override
    public void addBuiltinStruct(String structPath, final boolean side) {

        RuntimeEngineInternal runtime = (RuntimeEngineInternal) getRuntime();

        // The structure is looked up in the runtime's builtin project; the add then runs under the
        // wait cursor with flag 2.
        final StructNode dpStruct = runtime.findStruct(runtime
                .getBuiltinProject(), structPath);
        if (dpStruct == null) {
            Util.impossible("BuiltIn structure: " + structPath + " is missing");
        }

        getRuntime().showWaitCursorWhile(new Runnable() {
            @Override
            public void run() {
                addStructToMap(dpStruct, side);
            }
        }, 2);
    }

    @Override
    public void beforeSave() {
        // After the inherited preparation, uiValidate(32) runs and then both map trees prepare
        // themselves for saving.
        super.beforeSave();
        uiValidate(32);
        if (_inputMapElem != null) {
            _inputMapElem.beforeSave();
        }
        if (_outputMapElem != null) {
            _outputMapElem.beforeSave();
        }
    }

    @Override
    public void created(TreeActionCommon cAction) {
        super.created(cAction);
        // A new map is validated on creation only when it already has children.
        if (getChildCount() > 0) {
            uiValidate(0);
        }
    }

    protected void validateAfterStructChange() {
        // The editor's stored status for this map is cleared before uiValidate runs with this map
        // and flag 2.
        getEditor().forgetExecStatus(this);
        uiValidate(0, this, 2);
    }

    @Override
    public String getInputStructUserName() {
        return _inputStructUserName;
    }

    @Override
    public String getOutputStructUserName() {
        return _outputStructUserName;
    }

    @Override
    public StructNode getInputStruct() {
        return _inputStruct;
    }

    protected void setInputStructInternal(StructNode argInputStruct) {
        _inputStruct = argInputStruct;

        // With no stored number the structure's default representation is adopted, which also sets
        // the number; with a number stored and the structure removed, the number is reset to 0
        // without touching the representation. Example: number 0 and a default representation of
        // type number 5 leave number 5.
        if (_inputRepNumber == 0) {
            // Choose a default REP
            if (_inputStruct != null) {
                setInputRep(_inputStruct.getDefaultRep());
            } else {
                setInputRep(null);
            }
        } else if (_inputStruct == null) {
            _inputRepNumber = 0;
        }
        if (_inputStruct != null && _inputStruct.isExecutable()) {
            _inputStructIsExecutable = true;
        } else {
            _inputStructIsExecutable = false;
        }
        // The user name is only overwritten, never cleared, so it survives setting a null
        // structure.
        if (_inputStruct != null) {
            _inputStructUserName = _inputStruct.getUserName();
        }
        // Force a re-validate
        _lastValidateStructInc[1] = -1;
    }

    @Override
    public void setInputStruct(StructNode argInputStruct) {
        StructNode oldStruct = _inputStruct;
        setInputStructInternal(argInputStruct);

        // Only replacing an existing structure triggers immediate revalidation; the first
        // structure on a side waits for the next validation. The dependency manager, when present,
        // is told in both cases.
        if (oldStruct != null) {
            // Force a re-validate
            _lastValidateStructInc[1] = -1;
            validateAfterStructChange();
        }
        if (getDependencyManager() != null) {
            getDependencyManager().referencedFilesChanged(this);
        }
    }

    @Override
    public StructNode getOutputStruct() {
        return _outputStruct;
    }

    protected void setOutputStructInternal(StructNode argOutputStruct) {
        _outputStruct = argOutputStruct;

        // Same rules as setInputStructInternal, for the output side and cache slot 2.
        if (_outputRepNumber == 0) {
            // Choose a default REP
            if (_outputStruct != null) {
                setOutputRep(_outputStruct.getDefaultRep());
            } else {
                setOutputRep(null);
            }
        } else if (_outputStruct == null) {
            _outputRepNumber = 0;
        }
        if (_outputStruct != null && _outputStruct.isExecutable()) {
            _outputStructIsExecutable = true;
        } else {
            _outputStructIsExecutable = false;
        }
        if (_outputStruct != null) {
            _outputStructUserName = _outputStruct.getUserName();
        }
        // Force a re-validate
        _lastValidateStructInc[2] = -1;
    }

    @Override
    public void setOutputStruct(StructNode argOutputStruct) {
        StructNode oldStruct = _outputStruct;
        setOutputStructInternal(argOutputStruct);

        if (oldStruct != null) {
            _lastValidateStructInc[2] = -1;
            validateAfterStructChange();
        }
        if (getDependencyManager() != null) {
            getDependencyManager().referencedFilesChanged(this);
        }
    }

    @Override
    public NamespaceHolderDelegate getInputNamespaceHolderDelegate() {
        return _inputNsHolderDelegate;
    }

    @Override
    public void setInputNamespaceHolderDelegate(NamespaceHolderDelegate nsd) {
        _inputNsHolderDelegate = nsd;
    }

    @Override
    public NamespaceHolderDelegate getOutputNamespaceHolderDelegate() {
        return _outputNsHolderDelegate;
    }

    @Override
    public void setOutputNamespaceHolderDelegate(NamespaceHolderDelegate nsd) {
        _outputNsHolderDelegate = nsd;
    }

    @Override
    public MapElemNode getInputMapElem() {
        return _inputMapElem;
    }

    @Override
    public void setInputMapElem(MapElemNode argInputMapElem) {
        _inputMapElem = argInputMapElem;
    }

    @Override
    public MapElemNode getOutputMapElem() {
        return _outputMapElem;
    }

    @Override
    public void setOutputMapElem(MapElemNode argOutputMapElem) {
        _outputMapElem = argOutputMapElem;
    }

    @Override
    public RepNode getEffectiveInputRep() {
        // Prefers the chosen representation, then the structure's default, else null.
        if (_inputRep != null) {
            return _inputRep;
        }
        if (_inputStruct != null) {
            return _inputStruct.getDefaultRep();
        } else {
            return null;
        }
    }

    @Override
    public RepRuntime getEffectiveInputRepRuntime() {
        // Prefers the stored runtime, then the structure's effective runtime, else null.
        if (_inputRepRuntime != null) {
            return _inputRepRuntime;
        }
        if (_inputStruct != null) {
            return _inputStruct.getEffectiveRepRuntime();
        } else {
            return null;
        }
    }

    @Override
    public RepRuntime getInputRepRuntime() {
        return _inputRepRuntime;
    }

    @Override
    public RepRuntime getOutputRepRuntime() {
        return _outputRepRuntime;
    }

    @Override
    public RepRuntime getInputXmlRepRuntime() {
        return _inputXmlRepRuntime;
    }

    @Override
    public RepRuntime getOutputXmlRepRuntime() {
        return _outputXmlRepRuntime;
    }

    @Override
    public RepNode getInputRep() {
        return _inputRep;
    }

    @Override
    public void setInputRep(RepNode inputRep) {
        // Keeps representation, runtime and number in step. The XML runtime is replaced only by an
        // XML runtime and cleared only when the representation is null, so choosing a non-XML
        // representation keeps the previous XML runtime. The map is marked modified only when the
        // number changes: 0 to 5 marks it, a representation of the same type does not.
        int oldRepNumber = _inputRepNumber;
        _inputRep = inputRep;
        if (_inputRep != null) {
            // The default rep runtime may get replaced
            _inputRepRuntime = inputRep.getRepRuntime();

            _inputRepNumber = _inputRep.getTypeNumber();
            if (_inputRepRuntime instanceof XmlRepRuntimeImpl) {
                _inputXmlRepRuntime = _inputRepRuntime;
            }
        } else {
            _inputRepRuntime = null;
            _inputRepNumber = 0;
            _inputXmlRepRuntime = null;
        }
        // Another representation is a change of the map, saved with it
        if (_inputRepNumber != oldRepNumber) {
            modified(0);
        }
    }

    @Override
    public void setInputRepRuntime(RepRuntime inputRep) {
        // Sets only the runtime; the representation, its number and the XML runtime stay as they
        // are.
        _inputRepRuntime = inputRep;
    }

    @Override
    public void setInputXmlRepRuntime(RepRuntime inputRep) {
        _inputXmlRepRuntime = inputRep;
    }

    @Override
    public RepNode getEffectiveOutputRep() {
        if (_outputRep != null) {
            return _outputRep;
        }
        if (_outputStruct != null) {
            return _outputStruct.getDefaultRep();
        } else {
            return null;
        }
    }

    @Override
    public RepRuntime getEffectiveOutputRepRuntime() {
        if (_outputRepRuntime != null) {
            return _outputRepRuntime;
        }
        if (_outputStruct != null) {
            return _outputStruct.getEffectiveRepRuntime();
        } else {
            return null;
        }
    }

    @Override
    public RepNode getOutputRep() {
        return _outputRep;
    }

    @Override
    public void setOutputRep(RepNode outputRep) {
        // Output counterpart of setInputRep, with the same rules.
        int oldRepNumber = _outputRepNumber;
        _outputRep = outputRep;
        if (_outputRep != null) {
            _outputRepRuntime = outputRep.getRepRuntime();
            _outputRepNumber = _outputRep.getTypeNumber();
            if (_outputRepRuntime instanceof XmlRepRuntimeImpl) {
                _outputXmlRepRuntime = _outputRepRuntime;
            }
        } else {
            _outputRepRuntime = null;
            _outputRepNumber = 0;
            _outputXmlRepRuntime = null;
        }
        // Another representation is a change of the map, saved with it
        if (_outputRepNumber != oldRepNumber) {
            modified(0);
        }
    }

    @Override
    public void setOutputRepRuntime(RepRuntime outputRep) {
        _outputRepRuntime = outputRep;
    }

    @Override
    public void setOutputXmlRepRuntime(RepRuntime outputRep) {
        _outputXmlRepRuntime = outputRep;
    }

    @Override
    public Set<ExprMapElemRefNode> getInvalidMapElemRefs() {
        return _invalidMapElemRefs;
    }

    @Override
    public void setInvalidMapElemRefs(
            Set<ExprMapElemRefNode> invalidMapElemRefs) {
        _invalidMapElemRefs = invalidMapElemRefs;
    }

    @Override
    public void addInvalidMapElemRef(ExprMapElemRefNode invalidMapElemRef) {
        // The set is created on first use; validateExprTrees replaces it with null before each
        // walk.
        if (_invalidMapElemRefs == null) {
            _invalidMapElemRefs = new HashSet<ExprMapElemRefNode>();
        }
        _invalidMapElemRefs.add(invalidMapElemRef);
    }

    @Override
    public void removeInvalidMapElemRef(ExprMapElemRefNode invalidMapElemRef) {
        // A null set means nothing has been recorded, so removal does nothing.
        if (_invalidMapElemRefs == null) {
            return;
        }
        _invalidMapElemRefs.remove(invalidMapElemRef);
    }

    @Override
    public boolean isInputShowOnlyVisibleElems() {
        return _inputShowOnlyVisibleElems;
    }

    @Override
    public void setInputShowOnlyVisibleElems(boolean show) {
        _inputShowOnlyVisibleElems = show;
    }

    @Override
    public boolean isOutputShowOnlyVisibleElems() {
        return _outputShowOnlyVisibleElems;
    }

    @Override
    public void setOutputShowOnlyVisibleElems(boolean show) {
        _outputShowOnlyVisibleElems = show;
    }

    @Override
    public void setUseStructValidation(boolean structValidation) {
        _useStructValidation = structValidation;
    }

    @Override
    public boolean isUseStructValidation() {
        return _useStructValidation;
    }

    @Override
    public void setUseOutputValidation(boolean outputValidation) {
        _useOutputValidation = outputValidation;
    }

    @Override
    public boolean isUseOutputValidation() {
        return _useOutputValidation;
    }

    @Override
    public List<String> getValueSets() {
        return _valueSets;
    }

    @Override
    public void setValueSets(List<String> valueSets) {
        // The caller's list is stored as given; import replaces it and recreates the default when
        // none was read.
        _valueSets = valueSets;
    }

    @Override
    public Map<String, String> getValueSetKeys() {
        return _valueSetKeys;
    }

    @Override
    public void setValueSetKeys(Map<String, String> valueSetKeys) {
        _valueSetKeys = valueSetKeys;
    }

    public IFolder getInputDocFolder() {
        return _inputDocFolder;
    }

    public void setInputDocFolder(IFolder inputDocFolder) {
        _inputDocFolder = inputDocFolder;
    }

    public IFolder getOutputDocFolder() {
        return _outputDocFolder;
    }

    public void setOutputDocFolder(IFolder outputDocFolder) {
        _outputDocFolder = outputDocFolder;
    }

    public boolean isInputUseMapForDocs() {
        return _inputUseMapForDocs;
    }

    public void setInputUseMapForDocs(boolean inputUseMapForDocs) {
        _inputUseMapForDocs = inputUseMapForDocs;
    }

    public boolean isOutputUseMapForDocs() {
        return _outputUseMapForDocs;
    }

    public void setOutputUseMapForDocs(boolean outputUseMapForDocs) {
        _outputUseMapForDocs = outputUseMapForDocs;
    }

    @Override
    public boolean isUseMapForDocs(DocRefNode docRef) {
        // The side is picked by the reference's map element, as in getDocFolder.
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput()) {
            return _inputUseMapForDocs;
        }
        return _outputUseMapForDocs;
    }

    @Override
    public void setUseMapForDocs(DocRefNode docRef, boolean use) {
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput()) {
            setInputUseMapForDocs(use);
        } else {
            setOutputUseMapForDocs(use);
        }
    }

    /**
     * Cleared at the end of every validatePostReferences.
     */
    public void setNeedInitFromParent(boolean needInit) {
        _needInitFromParent = needInit;
    }

    public boolean isNeedInitFromParent() {
        return _needInitFromParent;
    }

    @Override
    public boolean isAllowsInputStruct() {
        // Each side may have a structure, selectable documents and a shown tree in this class.
        return true;
    }

    @Override
    public boolean isAllowsOutputStruct() {
        return true;
    }

    @Override
    public boolean isAllowsSelectInputDoc() {
        return true;
    }

    @Override
    public boolean isAllowsSelectOutputDoc() {
        return true;
    }

    @Override
    public boolean isAllowsShowInput() {
        return true;
    }

    @Override
    public boolean isAllowsShowOutput() {
        return true;
    }

    @Override
    public TransactionProperties getTransactionProperties() {
        return _transactionProperties;
    }

    @Override
    public void setTransactionProperties(TransactionProperties transactionProperties) {
        _transactionProperties = transactionProperties;
    }

    @Override
    public TransactionProperties.TransactionSupport getTransactionSupport() {
        // Returns null when no properties exist, while the setter below passes that case to
        // Util.impossible.
        if (_transactionProperties != null) {
            return _transactionProperties.getTransactionSupport();
        }
        return null;
    }

    @Override
    public void setTransactionSupport(TransactionProperties.TransactionSupport ts) {
        if (_transactionProperties != null) {
            _transactionProperties.setTransactionSupport(ts);
        } else {
            Util.impossible("Attempt to set TransactionSupport with no TransactionProperties");
        }
    }

    @Override
    public String getTestRunName() {
        // Picks a name in priority order: none without an output structure; the effective output
        // representation's name if it does not support documents; the name the output structure
        // reports for non-document output; otherwise the first name found by searching the output
        // tree.
        if (getOutputStruct() == null) {
            return null;
        }

        RepNode rep = getEffectiveOutputRep();
        if (rep != null && !rep.isSupportsDocuments()) {
            return rep.getName();
        }
        String name = getOutputStruct().producesNonDocumentOutput();
        if (name != null) {
            return name;
        }

        // Look for a name in the output map elements
        return searchForTestRunName(getOutputMapElem());
    }

    /**
     * Depth-first, this element before its children: a non-document io representation yields its
     * name, and a document one whose expression in slot 5 writes externally yields the
     * external-output message. Otherwise the children are searched in order and the first non-null
     * name wins.
     */
    protected String searchForTestRunName(MapElemNode mapElem) {

        // What kind of io rep do we have?
        RepRuntime rep = mapElem.getEffectiveIoRep(0, true);

        if (rep != null) {
            if (!rep.isSupportsDocuments()) {
                return rep.getName();
            }

            ExprNode ioExpr = mapElem.getExpr(5);
            IoNode ioNode = (IoNode) ioExpr.getFunc();
            if (ioNode.isWriteExternal()) {
                return Messages.MapNodeImpl_ExternalOutput;
            }
        }

        String testRunName = null;
        int len = mapElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            testRunName = searchForTestRunName((MapElemNode) mapElem
                    .getReadOnlyChildAt(i));
            if (testRunName != null) {
                return testRunName;
            }
        }

        return null;
    }

    @Override
    public void doOpen() {
        // With an editor, each side that has map elements but lost its structure asks the user for
        // one and is marked for revalidation; validation then runs before the inherited open.
        if (getEditor() != null) {

            // If the input or output struct is missing, ask the
            // user for a struct
            if (getInputStruct() == null && getInputMapElem() != null) {
                ((RuntimeEditor) getEditor()).askMapStruct(this, true);
                // We need to re-validate
                _lastValidateStructInc[1] = -1;
            }
            if (getOutputStruct() == null && getOutputMapElem() != null) {
                ((RuntimeEditor) getEditor()).askMapStruct(this, false);
                // We need to re-validate
                _lastValidateStructInc[2] = -1;
            }
        }
        uiValidate(0);
        super.doOpen();
    }

    /**
     * Only the overall cached result is dropped; the per-side caches and incarnations stay.
     */
    public void doClose() {
        // Don't keep the results of the last validation
        _lastValidateResults = null;
    }

    /**
     * Any modification clears the whole-map cache and drops the cached runtime, so the next
     * validate and getMapRuntime start over.
     */
    @Override
    protected void modifiedSubclass(int options) {
        // So we definitely re-validate.
        _lastValidateInc = -1;
        resetMapRuntime();
    }

    public int getPreferredTransferAction(IBaseTree tree, int transferAction,
            BaseNode targetNode) {
        // A MapRef header only links to the map
        if (targetNode instanceof MapRefHeaderNode) {
            // When the target is a map reference header, any request with bit 1 set becomes action
            // 2. Example: 3 becomes 2, while 2, or any target of another kind, passes through
            // unchanged.
            if ((transferAction & 1) != 0) {
                return 2;
            }
        }
        // Other than that, we do the standard
        return transferAction;
    }

    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
            int transferAction) throws PasteException {
        // After the inherited checks only structures are restricted: one may not be pasted onto a
        // side tree that already has a structure.
        super.allowsPaste(tree, pasteCandidate, transferAction);

        // Reflect the code in doPasteSubclass
        if (!(pasteCandidate instanceof StructNode)) {
            return;
        }
        if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN
                && getInputStruct() != null) {
            throw new PasteException(
            		Messages.MapNodeImpl_AStructMayNotBePastedHere);
        }
        if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_OUT
                && getOutputStruct() != null) {
            throw new PasteException(
            		Messages.MapNodeImpl_AStructMayNotBePastedHere);
        }
    }

    @Override
    protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode,
            int transferAction, int position, String newName,
            TreeActionComposite outerCAction) throws PasteException {
        // On any tree other than the two side trees the inherited paste runs, except for
        // structures.
        _log.debug("doPasteSubclass: " + tree + " node: " + sourceNode);

        // Dropping on a struct tree adds the struct to the map
        if (tree.getType() != RuntimeEditor.TREE_TYPE_MAPELEM_IN
                && tree.getType() != RuntimeEditor.TREE_TYPE_MAPELEM_OUT) {
            // A struct can't be dropped anywhere else on the map
            if (sourceNode.getTypeNumber() == 150) {
                // Type number 150 is the type also passed when structure references are imported.
                throw new PasteException(
                		Messages.MapNodeImpl_AStructMayNotBePastedHere);

            }
            super.doPasteSubclass(tree, sourceNode, transferAction, position,
                    newName, outerCAction);
            return;
        }
        // On a side tree only a structure with a root element may be dropped.
        if (!(sourceNode instanceof StructNode)) {
            throw new PasteException(Messages.MapNodeImpl_OnlyStructsMayBePastedHere);
        }

        StructNode structSourceNode = (StructNode) sourceNode;
        ElemNode rootElem = structSourceNode.getRootElem();
        if (rootElem == null) {
            throw new PasteException(Messages.MapNodeImpl_StructNeedsRoot,
					true);
        }

        String label = "";
        // A readable label is built only when GUI updates are on; otherwise it stays empty.
        if (!getRuntime().isSuppressGuiUpdate()) {
            // if GUI is active for editing, then we provide a nice name
            label = Messages.MapNodeImpl_DropStruct + structSourceNode
                    + Messages.MapNodeImpl_to + tree.getName();
        }
        // The drop is performed as action DROP_STRUCT_TO_IO so it can be undone. When there is an outer
        // composite action, it is added there first, so undo covers it.
        TreeAction action = new TransformTreeAction(label,
                TransformTreeActions.DROP_STRUCT_TO_IO, tree, getEditor());
        if (outerCAction != null) {
            outerCAction.add(action);
        }
        // The structure is the source and this map the target, with transfer action 2; doAction
        // below does the actual work.
        action.setSourceNode(structSourceNode);
        action.setTargetNode(this);
        action.setTransferAction(2);
        action.doAction();
    }

    @Override
    public void doAction(TreeAction action) {
        _log.debug("doAction: " + action);
        IBaseTree tree = action.getTree();
        int actionEnum = action.getAction();

        switch (actionEnum) {
        case TransformTreeActions.DROP_STRUCT_TO_IO:
            // Adds the structure to the side matching the tree, then records the side's new root
            // as the action's new node and refreshes the editor.
            StructNode structSourceNode = (StructNode) action.getSourceNode();
            MapElemNode rootMapElem;
            if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN) {
                addStructToMap(structSourceNode, true);
                rootMapElem = getInputMapElem();
            } else {
                addStructToMap(structSourceNode, false);
                rootMapElem = getOutputMapElem();
            }
            action.setNewNode(rootMapElem);

            getEditor().refreshCurrentMainNode();

            break;
        default:
            super.doAction(action);
            break;
        }
    }

    @Override
    public void undoAction(TreeAction action) {
        IBaseTree tree = action.getTree();
        int actionEnum = action.getAction();

        switch (actionEnum) {
        case TransformTreeActions.DROP_STRUCT_TO_IO:
            // The map element is cleared before the structure, so any revalidation that
            // setInputStruct or setOutputStruct triggers for an existing structure finds the side
            // without map elements and skips it.
            if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN) {
                setInputMapElem(null);
                setInputStruct(null);
            } else {
                setOutputMapElem(null);
                setOutputStruct(null);
            }
            getEditor().refreshCurrentMainNode();
            break;
        default:
            super.undoAction(action);
            break;
        }
    }

    @Override
    public Object cloneNode(int reason) {
        // Both map trees are copied through cloneTree with the same reason, and the copies replace
        // the clone's roots.
        MapNodeImpl mapNew = (MapNodeImpl) super.cloneNode(reason);
        if (_inputMapElem != null) {
            mapNew._inputMapElem = (MapElemNode) _inputMapElem
                    .cloneTree(reason);
        }
        if (_outputMapElem != null) {
            mapNew._outputMapElem = (MapElemNode) _outputMapElem
                    .cloneTree(reason);
        }

        return mapNew;
    }

    @Override
    public void postCloneFixup(BaseNode newReposNode, int level) {
        // Both trees are adjusted against this map with level 0, then the inherited fixup runs
        // with this map in place of newReposNode.
        if (_inputMapElem != null) {
            _inputMapElem.postCloneFixup(this, 0);
        }
        if (_outputMapElem != null) {
            _outputMapElem.postCloneFixup(this, 0);
        }
        super.postCloneFixup(this, level);
    }

    @Override
    public void setProjectNode(IProject project) {
        super.setProjectNode(project);
        // References are resolved again for the new project and stored through the public setters,
        // which may revalidate and notify the dependency manager.
        setInputStruct((StructNode) fixReferenceForThisProject(_inputStruct));
        setOutputStruct((StructNode) fixReferenceForThisProject(_outputStruct));
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // Properties are written under fixed names that doImportProperties and doImportObjects
        // read back; representation numbers are written only when non-zero and namespace lists
        // only when a delegate exists. Inherited state is written last.
        final int version = 11;
        context.exportVersion(NodeTypeNumbers.MAP, version);

        context.exportPropByRef(_inputStruct, "inStruct");
        context.exportPropByRef(_outputStruct, "outStruct");

        context.exportObject(_inputMapElem, "inputMapElem");
        context.exportObject(_outputMapElem, "outputMapElem");

        if (_inputRepNumber != 0) {
            context.exportPropInt(_inputRepNumber, "inputRep");
        }
        if (_outputRepNumber != 0) {
            context.exportPropInt(_outputRepNumber, "outputRep");
        }
        if (_inputNsHolderDelegate != null) {
            _inputNsHolderDelegate.doExport(context, "inputNsList");
        }
        if (_outputNsHolderDelegate != null) {
            _outputNsHolderDelegate.doExport(context, "outputNsList");
        }
        // Written even when no next map is set.
        context.exportPropByRef(_nextMap, "nextMap");

        context.exportPropBoolean(_inputShowOnlyVisibleElems,
                "inputShowOnlyVisibleElems");
        context.exportPropBoolean(_outputShowOnlyVisibleElems,
                "outputShowOnlyVisibleElems");

        if (_inputDocFolder != null) {
            String docFolderStr = _inputDocFolder.getFullPath()
                    .toPortableString();
            context.exportPropString(docFolderStr,
                    "inputDocFolder");
        }
        if (_outputDocFolder != null) {
            String docFolderStr = _outputDocFolder.getFullPath()
                    .toPortableString();
            context.exportPropString(docFolderStr,
                    "outputDocFolder");
        }
        context.exportPropBoolean(_inputUseMapForDocs, "inputUseMapForDocs");
        context
                .exportPropBoolean(_outputUseMapForDocs, "outputUseMapForDocs");
        context.exportPropBoolean(_useStructValidation, "useStructValidation");
        context.exportPropBoolean(_useOutputValidation, "useOutputValidation");

        if (_transactionProperties != null) {
            _transactionProperties.doExport(context);
        }

        context.exportObject(_inputRepRuntime, "inputRepRuntime");
        context.exportObject(_outputRepRuntime, "outputRepRuntime");

        context.exportListOfStrings(_valueSets, "valueSets");
        context.exportMapOfStrings(_valueSetKeys, "valueSetKeys");

        context.exportObject(_inputXmlRepRuntime, "inputXmlRepRuntime");
        context.exportObject(_outputXmlRepRuntime, "outputXmlRepRuntime");
        context.exportPropBoolean(_inputStructIsExecutable,
                "inputStructIsExecutable");
        context.exportPropBoolean(_outputStructIsExecutable,
                "outputStructIsExecutable");

        // User names for the structures
        context.exportPropString(_inputStructUserName, "inputStructUserName");
        context
                .exportPropString(_outputStructUserName, "outputStructUserName");

        super.doExport(context);
    }

    // Used during import
    private String _inputDoc;
    private String _sampleOutputDoc;
    /**
     * Import-time state: doImportProperties stores the version and the two old document paths, and
     * doImportObjects reads them afterwards, so properties must be imported before objects.
     */
    private int _version;

    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException {

        // The version read here gates the rest: representation numbers as integers from 8, the
        // next map from 7, representation runtimes and value sets from 10, and documents stored on
        // the map up to 3.
        _version = context.importVersion(NodeTypeNumbers.MAP, 11);

        _inputStructIsExecutable = context
                .importPropBoolean("inputStructIsExecutable");
        _outputStructIsExecutable = context
                .importPropBoolean("outputStructIsExecutable");

        // Get the struct user name always
        _inputStructUserName = context.importPropString("inputStructUserName");
        _outputStructUserName = context
                .importPropString("outputStructUserName");

        boolean skipStructs = false;
        // Structures are dropped only for version 10 or later, when the subclass asks for it and
        // neither side was executable; otherwise they are resolved, and each found structure's
        // current user name replaces the stored one.
        if (_version >= 10 && skipStructsOnImport() && !_inputStructIsExecutable
                && !_outputStructIsExecutable) {
            skipStructs = true;
        }
        if (!skipStructs) {
            _inputStruct = (StructNode) context.importPropByRef("inStruct",
                    150);
            _outputStruct = (StructNode) context.importPropByRef("outStruct",
                    150);
            // If we found the struct, use its user name
            if (_inputStruct != null) {
                _inputStructUserName = _inputStruct.getUserName();
            }
            if (_outputStruct != null) {
                _outputStructUserName = _outputStruct.getUserName();
            }
        }

        if (_version >= 8) {
            // The rep type numbers
            _inputRepNumber = context.importPropInt("inputRep");
            _outputRepNumber = context.importPropInt("outputRep");
        } else {
            // Older versions used the type name.
            String typeStr = context.importPropString("inputRep");
            // Before version 8 the representation was stored as an old type name, converted here
            // to its type number.
            if (typeStr != null) {
                _inputRepNumber = context.getRuntime().getOldType(typeStr)
                        .getTypeNumber();
            }
            typeStr = context.importPropString("outputRep");
            if (typeStr != null) {
                _outputRepNumber = context.getRuntime().getOldType(typeStr)
                        .getTypeNumber();
            }
        }
        _inputShowOnlyVisibleElems = context
                .importPropBoolean("inputShowOnlyVisibleElems");
        _outputShowOnlyVisibleElems = context
                .importPropBoolean("outputShowOnlyVisibleElems");

        // Older versions stored the docs directly in the map
        if (_version <= 3) {
            _inputDoc = context.importPropString("inputDoc");
            _sampleOutputDoc = context.importPropString("sampleOutputDoc");
        }

        if (_version >= 7) {
            _nextMap = (MapNode) context.importPropByRef("nextMap",
                    190);
        }

        String docFolderStr = context.importPropString("inputDocFolder");
        if (docFolderStr != null) {
            _inputDocFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(
                    new Path(docFolderStr));
        }
        docFolderStr = context.importPropString("outputDocFolder");
        if (docFolderStr != null) {
            _outputDocFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(
                    new Path(docFolderStr));
        }
        _inputUseMapForDocs = context.importPropBoolean("inputUseMapForDocs");
        _outputUseMapForDocs = context
                .importPropBoolean("outputUseMapForDocs");
        _useStructValidation = context.importPropBoolean("useStructValidation");
        _useOutputValidation = context.importPropBoolean("useOutputValidation");

        // Transaction properties read their own fields, given the same version.
        _transactionProperties.doImportProperties(context, _version);

        // Older maps need runtime validation
        if (_version < 10) {
            // Maps before version 10 are flagged as needing runtime validation.
            _needsRuntimeValidation = true;
        }
        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {
        if (_version >= 1) {
            // Version 0 files carry no map element trees.
            _inputMapElem = (MapElemNode) context.importObject("inputMapElem");
            _outputMapElem = (MapElemNode) context
                    .importObject("outputMapElem");
        }
        if (_version >= 5) {
            // Both delegates are always created; only from version 5 are they filled from the
            // stored lists.
            _inputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _inputNsHolderDelegate.doImport(context, "inputNsList");
            _outputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _outputNsHolderDelegate.doImport(context, "outputNsList");
        } else {
            _inputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _outputNsHolderDelegate = new NamespaceHolderDelegate(this);
        }

        if (_version >= 10) {
            _inputRepRuntime = (RepRuntime) context.importObject("inputRepRuntime");
            _outputRepRuntime = (RepRuntime) context.importObject("outputRepRuntime");
            _inputXmlRepRuntime = (RepRuntime) context.importObject("inputXmlRepRuntime");
            _outputXmlRepRuntime = (RepRuntime) context.importObject("outputXmlRepRuntime");
            _valueSets = context.importListOfStrings("valueSets");
            _valueSetKeys = context.importMapOfStrings("valueSetKeys",
                    new HashMap<String, String>());
        }

        // Before version 11 no separate XML runtimes were stored, so an XML representation runtime
        // takes that role.
        if (_version < 11) {
            // Fixup the XML REPs
            if (_inputRepRuntime instanceof XmlRepRuntimeImpl) {
                _inputXmlRepRuntime = _inputRepRuntime;
            }

            if (_outputRepRuntime instanceof XmlRepRuntimeImpl) {
                _outputXmlRepRuntime = _outputRepRuntime;
            }
        }

        // Make sure the value sets exist
        if (_valueSets == null) {
            // A missing value set list, from an old version or when none was read, is rebuilt with
            // its single default entry.
            createValueSetObjects();
        }

        // The inherited import runs before the conversions below, because they work on the map's
        // children, such as the document header.
        super.doImportObjects(context);

        // Older maps stored the docs directly in the map, convert them
        // to doc references
        if (_version <= 3) {
            // Convert the doc header over
            BaseNode header = getRuntime().getType(NodeTypeNumbers.DOCREF_HEADER).createBaseNode();
            // Up to version 3 documents sat on the map itself: a document header is added, and
            // each stored path becomes a reference on the matching root, type 1 for input and 2
            // for output.
            add(header);

            if (_inputDoc != null) {
                addDocRef(1, getInputMapElem(), _inputDoc);
            }
            if (_sampleOutputDoc != null) {
                addDocRef(2, getOutputMapElem(),
                        _sampleOutputDoc);
            }
        }

        // Rename document header
        if (_version < 7) {
            // Before version 7 the header was named Documents; it is renamed to the type's initial
            // name.
            BaseNode docHeader = findChildByName("Documents");
            if (docHeader != null) {
                BaseTypeNode type = getRuntime().getType(NodeTypeNumbers.DOCREF_HEADER);
                docHeader.setName(type.getInitialNodeName());
            }
        }

        // Remove the first doc reference of type 3
        if (_version <= 8) {
            // Up to version 8 only the first reference of doc type 3 under header 165 is removed,
            // and the method returns right after it.
            BaseNode docHeader = getHeader(165);
            int len = docHeader.getChildCount();
            for (int i = 0; i < len; i++) {
                DocRefNode docRef = (DocRefNode) docHeader.getChildAt(i);
                if (docRef.getDocType() == 3) {
                    docRef.removeFromParent();
                    return;
                }
            }
        }
    }
}
