package com.valtano.transform.rep.json;

import com.valtano.base.BaseNode;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.rep.json.tokener.JSONTokener;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.StringUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonToken;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class AbstractJsonReader extends AbstractFileReader implements JsonIO {

    /**
     * Shared attribute set holding xsi:nil="true" in the XML Schema instance namespace.
     */
    protected static final AttributesImpl NIL_ATTRIBUTES = buildNilAttributes();

    private static final AttributesImpl buildNilAttributes(){
        AttributesImpl a = new AttributesImpl();
        a.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "xsi:nil", "CDATA", "true");
        return a;
    }

    protected final AttributesImpl buildJsonNameAttributes(String memberKey) {
        AttributesImpl a = new AttributesImpl();
        // The qualified name uses the prefix bound to the JSON namespace in the current IoRuntime.
        a.addAttribute(JsonRepNode.REP_NAMESPACE_JSON, "jsonName", _runtime.getPrefixedName(_namespacePrefix, "jsonName"), "CDATA", memberKey);
        return a;
    }

    /**
     * Shared empty attribute set used when startElement gets no attributes.
     */
    protected static final AttributesImpl EMPTY_ATT = new AttributesImpl();

    protected String _namespacePrefix;
    protected RuntimeEngineInternal _runtime;

    public AbstractJsonReader(ExecutionStatusInternal es) {
        super(es);
    }

    public AbstractJsonReader(MapExecutionContextInternal ec, IoRuntime ioRuntime) {
        this(ec.getExecutionStatusInternal());
        _runtime = ec.getRuntime();

        // Sets _namespacePrefix as a side effect, which the element and attribute names below
        // depend on.
        setIoRuntime(ioRuntime);
    }

    @Override
    public void setIoRuntime(IoRuntime runtime) {
        super.setIoRuntime(runtime);
        // The prefix must be refreshed whenever the IoRuntime changes, because qualified names are
        // built from it.
        _namespacePrefix = runtime.getNamespacePrefix(JsonRepNode.REP_NAMESPACE_JSON);
    }

    protected void readElementValue(String value) throws SAXException, IOException {
        // Mongodb date value such as ISODATE("2017-10-09T00:00:00Z")
        String isodate = retrieveIsoDate(value);
        // int64 value such as NumberLong("2092812018")
        String numlong = retrieveNumberLong(value);

        // zip xml value
        value = isodate != null && !isodate.isEmpty() ? isodate : value;
        // A NumberLong match is applied after the ISODATE one, so it wins when a value matches
        // both.
        value = numlong != null && !numlong.isEmpty() ? numlong : value;

        _contentHandler.characters(value.toCharArray(), 0,value.length());
    }

    /**
     * Move current line number and column number to where start position
     * @param x
     */
    protected void updatePosition(JSONTokener x) {
        if (x == null) {
            return;
        }
        // Positions are narrowed to int from the tokener's values.
        _currentLine = (int) x.getCurPosition().getLine();
        _currentCol = (int) x.getCurPosition().getCol();
    }


    /**
     * Add support for start json element
     * @param x
     * @param elemNode started by its name in XML: the xpathName of one whose name XML can't write
     * @param attrs attribute sets; one start element is reported for each set
     * @throws SAXException
     */
    protected void startElement(JSONTokener x, RuntimeElemNode elemNode, AttributesImpl ... attrs)
            throws SAXException, IOException {
        updatePosition(x);

        // A null node still updates the position but emits no element.
        if (elemNode == null) {
            return;
        }
        String elemNodeName = elemNode.getXpathName() != null ? elemNode.getXpathName()
                : elemNode.getName();
        // Emits one start element for each attribute set, so several sets open several elements
        // that each need their own end.
        if (attrs != null && attrs.length > 0) {
            for (AttributesImpl attributesImpl : attrs) {
                _contentHandler.startElement(JsonRepNode.REP_NAMESPACE_JSON, elemNodeName,
                        _runtime.getPrefixedName(_namespacePrefix, elemNodeName), attributesImpl);
            }
        } else {
            _contentHandler.startElement(JsonRepNode.REP_NAMESPACE_JSON, elemNodeName,
                    _runtime.getPrefixedName(_namespacePrefix, elemNodeName), EMPTY_ATT);
        }
    }

    /**
     * Add support for end of json element
     * @param x
     * @param elemNode
     * @throws SAXException
     */
    protected void endElement(JSONTokener x, RuntimeElemNode elemNode)
            throws SAXException, IOException {
        updatePosition(x);

        if (elemNode == null) {
            return;
        }
        String elemNodeName = elemNode.getXpathName() != null ? elemNode.getXpathName()
                : elemNode.getName();
        _contentHandler.endElement(JsonRepNode.REP_NAMESPACE_JSON, elemNodeName,
                _runtime.getPrefixedName(_namespacePrefix, elemNodeName));
    }

    /**
     * Locate the child runtime element node by child element name or json name
     * <p>
     * Please note, we should respect json name if exists when exporting
     *
     * @param elemNode parent runtime element node
     * @param childName child element name
     * @return the child node, or null if none was found
     */
    protected static RuntimeElemNode retrieveChildElemNode(
            RuntimeElemNode elemNode, String childName) {

        if (elemNode == null) {
            return null;
        }

        // sometimes complex field name with space charater, such as
        // "field with space"
        // Transform() java engine never knows the original name and convert it
        // to
        // underscore delimited format, i.e."field_with_space"
        String memberName = childName;
        childName = childName.trim().replaceAll(" ", "_");

        BaseNode child = elemNode.findChildByNameReadOnly(childName);
        // A match that is not visible is ignored, and the lookup moves on to the jsonName
        // attribute.
        if (child != null && child.isVisible()) {
            return (RuntimeElemNode) child;
        }
        // try lookup by json name: the child whose jsonName attribute has the member name
        RuntimeElemNode childElemNode = RuntimeElemHelper.getChildByReadOnlyAttribute(
                elemNode, "jsonName", memberName);

        //
        // An element not found, root cause might be
        // 1. changed native name by deleting the field directly
        // 2. changed native type
        // 3. changed json name
        //
        return childElemNode;
    }

    protected RuntimeElemNode retrieveChild(RuntimeElemNode elemNode, String childName) {
        RuntimeElemNode childElemNode = retrieveChildElemNode(elemNode, childName);
        if (childElemNode == null) {
            notifyJsonElemNotFound(elemNode, childName);
        }
        return childElemNode;
    }

    public void notifyJsonElemNotFound(RuntimeElemNode elemNode, String childName) {
        // Records a status item with 101 pointing at the parent node and the missing name as its
        // text.
        StatusItemInternal si = _results.addItem(IStatus.WARNING, 1401);
        si.addNode(101, elemNode);
        si.setText(childName);
    }

    protected static String retrieveIsoDate(String text) {
        String value = StringUtils.substringBetweenCaseInsensitive(text, "ISODATE(\"", "\")");
        // An empty match is treated the same as no match.
        return value == null || value.isEmpty() ? null : value;
    }

    protected static String retrieveNumberLong(String text) {
        // Returns the text between NumberLong(" and "), matched without regard to case.
        String value = StringUtils.substringBetweenCaseInsensitive(text, "NumberLong(\"", "\")");
        return value == null || value.isEmpty() ? null : value;
    }

    @Override
    public boolean isLocatorAccurateAtStartElem() {
        return true;
    }

    @Override
    public boolean isInitialLocatorAccurate()
    {
        return true;
    }

    public void notify(JsonToken startObject) {

    }

    public void START_OBJECT() {

    }

    public void END_OBJECT() {

    }

    public void FIELD(String fieldName) {

    }

    public void VALUE(Object value) {

    }

    /**
     * The JSON readers do not parse through the byte buffer, so this always reports false.
     */
    @Override
    protected boolean processBuffer(int bytesRead) throws SAXException, IOException
    {
        // Not used
        return false;
    }

    @Override
    public int getOffset()
    {
        // Not used
        return 0;
    }

    public boolean isByteLocator()
    {
        // Not used
        return false;
    }

}
