package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeAndIndex;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.ByteLocator;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.List;
import java.util.Stack;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This is an XML filter which tracks the RuntimeElemNode corresponding to
 * each SAX element. It finds the element by emulating walking the tree
 * itself rather than by using XPath.
 */

public class ElemLookupFilter extends XMLFilterImpl {

    private final static Log _log = LoggerSupport.makeLogger();

    protected RuntimeElemNode _rootElem;

    protected Stack<StackElem> _stack = new Stack<StackElem>();

    protected int _ignoreCount;

    protected MapExecutionContextInternal _ec;

    protected boolean _input;

    protected boolean _onlyVisible;

    protected boolean _reportNotFoundErrors = true;

    protected boolean _useReadOnly = true;

    protected boolean _callDownstreamAlways;

    public final static boolean INPUT = true;

    /**
     * Used during processing to keep track of the current stack of elements
     * being used. The stack has one entry for every start element whose end
     * element has not yet been seen.
     */
    protected class StackElem implements NodeAndIndex {
        // For debugging only
        String _elemName;

        String _namespace;

        // The corresponding elem
        RuntimeElemNode _elem;

        public ByteLocator _startLocator;

        // The current child index that we are looking for
        int _currentChildIndex;

        // This is incremented every time a new element is encountered below the
        // ANY elem. It is
        // decremented on the corresponding closing element. This can only be
        // incremented if _elem type is ANY
        int _anyDepth;

        // This is incremented every time a new element is encountered below
        // this elem.
        public int _childrenSeen;

        List<RuntimeElemNode> _children;

        protected StackElem(String elemName, String namespace) {
            _elemName = elemName;
            _namespace = namespace;
        }

        public void setBaseNode(BaseNode node) {
            _elem = (RuntimeElemNode) node;
        }

        public BaseNode getBaseNode() {
            return _elem;
        }

        public void setIndex(int index) {
            _currentChildIndex = index;
        }

        public int getIndex() {
            return _currentChildIndex;
        }

        public RuntimeElemNode getChild(String uri, String localName,
                int startingInd) {
            // The child list is worked out once and cached for this stack entry. When both flags
            // are false it stays null, and getChild returns null every time.
            if (_children == null) {
                if (_useReadOnly)
                    if (_onlyVisible)
                        _children = _elem.getReadOnlyVisibleChildren();
                    else
                        _children = _elem.getReadOnlyChildren();
                else if (_onlyVisible)
                    _children = _elem.getVisibleChildren();

            }

            if (_children != null)
                return (RuntimeElemNode) _elem.getFirstChildAndRecord(_children,
                        startingInd, uri, localName, this);

            return null;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            if (_elem != null)
                sb.append("Elem: " + _elem.toString());
            sb.append(" elemName: " + _elemName);
            sb.append(" namespace: " + _namespace);
            return sb.toString();
        }
    }

    public ElemLookupFilter(RuntimeElemNode rootElem,
            MapExecutionContextInternal ec, boolean input) {
        _rootElem = rootElem;
        _ec = ec;
        _input = input;
        _onlyVisible = true;
    }

    public void setExecutionContext(MapExecutionContextInternal ec) {
        _ec = ec;
    }

    public void setInput(boolean input) {
        _input = input;
    }

    public void setOnlyVisible(boolean onlyVisible) {
        _onlyVisible = onlyVisible;
    }

    protected StackElem getStackElem(String localName, String namespace) {
        return new StackElem(localName, namespace);
    }

    /**
     * While elements are being ignored there is no current element, even though the stack still
     * holds the last matched one.
     */
    protected StackElem getCurrentStackElem() {
        if (_ignoreCount > 0)
            return null;

        StackElem se = null;

        if (_stack.size() > 0) {
            se = _stack.peek();
        }

        if (se != null) {
            // Found it
            return se;
        }

        return null;
    }

    public RuntimeElemNode getCurrentElem() {
        StackElem se = getCurrentStackElem();
        if (se == null)
            return null;

        return se._elem;
    }

    public String getCurrentVisiblePath() {
        StringBuffer sb = new StringBuffer();
        int len = _stack.size();
        for (int i = 0; i < len; i++) {
            sb.append("/");

            String namespace = _stack.get(i)._namespace;
            if (!StringUtils.isEmpty(namespace)) {
                sb.append(namespace);
                sb.append(":");
            }

            sb.append(_stack.get(i)._elemName);
        }
        return sb.toString();
    }

