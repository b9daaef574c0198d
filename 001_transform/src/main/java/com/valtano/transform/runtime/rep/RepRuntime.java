package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNode;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Runtime side of a representation: how a structure is read from and written to a concrete format,
 * and which mapping features that format supports.
 */
public interface RepRuntime
    extends BaseNode
{
    public RepTypeNode getRepType();

    public boolean checkSource(MapExecutionContextInternal ecInt, Source source);

    public IoRuntimeExecutionContext getIoExecutionContext(
        MapExecutionContextInternal ecInt);

    public boolean isNeedsRootElem();

    /**
     * If the rep uses a namespace, return it here, otherwise null.
     */
    public String getNamespaceUri();

    /**
     * The namespace containers of this rep.
     */
    public List<NamespaceContainerNode> getNamespaceContainers();

    /**
     * If true the rep supports document output.
     */
    public boolean isSupportsDocuments();

    /**
     * If true, this rep requires a source or result (streams) at the top
     */
    public boolean isRequiresSource();

    /**
     * If true, this rep provides its own date converter. In that case the XML
     * Schema date representation needs to be converted before passing it into
     * the rep.
     *
     * @return true if the rep provides its own date converter
     */
    public boolean isProvidesDateConverter();

    /**
     * @return true if this rep allows length checking
     */
    public boolean allowLengthChecking();

    /**
     * If qualified elements are allowed for this rep.
     *
     * @return true if element qualification is allowed
     */
    public boolean isSupportsElemQualification();

    /**
     * <code>true</code> if an implicit rep can be used inside the enclosing
     * rep.
     *
     * @param enclosingRep - the enclosing representation
     */
    public boolean isAllowsImplicit(RepRuntime enclosingRep);

    /**
     * The rep to use for an implicit element of the given structure.
     *
     * @param structNode
     */
    public RepRuntime getPreferredImplicitRep(StructNode structNode);

    /**
     * Get a Result appropriate for the object of this rep.
     *
     * @param ec
     */
    public Result getPreferredResult(MapExecutionContextInternal ec);

    /**
     * @return true if a binary input stream should be created for the rep
     */
    public boolean isUseBinaryStream();

    /**
     * If true XML will be used during test run instead of the rep.
     */
    public boolean isUseXmlDuringTestRun(boolean input);

    /**
     * If true, only the visible elements are output.
     */
    public boolean isOutputOnlyVisibleElements();

    /**
     * If true, optional elements that have no value are still written on output.
     */
    public boolean isEmitEmptyOptionalElems();

    /**
     * If true, show the result of the rep by an output stream.
     */
    public boolean isShowOutputStreamResult();

    /**
     * Is a test run allowed using this rep
     */
    public boolean isTestRunAllowed();

    /**
     * If true, attributes will be generated automatically if not specified on
     * an element.
     */
    public boolean isAttributesGenerated();

    /**
     * Mandatory elements must be present on output.
     */
    public boolean isExpandMandatoryElems();

    /**
     * If no value expression is specified for an attribute, ignore it even if
     * the attribute is mandatory.
     */
    public boolean isIgnoreAttributeValueExprForOptional();

    /**
     * Whether or not this rep requires that ALL mandatory leaf elements are
     * populated during verification.
     */
    public boolean requiresFullMapValidation();

    /**
     * Should output be padded.
     */
    public boolean isPadOutput();

    public void setPadOutput(boolean val);

    /**
     * Whether or not the rep should trim whitespace from input values.
     */
    public boolean isTrimInput();

    public void setTrimInput(boolean val);

    /**
     * If true, the rep must be cloned before use. The base implementation returns false.
     */
    public boolean needsClone();

    public String getEncoding();

    /**
     * Like getEncoding, but resolves a null encoding to the default encoding.
     */
    public String getEncodingOrDefault();

    public XMLReader getReader(
        ExecutionStatusInternal status,
        MapExecutionContextInternal execContext,
        IoRuntime ioRuntime,
        RuntimeElemNode node)
        throws SAXException;

    public Serializer getWriter(
        Properties outputProps,
        MapExecutionContextInternal ecInt,
        IoRuntime ioRuntime,
        RuntimeElemNode rootElem);

    /**
     * Called before reading or writing. The base implementation only computes the rows under the
     * cloned root element.
     */
    public void setup(
        MapExecutionContextInternal ecInt,
        ExprNode ioExpr,
        RuntimeElemNode elemNode,
        IoRuntime ioRuntime);

    public void setUpRows(RuntimeElemNode elemNode);

    public void initializeContentHandler(
        MapExecutionContextInternal execContext,
        ContentHandler h,
        IoRuntime ioRuntime);

    /**
     * Replays recorded SAX events through this rep's writer to show an element or a map entry in
     * the rep's own format.
     */
    public StreamResult showUsingRep(
        SAXEventRecorder replayer,
        Properties props,
        MapExecutionContextInternal execContext,
        MapOrStructRuntimeInternal mapRuntime,
        IoRuntime ioRuntime,
        RuntimeElemNode rootElem)
        throws SAXException,
            IOException;

    public void build(
        MapExecutionContextInternal ecInt,
        RuntimeElemNode rootElem,
        IoRuntime ioRuntime);
}
