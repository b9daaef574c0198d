package com.valtano.transform.struct;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.TreeActionCommon;
import com.valtano.transform.NamespaceHolder;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.rep.RepRuntime;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Contract for a structure node that owns an element tree, its reps, namespace containers and
 * validation state.
 */
public interface StructNode extends TransformMainNode, DocRefHolder, NamespaceHolder,
    BaseMainNode
{
    // Property names
    public static final String ROOT_ELEM            = "rootElem";
    /**
     * Property names used to store the matching settings below; renaming them changes the stored
     * keys.
     */
    public static final String ROW_ELEM             = "rowElem";
    public static final String DEFAULT_REP          = "defaultRep";
    public static final String SHOW_ONLY_VISIBLE_ELEMS = "showOnlyVisibleElems";
    public static final String DOC_FOLDER           = "docFolder";

    public boolean isExecutable();

    public boolean isSavesObjects();

    /**
     * some executable nodes require a full validation, even if this is not done for the ST in
     * general - for example, elements used in loops sometimes don't have mappings in the ST
     */
    public boolean requiresFullMapValidation();

    /**
     * Get the header node from the static tree (also for the dynamic tree, but used for transformable
     * objects to find the node so it can be run.
     *
     * @param type
     * @return - the header node of the given type
     */
    public BaseNode getHeader(int type);

    public List<NamespaceContainerNode> getNamespaceContainers();

    public ElemNode getRootElem();

    public void setRootElem(ElemNode rootElem);

    public boolean isShowOnlyVisibleElems();

    public void setShowOnlyVisibleElems(boolean val);

    public IFolder getDocFolder();

    public void setDocFolder(IFolder value);

    public String getAppliedTemplatePath();

    public void setAppliedTemplatePath(String value);

    public ElemNode findElem(String path);

    /**
     * With allElems set, the search may include elements that the single-argument form leaves out.
     */
    public ElemNode findElem(String path, boolean allElems);

    public ElemNode getRowElem();

    public void setRowElem(ElemNode rowElem);

    /**
     * Effective rep may differ from the default one; callers that need the actual runtime use
     * getEffectiveRepRuntime.
     */
    public RepNode getEffectiveRep();

    public RepRuntime getEffectiveRepRuntime();

    public RepNode getDefaultRep();

    public void setDefaultRep(RepNode repNode);

    /**
     * Find a REP instance in the STRUCT, null if not found
     *
     * @param type
     */
    public RepNode getRepByType(int type);

    public RepNode getRepByName(String name);

    /**
     * Looks up by type node rather than by numeric type id; null handling follows the int
     * overload.
     */
    public RepNode getRepByType(BaseTypeNode bt);

    public RepNode addRep(int type, TreeActionCommon cms);

    /**
     * Add a REP type to the struct, and create it.
     *
     * @param repType
     * @param cms
     */
    public RepNode addRep(BaseTypeNode repType, TreeActionCommon cms);

    /**
     * get the XML rep for the ALTREP referenced from node, or the struct rep (null if none).
     *
     * @param node can be null, of course
     */
    public XmlRepNode getXmlRep(BaseNode node);

    public boolean isShowDocument();

    public long getCreationTimestamp();

    public void setCreationTimestamp(long timestamp);

    /**
     * Replaces the element tree by parsing XML; parse and I/O failures are thrown to the caller.
     */
    public void setElemsFromString(String xml) throws SAXException, IOException;

    public void setElemsFromInputSource(InputSource is) throws SAXException, IOException;

    public void validate(ExecutionStatusInternal status);

    /**
     * Validation targets: input, output or unknown, passed as validateFor.
     */
    public static final boolean DO_VALIDATE         = true;

    public static final int     VALIDATE_UNKNOWN    = 0;

    public static final int     VALIDATE_FOR_INPUT  = 1;

    public static final int     VALIDATE_FOR_OUTPUT = 2;

    /**
     * Takes one of the VALIDATE_* values; edit is passed through to the implementation.
     */
    public void validate(int validateFor, ExecutionStatusInternal status, int edit);

    public void validateNamespaces(ExecutionStatusInternal status);

    public void validateStructDocRefs();

    public ExecutionStatusImpl getCurrentResults();

    /**
     * startValidating and endValidating bracket a validation pass, and isValidating reports
     * whether one is active.
     */
    public void startValidating();

    public void endValidating();

    public boolean isValidating();

    public void setupValidationContext(TransformCompareTreesContext context);

    public boolean isAutoFixNamespaceMismatch();

    public String getStructRuntimeName();

    public StructWithMapRuntime getStructRuntime();

    /**
     * returns null if this is a document output rep
     */
    public String producesNonDocumentOutput();

}