    protected RuntimeElemNode findElemByAbstractType(RuntimeElemNode parentElem,
            Attributes atts, int abstractTypeIndex) {
        // We have an abstract type attribute specified in the document
        String typeValue = atts.getValue(abstractTypeIndex);
        // Any namespace prefix on the xsi:type value is dropped. For example, "ns:Foo" gives
        // "Foo", so candidates are compared by local name only.
        int colon = typeValue.indexOf(":");
        String typeLocal;
        if (colon >= 0)
            typeLocal = typeValue.substring(colon + 1);
        else
            typeLocal = typeValue;

        // We have to find this element in the parent
        // TODO make this faster
        int len;
        if (_useReadOnly)
            len = parentElem.getReadOnlyChildCount();
        else
            len = parentElem.getChildCount();

        for (int i = 0; i < len; i++) {
            RuntimeElemNode elem;
            if (_useReadOnly)
                elem = (RuntimeElemNode) parentElem.getReadOnlyChildAt(i);
            else
                elem = (RuntimeElemNode) parentElem.getChildAt(i);

            RuntimeElemNode typeAttr = RuntimeElemHelper.getAttribute(elem,
                    "xsi:type");
            if (typeAttr != null
                    && typeAttr.getNamespaceUri().equals(
                            "http://www.w3.org/2001/XMLSchema-instance")) {
                RuntimeElemHelper.UriLocalnamePair up = RuntimeElemHelper
                        .getUriLocalnameForElem(typeAttr.getDefaultValue(),
                                null, _ec.getMapRuntime().getNamespaceMap(),
                                _ec.getExecutionStatusInternal());

                if (typeLocal.equals(up._localname)) {
                    // We've found the correct child
                    return elem;
                }

            }

        }

        return null;
    }

    public void startDocument()
            throws SAXException {

        super.startDocument();

        // Writable children combined with invisible elements is rejected here. This is because
        // getChild has no branch for that combination.
        if (!_useReadOnly && !_onlyVisible)
            Util.impossible("This configuration is not supported");
    }

