/*
 * SAX filter that, while a document is parsed against a map element tree, records a
 * TestCaseValueNode for each leaf element and each attribute that is found in the map, in the
 * order they are met. The nodes go into one list that, when a test case is given, is also its
 * actual values, so verifyResults and acceptActualValues work on what was just parsed.
 * startElement creates a leaf's node and keeps it on the stack element, characters buffers text,
 * and endElement gives the buffered text to that node. Downstream content handlers can be swapped
 * as a stack.
 */
package com.valtano.transform.testsuite;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * SAX Filter used to gather input values and output values for the test case
 * creation process.
 */

public class TestSuiteFilter
    extends ElemLookupFilter
{
    private static final Log          _log               = LoggerSupport.makeLogger();

    protected TestCaseNode            _testCase;
    protected BaseTypeNode            _valueNodeType;
    protected StringBuffer            _currentChars;
    protected List                    _valueNodes;
    protected Stack<ContentHandler>   _contentHandlerStack;

    protected class TestStackElem
        extends StackElem
    {
        TestCaseValueNode _valueNode;

        protected TestStackElem(String localName, String fullName) {
            super(localName, fullName);
        }

    }

    public TestSuiteFilter(TestCaseNode testCase,
                           MapElemNode rootElem,
                           MapExecutionContextInternal ec,
                           boolean inputValues) {

        super(rootElem, ec, inputValues);

        // Elements missing from the map are not reported as errors; startElement still gives them
        // a value node with no element.
        _reportNotFoundErrors = false;
        _valueNodes = new ArrayList();
        if (testCase != null) {
            _testCase = testCase;
            // The list is shared, not copied, so nodes added later during parsing show up in the
            // test case's actual values.
            _testCase.setActualValues(_valueNodes);
        }

        _onlyVisible = true;
        _callDownstreamAlways = true;

        _currentChars = new StringBuffer();

        // Nodes of this type are created detached, so their element is set directly rather than
        // resolved from a path.
        _valueNodeType = _rootElem.getRuntime().getType(NodeTypeNumbers.TEST_CASE_VALUE);

        _contentHandlerStack = new Stack<ContentHandler>();

    }

    public void pushContentHandler(ContentHandler contentHandler) {
        _contentHandlerStack.push(contentHandler);
        setContentHandler(contentHandler);
    }

    /**
     * Needs at least two entries, because the handler below the popped one becomes current again.
     */
    public void popContentHandler() {
        _contentHandlerStack.pop();
        setContentHandler(_contentHandlerStack.peek());
    }

    @Override
    protected StackElem getStackElem(String localName,
                                     String fullName) {
        // Every stack element is a TestStackElem, which the casts in startElement and endElement
        // rely on.
        return new TestStackElem(localName, fullName);
    }

    public List getValueNodes() {
        return _valueNodes;
    }

    protected TestCaseValueNode createValueNode(MapElemNode elem) {

        TestCaseValueNode valueNode = (TestCaseValueNode) _valueNodeType.createNode();
        if (elem != null) {
            if (_log.isDebugEnabled()) {
                _log.debug("adding elem: " + elem); //$NON-NLS-1$
            }

            valueNode.setElem(elem);
        }

        _valueNodes.add(valueNode);
        return valueNode;
    }

    protected void handleAttributes(MapElemNode se,
                                    Attributes attributes) {
        // Attributes with no element of that local name under se get no value node.
        int len = attributes.getLength();
        for (int i = 0; i < len; i++) {
            // Attributes are looked up by local name only
            MapElemNode attrElem = (MapElemNode) RuntimeElemHelper.getAttribute(se,
                                                                                attributes.getLocalName(i));
            if (attrElem != null) {
                TestCaseValueNode valueNode = createValueNode(attrElem);
                valueNode.setValue(attributes.getValue(i));
            }
        }
    }

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String rawName,
                             Attributes atts)
        throws SAXException {

        super.startElement(namespaceURI, localName, rawName, atts);

        // Inside an ignored part of the document no value nodes are made, for the element or its
        // attributes.
        if (_ignoreCount > 0) {
            return;
        }

        TestStackElem se = (TestStackElem) getCurrentStackElem();
        MapElemNode elem = (MapElemNode) se.getBaseNode();

        // A value node is created for every leaf that is not ignored (a group has no value of its
        // own); the leaf receives its text at its end.
        if (elem == null || elem.getGroupType() == 0) {
            se._valueNode = createValueNode(elem);
        }

        if (atts.getLength() > 0) {
            handleAttributes(elem, atts);
        }

        // Clears text met before this element starts, such as whitespace between siblings, so it
        // is not given to this element.
        _currentChars.setLength(0);
    }

    @Override
    public void endElement(String namespaceURI,
                           String localName,
                           String rawName)
        throws SAXException {

        if (_currentChars.length() > 0) {
            TestStackElem se = (TestStackElem) getCurrentStackElem();
            if (se != null) {
                RuntimeElemNode exElem = (RuntimeElemNode) se.getBaseNode();
                // Group type 0 means a leaf; only leaves and elements not found in the map take the
                // gathered text as a value.
                if (exElem == null || exElem.getGroupType() == 0) {
                    se._valueNode.setValue(_currentChars.toString());
                }
                // Cleared so the parent's end does not reuse it: for <a><b>5</b></a>, the end of b
                // gives "5" to b's node, and at the end of a the buffer is empty. A leaf with no
                // text keeps a null value.
                _currentChars.setLength(0);
            }
        }

        super.endElement(namespaceURI, localName, rawName);
    }

    @Override
    public void characters(char[] text,
                           int start,
                           int length)
        throws SAXException {

        // Text is passed downstream first, then appended, so text split over several calls is
        // joined into one value.
        super.characters(text, start, length);

        _currentChars.append(text, start, length);

    }

}
