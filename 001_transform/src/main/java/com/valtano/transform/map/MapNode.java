package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.transform.NamespaceHolder;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * The contract for a map: its input and output structs, reps, map elems, validation, and a chain
 * to a next map.
 */
public interface MapNode
    extends TransformMainNode, DocRefHolder, NamespaceHolder, BaseMainNode

{
    /**
     * Names of map properties, one constant per property.
     */
    public static final String INPUTSTRUCT                    = "inputStruct";
    public static final String OUTPUTSTRUCT                   = "outputStruct";
    public static final String INPUTREP                       = "inputRep";
    public static final String OUTPUTREP                      = "outputRep";
    public static final String NEXTMAP                        = "nextMap";
    public static final String INPUTSHOW_ONLY_VISIBLE_ELEMS   = "inputShowOnlyVisibleElems";
    public static final String OUTPUTSHOW_ONLY_VISIBLE_ELEMS  = "outputShowOnlyVisibleElems";
    public static final String INPUT_DOC_FOLDER               = "inputDocFolder";
    public static final String OUTPUT_DOC_FOLDER              = "outputDocFolder";
    public static final String INPUT_USE_MAP_FOR_DOCS         = "inputUseMapForDocs";
    public static final String OUTPUT_USE_MAP_FOR_DOCS        = "outputUseMapForDocs";
    public static final String USE_STRUCT_VALIDATION          = "useStructValidation";
    public static final String USE_OUTPUT_VALIDATION          = "useOutputValidation";
    public static final String TRANSACTION_SUPPORT            = "transactionSupport";

    // Special map names
    public static final String ORIG_MAP                       = "Map1";
    /**
     * Fixed names for the two special maps.
     */
    public static final String DERIVED_MAP                    = "Map2";

    /**
     * Value of the boolean input parameters, such as in addBuiltinStruct, addStructToMap and
     * getPathPrefix. Pass !INPUT for the output side.
     */
    public static final boolean INPUT = true;

    // For validation
    public static final int    VALIDATE_MISSING_STRUCT_ELEM_ADD        = 0x40;
    /**
     * The VALIDATE_ values are single distinct bits, combined with | into the options of
     * validate(int, ...). For example, VALIDATE_NO_PROGRESS_MONITOR | VALIDATE_FOR_RUNTIME is
     * 0xC00.
     */
    public static final int    VALIDATE_EXPAND_RECURSIVE               = 0x80;
    // Only validate shown map elements (used in creating source)
    public static final int    VALIDATE_ONLY_SHOWN                     = 0x100;
    public static final int    VALIDATE_MATERIALIZE_ALL_STRUCT_ELEMS   = 0x200;
    public static final int    VALIDATE_NO_PROGRESS_MONITOR            = 0x400;
    // Set when doing runtime validation (discovers automatic compatibility
    // objects
    // for use in the runtime.
    public static final int    VALIDATE_FOR_RUNTIME                    = 0x800;
    // Only validate references (i.e. expressions), don't care about static
    // attributes
    // (compatibility, color, conversions, null replacement, validation),
    // all those will
    // stay about the same.
    public static final int    VALIDATE_REFERENCES_ONLY                = 0x1000;
    // Only validate top-level map elements, used for documentation mapping.
    public static final int    VALIDATE_TOP_LEVEL                      = 0x2000;
    // Delete a map reference
    public static final int    VALIDATE_DELETE_MAP_REF                 = 0x4000;

    public Writer getExportWriter();

    /**
     * Finds a mapElem optionally causing the materialization of struct elems in
     * both input and output to satisfy the request.
     */
    public MapElemNode findMapElemWithMaterialize(MapElemNode anchor,
        String chomped);

    /**
     * Looks up a map elem by name without materializing struct elems, unlike
     * findMapElemWithMaterialize.
     */
    public MapElemNode findMapElem(String name);

    /**
     * Gets the runtime form of this map for the given engine. resetMapRuntime makes the next call
     * validate again.
     */
    public MapRuntime getMapRuntime(RuntimeEngineInternal process);

    /**
     * Called when validation happens so that the next getMapRuntime will do some
     * validation
     */
    public void resetMapRuntime();

    /**
     * The next map in a chain of maps. A map that runs directly at runtime is the last one in that
     * chain.
     */
    public MapNode getNextMap();

    public void setNextMap(MapNode nextMap);

    /**
     * Adds a builtin struct of the given name and attaches it to the correct input
     * or output
     */
    public void addBuiltinStruct(String structName, boolean input);

    /**
     * Adds the struct to the map and correct input/output based on the value of the
     * second parm. Used only with setting input and output structs directly as a
     * convenience, top-down designed maps
     */
    public void addStructToMap(StructNode struct, boolean input);

    /**
     * Used only in maps that are executed directly at runtime (last in chain)
     * Returns the user friendly name of the input struct
     */
    public String getInputStructUserName();

    /**
     * Used only in maps that are executed directly at runtime (last in chain)
     * Returns the user friendly name of the output struct
     */
    public String getOutputStructUserName();

    /**
     * The struct on the input side. getOutputStruct is its output-side counterpart.
     */
    public StructNode getInputStruct();

    public void setInputStruct(StructNode newInputStruct);

    public StructNode getOutputStruct();

    public void setOutputStruct(StructNode newOutputStruct);

    public NamespaceHolderDelegate getInputNamespaceHolderDelegate();

    public void setInputNamespaceHolderDelegate(
        NamespaceHolderDelegate namespaceHolderDelegate);

    public NamespaceHolderDelegate getOutputNamespaceHolderDelegate();

    public void setOutputNamespaceHolderDelegate(
        NamespaceHolderDelegate namespaceHolderDelegate);

    /**
     * The top map elem on the input side. Pasting a parent map checks this and the output elem for
     * null to decide which sides exist.
     */
    public MapElemNode getInputMapElem();

    public void setInputMapElem(MapElemNode newInputMapElem);

    public MapElemNode getOutputMapElem();

    public void setOutputMapElem(MapElemNode newOutputMapElem);

    /**
     * Runtime Reps
     * ----------------
     */
    public RepRuntime getInputRepRuntime();

    public RepRuntime getOutputRepRuntime();

    /**
     * @return Returns the inputXmlRepRuntime.
     */
    public RepRuntime getInputXmlRepRuntime();

    /**
     * @return Returns the outputXmlRepRuntime.
     */
    public RepRuntime getOutputXmlRepRuntime();

    /**
     * User-visible reps
     * -----------------------
     */
    public RepNode getInputRep();

    /**
     * This is the effective rep, will resolve any property refs
     */
    public RepNode getEffectiveInputRep();

    /**
     * The runtime counterpart of getEffectiveInputRep, after any property refs are resolved.
     */
    public RepRuntime getEffectiveInputRepRuntime();

    public void setInputRep(RepNode r);

    public void setInputRepRuntime(RepRuntime repRuntime);

    /**
     * @param runtime The inputXmlRepRuntime to set.
     */
    public void setInputXmlRepRuntime(RepRuntime runtime);

    /**
     * This is the effective rep, will resolve any property refs
     */
    public RepNode getEffectiveOutputRep();

    public RepRuntime getEffectiveOutputRepRuntime();

    public RepNode getOutputRep();

    public void setOutputRep(RepNode r);

    /**
     * @param runtime The outputRepRuntime to set.
     */
    public void setOutputRepRuntime(RepRuntime runtime);

    /**
     * @param runtime The outputXmlRepRuntime to set.
     */
    public void setOutputXmlRepRuntime(RepRuntime runtime);

    /**
     * Map elem refs whose expression could not be resolved. As a Set, it holds a ref equal to one
     * already present only once.
     */
    public Set<ExprMapElemRefNode> getInvalidMapElemRefs();

    public void setInvalidMapElemRefs(Set<ExprMapElemRefNode> invalidMapElemRefs);

    public void addInvalidMapElemRef(ExprMapElemRefNode mapElemRef);

    public void removeInvalidMapElemRef(ExprMapElemRefNode mapElemRef);

    public boolean isInputShowOnlyVisibleElems();

    public void setInputShowOnlyVisibleElems(boolean newInputShowOnlyVisibleElems);

    public boolean isOutputShowOnlyVisibleElems();

    public void setOutputShowOnlyVisibleElems(
        boolean newOutputShowOnlyVisibleElems);

    /**
     * Whether this map is used to design the given document in the doc chain.
     */
    public boolean isUseMapForDocs(DocRefNode docRef);

    /**
     * For a document in the doc chain, set whether the map is used to design that
     * document type
     */
    public void setUseMapForDocs(DocRefNode docRef, boolean useForDocs);

    /**
     * Tells if this kind of map allows an input struct
     */
    public boolean isAllowsInputStruct();

    /**
     * Tells if this kind of map allows an output struct
     */
    public boolean isAllowsOutputStruct();

    /**
     * Tells if this kind of map allows selecting an input document
     */
    public boolean isAllowsSelectInputDoc();

    /**
     * Tells if this kind of map allows selecting an output document
     */
    public boolean isAllowsSelectOutputDoc();

    /**
     * Tells if this kind of map can use the show input menu
     */
    public boolean isAllowsShowInput();

    /**
     * Tells if this kind of map can use the show output menu
     */
    public boolean isAllowsShowOutput();

    /**
     * Indicates if this type of map requires runtime validation normally not
     * associated with a GUI action
     */
    public boolean isNeedsRuntimeValidation();

    public void setUseStructValidation(boolean b);

    /**
     * @return Returns the useStructValidation.
     */
    public boolean isUseStructValidation();

    public void setUseOutputValidation(boolean b);

    /**
     * @return Returns the useOutputValidation.
     */
    public boolean isUseOutputValidation();

    /**
     * @return Returns the valueSets.
     */
    public List<String> getValueSets();

    /**
     * @param valueSets The valueSets to set.
     */
    public void setValueSets(List<String> valueSets);

    /**
     * @return Returns the valueSetKeys.
     */
    public Map<String, String> getValueSetKeys();

    /**
     * @param valueSetKeys The valueSetKeys to set.
     */
    public void setValueSetKeys(Map<String, String> valueSetKeys);

    /**
     * The name to use for logging purposes and creating reports.
     */
    public String getTestRunName();

    /**
     * Validation without explicit options. The overload taking options is the main entry point.
     */
    public void validate(ExecutionStatusInternal result);

    /**
     * The main validation entry point.
     *
     * @param options The options, prefixed with VALIDATE_
     */
    public void validate(int options, ExecutionStatusInternal result);

    /**
     * Adds an expression to process to the map in a list of map elems and
     * expressions for later processing. This is done so that the creation of map
     * elements doesn't interfere with the ongoing enumeration of map elements
     * during processing. At the end of processing in validateSubTree() the
     * contents of this map should be processed.
     */
    public void addExprToProcess(MapElemNode mapElem, int whichExpr,
        String nonProgrammerSyntax);

    /**
     * Process the expressions that have accumulated since the start of the
     * validateSubTree.
     */
    public void processExprsToAdd(ExecutionStatusInternal result);

    /**
     * validateSubTree
     * ---------------------------
     *
     * This is the subtree validator. It takes a starting node, and sets up the
     * references (both inbound and outbound expressions). It also causes validation
     * messages to be output for each node visited.
     *
     * It assumes that the references have not changed. So if expressions (map
     * elem refs) themselves have changed or nodes/elements have moved around in
     * the tree, a normal validation must also be done.
     */
    public void validateSubTree(int flags, ElemNode elem, MapElemNode startMapElem,
        int flow, ExecutionStatusInternal result, int dbgIndent);

    /**
     * The status produced by the most recent validation.
     */
    public ExecutionStatus getLastValidatedResults();

    /**
     * The path prefix for the side chosen by input (MapNode.INPUT or !MapNode.INPUT).
     */
    public BaseNode getPathPrefix(boolean input);

    public void setPathPrefix(boolean input, BaseNode pathPrefix);

    /**
     * Transaction settings. getTransactionSupport returns the support level inside
     * TransactionProperties.
     */
    public TransactionProperties getTransactionProperties();

    public void setTransactionProperties(
        TransactionProperties transactionProperties);

    public TransactionProperties.TransactionSupport getTransactionSupport();

    public void setTransactionSupport(
        TransactionProperties.TransactionSupport transactionSupport);
}