    public void startElement(String uri, String localName, String qName,
            Attributes atts)
            throws SAXException {

        try {

            // Bump the ignore count here so we never forget
            if (_ignoreCount > 0) {
                if (_log.isDebugEnabled()) {
                    _log.debug("ignored: " + localName + " ignoreCount: "
                            + _ignoreCount);
                }
                _ignoreCount++;

                return;
            }

            // Don't consider the root element
            if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
                // Call next always so we can pick up the attributes
                // for the root elem. It will also get called in the
                // finally block below, which only happens on the root
                // element.
                super.startElement(uri, localName, qName, atts);
                return;
            }

            StackElem se = getStackElem(localName, uri);

            // The inner finally block ends the validate-allow window even when the lookup throws
            // or returns early. This keeps the start and end calls paired.
            try {

                if (!_useReadOnly) {
                    // Give permission to do things
                    // we wouldn't normally allow
                    ElemNode.startCondValidateAllow();
                }

                int abstractTypeIndex = atts.getIndex(
                        "http://www.w3.org/2001/XMLSchema-instance", "type");

                int qualifierAttrIndex = atts.getIndex("",
                        "__osdtQualElemIndex");
                String path = atts.getValue("__osdtElemPath");

                StackElem parentSe = null;
                int startingInd = -1;

                // When the stack is empty this is the first element being considered. It maps
                // either to the root elem or, when the root is hidden, to a child chosen by its
                // xsi:type.
                if (_stack.size() > 0) {
                    // Get the parent first if this is not the root
                    parentSe = _stack.peek();

                    // Bump up the children seen
                    parentSe._childrenSeen++;

                    // Element type 6 is ANY
                    if (parentSe._elem.getElemType() == ElemNode.ELEM_ANY) {

                        // Everything below the ANY elem is ignored
                        parentSe._anyDepth++;
                        if (_log.isDebugEnabled()) {
                            _log.debug("start ANY: " + localName + " anyDepth: "
                                    + parentSe._anyDepth);
                        }

                        // Returning here skips the push, so the stack stays on the ANY element.
                        // The finally block still forwards the event, because _ignoreCount is
                        // unchanged.
                        return;
                    }

                    // get the first child (based on index) with this name
                    startingInd = parentSe._currentChildIndex;
                    if (startingInd >= 0) {
                        RuntimeElemNode parentElem = parentSe._elem;

                        if (abstractTypeIndex >= 0) {
                            se._elem = findElemByAbstractType(parentElem, atts,
                                    abstractTypeIndex);
                        } else if (qualifierAttrIndex >= 0) {
                            // There is a remembered element to find
                            // Note that this only applies to runtime elements,
                            // map elems
                            // use the identifying path
                            int qualifierIndex = Integer.parseInt(atts
                                    .getValue(qualifierAttrIndex));
                            se._elem = (RuntimeElemNode) _ec.getMapRuntime()
                                    .getRememberedNode(4, qualifierIndex);
                        } else {
                            se._elem = parentSe.getChild(uri, localName,
                                    startingInd);

                            // Check for name match using the parent of the map
                            // elem
                            // (go fishing for a map elem)
                            if (se._elem == null && _onlyVisible)
                                for (RuntimeElemNode childElem : parentSe._children)
                                    if (localName.equals(childElem
                                            .getParentBaseNode().getName())) {
                                        // Found a match
                                        se._elem = (RuntimeElemNode) childElem
                                                .getParentBaseNode();
                                        break;
                                    }
                        }
                    }

                } else {
                    if (_rootElem.isVisible()) {
                        // We have a visible root element so take it
                        se._elem = _rootElem;
                    } else {
                        if (abstractTypeIndex >= 0) {
                            // The root elem is hidden, but we have an abstract
                            // type
                            se._elem = findElemByAbstractType(_rootElem, atts,
                                    abstractTypeIndex);
                        }
                    }
                }

                // An explicit __osdtElemPath attribute takes priority over whatever was found
                // above. The path is resolved from the root whenever it differs from the matched
                // element's identifying path.
                if (path != null
                        && (se._elem == null || !se._elem.getIdentifyingPath().equals(path))) {
                    // The path was explicitly identified as a string
                    if (_log.isDebugEnabled())
                        _log.debug("adjusting path to: " + path);

                    se._elem = (RuntimeElemNode) _rootElem
                            .findChildByPath(path);
                }

                // No match was found for this element, so it and everything below it are skipped
                // by bumping _ignoreCount. The matching endElement decrements the count again, so
                // the two must stay paired.
                if (se._elem == null) {
                    // Note we use warn rather than error here
                    if (_log.isWarnEnabled()) {
                        _log.warn("ELEM NOT FOUND: " + se + " localname: "
                                + localName + " size: " + _stack.size()
                                + " IGNORING BELOW");
                    }

                    // Reset this back to the last match since the
                    // below elements are being ignored.
                    if (parentSe != null)
                        parentSe._currentChildIndex = startingInd;

                    if (_ec != null && _reportNotFoundErrors) {
                        // Record the error
                        StatusItemInternal re = _ec
                                .getExecutionStatusInternal().addItem(IStatus.WARNING, 321);

                        String ignoreParent = "";
                        // Parent element (could be the current or the one above
                        // current)
                        if (parentSe != null && parentSe._elem != null)
                            ignoreParent = parentSe._elem + "/";

                        re.setText(Messages.ElemLookupFilter_ElemName
                                + ignoreParent + localName);
                        re.setSide(_input);
                    }
                    _ignoreCount++;

                    return;
                }

            } finally {

                if (!_useReadOnly) {
                    // Give permission to do things
                    // we wouldn't normally allow
                    ElemNode.endCondValidateAllow();
                }
            }

            // The ANY element's own start sets _anyDepth to 1. Each nested start adds one more, so
            // the closing tag of the ANY element brings the depth back to zero.
            if (se._elem.getElemType() == ElemNode.ELEM_ANY) {
                se._anyDepth++;
            }

            _stack.push(se);

            if (_log.isDebugEnabled()) {

                _log.debug("push: " + se + " localname: " + localName
                        + " size: " + _stack.size());

            }

            return;

        } finally {
            // Pass the event downstream unless this element is being ignored
            if (_ignoreCount == 0 || _callDownstreamAlways)
                super.startElement(uri, localName, qName, atts);
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Propagate it ASAP so it doesn't get forgotten
        if (_ignoreCount == 0 || _callDownstreamAlways)
            super.endElement(uri, localName, qName);

        if (_ignoreCount > 0) {
            if (_log.isDebugEnabled()) {
                _log.debug("ignored: " + localName + " ignoreCount: "
                        + _ignoreCount);
            }
            _ignoreCount--;

            return;
        }

        // Don't consider the root element
        if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
            return;
        }

        StackElem se = _stack.peek();
        // Element type 6 is ANY
        if (se._elem.getElemType() == ElemNode.ELEM_ANY) {
            if (_log.isDebugEnabled()) {
                _log.debug("stop ANY: " + localName + " anyDepth: "
                        + se._anyDepth);
            }
            se._anyDepth--;
            if (se._anyDepth > 0)
                return;
        }

        se = _stack.pop();

        if (_log.isDebugEnabled()) {
            _log.debug("pop: " + se + " localname: " + localName + " size: "
                    + _stack.size());
        }

    }

}
