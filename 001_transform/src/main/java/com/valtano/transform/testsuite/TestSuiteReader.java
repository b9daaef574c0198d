package com.valtano.transform.testsuite;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SaxMultiLevelDelegate;
import com.valtano.base.SaxMultiLevelEvents;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Source;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class reads a test suite and produces a series of SAX calls that will
 * produce the same input to the map as would result from a runtime input
 * 
 * Note that in order for this to work, the input has to follow the schema
 */
public class TestSuiteReader extends AbstractXmlReader implements SaxMultiLevelEvents
{
  private static final Log    _log = LoggerSupport.makeLogger();
  protected TestCaseNode      _testCaseNode;

  protected MapNode           _mapNode;
  protected SaxMultiLevelDelegate _multiLevel;
  protected MapElemNode       _rootElem;
  protected Stack             _stack;
  protected boolean           _input;
  protected Attributes        _attributes;
  protected Map<String,NamespaceNode>      _nsMap;
  private MapElemNode         _valueElem;
  // Attribute values not after their own element's value, kept until that element is started
  protected Map<BaseNode,AttributesImpl> _groupAttributes = new HashMap<BaseNode,AttributesImpl>();

  /**
   * When input is false the execute elem serves as the root to close back to; when true the input
   * map's root elem does.
   */
  public TestSuiteReader(TestCaseNode testCase,
                         boolean input,
                         Map<String,NamespaceNode> nsMap)
  {
    _input = input;
    _nsMap = nsMap;
    _testCaseNode = testCase;
    _mapNode = _testCaseNode.getExecuteElem().getMapNode();
    _multiLevel = new SaxMultiLevelDelegate(this);
    
    if (_input) {
      // We're dealing with input, so we want the root elem of input map
      _rootElem = _mapNode.getInputMapElem();
    }
    else {
      // We're dealing with output, so we want the execute elem
      _rootElem = _testCaseNode.getExecuteElem();
    }
  }

  public MapNode getMapNode()
  {
    return _mapNode;
  }

  public TestCaseNode getTestCase()
  {
    return _testCaseNode;
  }

  public void parse(Source input)
    throws IOException, SAXException
  {
    // The structure we've created is that of the schema, so we don't need
    // to check the structure as we go
    BaseNode valueHeader = _testCaseNode.getValueHeader(_input);

    _contentHandler.startDocument();

    int outerIndex;
    int len = valueHeader.getChildCount();
    for (outerIndex = 0; outerIndex < len; outerIndex++) {
      TestCaseValueNode child = (TestCaseValueNode)valueHeader.getChildAt(outerIndex);
      MapElemNode childElem = child.getElem();
      // Elem type 1 is an attribute
      if (childElem.getElemType() == ElemNode.ELEM_ATTRIBUTE) {
        // Attributes of the preceding element value were collected with it; any other is kept for
        // its element, which a following element value starts
        BaseNode attrOwner = RuntimeElemHelper.getEnclosingElemForAttribute(childElem);
        if (attrOwner != _valueElem) {
          if (!_groupAttributes.containsKey(attrOwner)) {
            _groupAttributes.put(attrOwner, new AttributesImpl());
          }
          _groupAttributes.get(attrOwner).addAttribute(childElem.getNamespaceUriForRuntime(),
                                                       childElem.getLocalName(),
                                                       childElem.getName(_nsMap),
                                                       "CDATA",
                                                       child.getValue());
        }
        continue;
      }

      // Attributes following this value are collected for its element,
      // after those of it kept from before it. Without any _attributes is
      // null, so we know if we have any after the element
      _attributes = _groupAttributes.remove(childElem);
      
      MapElemNode endChildElem = null;

      // Look forward to get all attributes, and the ending elem
      int innerIndex;
      // The scan stops at the next non-attribute value, so only attributes directly after this
      // element value can be attached to it; that next element also becomes the point to close
      // back to.
      for (innerIndex = outerIndex + 1; innerIndex < len; innerIndex++) {
        TestCaseValueNode nextChild = (TestCaseValueNode)valueHeader.getChildAt(innerIndex);
        MapElemNode nextMapElem = nextChild.getElem();
        if (nextMapElem.getElemType() != ElemNode.ELEM_ATTRIBUTE) {
          endChildElem = nextMapElem;
          break;
        }

        // Is this attribute part of this elem?
        if (childElem == RuntimeElemHelper.getEnclosingElemForAttribute(nextMapElem)) {
          if (_attributes == null) {
            _attributes = new AttributesImpl();
          }
          ((AttributesImpl)_attributes).addAttribute(nextMapElem.getNamespaceUriForRuntime(),
                                                     nextMapElem.getLocalName(),
                                                     nextMapElem.getName(_nsMap),
                                                     "CDATA",
                                                     nextChild.getValue());
        }
      } // FOR

      MapElemNode child2;
      child2 = endChildElem;
      // With no later element value, every element opened for this value is closed up to the root
      // elem, which balances the document before endDocument.
      if (child2 == null) {
        // No following element value, so end at the root elem
        child2 = _rootElem;
      }

      // doStartElem passes _attributes for the value's own elem, so it must be non-null before
      // emitting.
      if (_attributes == null) {
        _attributes = XmlUtils.EMPTY_ATTR;
      }

      emitTestCaseValue(child, child2);
      // Kept attributes of elements this value did not start belong to no element
      _groupAttributes.clear();
    }

    _contentHandler.endDocument();
  }

  // Starts the elements down to the value node's elem, emits its value,
  // then ends the elements up to where endElemNode begins.

  protected void emitTestCaseValue(TestCaseValueNode startValueNode,
                                   MapElemNode endElemNode)
    throws SAXException, IOException
  {
    // This may start several enclosing elements at once; the value's own elem gets _attributes,
    // the others their kept attributes.
    _valueElem = startValueNode.getElem();
    _multiLevel.startAndPush(startValueNode.getElem());
    
    String value = startValueNode.getValue();
    // Null or empty values produce no characters event, giving an empty element.
    if (value != null && value.length() > 0) {
      char[] chars = startValueNode.getValue().toCharArray();
      _contentHandler.characters(chars, 0, chars.length);
    }

    // Ending stops where endElemNode begins, so elements shared with the next value stay open and
    // are not restarted.
    _multiLevel.endAndPop(endElemNode);
  }

  public void doStartElem(BaseNode node)
    throws IOException, SAXException
  {
    _contentHandler.startElement(((MapElemNode)node).getNamespaceUriForRuntime(),
                                 node.getLocalName(),
                                 ((MapElemNode)node).getName(_nsMap),
                                 node == _valueElem ? _attributes
                                   : _groupAttributes.containsKey(node) ? _groupAttributes.get(node)
                                   : XmlUtils.EMPTY_ATTR);
    }

  public void doEndElem(BaseNode node)
    throws IOException, SAXException
  {
    // The local name argument comes from getName() here, whereas doStartElem passes
    // getLocalName().
    _contentHandler.endElement(((MapElemNode)node).getNamespaceUriForRuntime(),
                               node.getName(),
                               ((MapElemNode)node).getName(_nsMap));
    }
  
}
