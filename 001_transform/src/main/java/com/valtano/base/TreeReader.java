package com.valtano.base;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree of nodes from the elements of a plain XML document (SAX events): every element
 * becomes a node of the node type given, a child of the node of the enclosing element.
 * Subclasses name the nodes ({@link #setupName}) and finish them ({@link #setupNewNode}).
 * <p>
 * In update mode an element whose name is already a child of the current node reuses that
 * child instead of adding a new one; when duplicates are not allowed, a second child of the
 * same name is an error.
 */
public abstract class TreeReader extends DefaultHandler
{
    public static final Attributes EMPTY_ATTR = new AttributesImpl();

    /** The main node the tree is read for. */
    protected BaseNode     _mainNode;
    /** The type of the nodes made for the elements. */
    protected BaseTypeNode _nodeType;
    protected BaseNodeImpl _currentNode;
    protected BaseNodeImpl _rootNode;
    protected boolean      _duplicatesOk;
    protected boolean      _update;

    public TreeReader(BaseNode mainNode, BaseTypeNode nodeType)
    {
        _mainNode = mainNode;
        _nodeType = nodeType;
    }

    /** Forgets the tree read, to read another. */
    public void resetState()
    {
        // The options for duplicates and update mode are kept.
        _currentNode = null;
        _rootNode = null;
    }

    public BaseNode getCurrentNode()
    {
        return _currentNode;
    }

    public BaseNode getRootNode()
    {
        return _rootNode;
    }

    /** The tree is read into the node (as its root); in update mode its children are reused. */
    public void setRootNode(BaseNode rootNode)
    {
        _rootNode = (BaseNodeImpl)rootNode;
    }

    public void setDuplicatesOk(boolean duplicatesOk)
    {
        _duplicatesOk = duplicatesOk;
    }

    public boolean isDuplicatesOk()
    {
        return _duplicatesOk;
    }

    public void setUpdate(boolean update)
    {
        _update = update;
    }

    public boolean isUpdate()
    {
        return _update;
    }

    /** Sets the name (and namespace) of a node made for an element. */
    protected void setupName(BaseNode node, String namespace, String localname, String qname)
    {
        node.setName(localname);
    }

    /** Finishes a node made for an element, before it is named and added to the tree. */
    protected void setupNewNode(BaseNode newNode)
    {
    }

    /** Reading starts above the root; the reader's setup (its root node) is kept. */
    public void startDocument() throws SAXException
    {
        _currentNode = null;
    }

    public void endDocument() throws SAXException
    {
    }

    public void startElement(String namespace, String localname, String qname, Attributes attr)
        throws SAXException
    {
        // Without namespace processing the parser gives no local name, so the qualified name is
        // used.
        String name = localname == null || localname.length() == 0 ? qname : localname;
        if (_update)
        {
            BaseNode existing = null;
            if (_currentNode != null)
            {
                existing = _currentNode.findChildByName(name);
            }
            else if (_rootNode != null && name.equals(_rootNode.getName()))
            {
                existing = _rootNode;
            }
            if (existing != null)
            {
                // Nothing is created here, and the following elements are matched against the
                // children of the reused node.
                _currentNode = (BaseNodeImpl)existing;
                return;
            }
        }

        BaseNodeImpl newNode = (BaseNodeImpl)_nodeType.createNode();
        // The node is set up and named before the duplicate check, because that check compares by
        // the name set here.
        setupNewNode(newNode);
        setupName(newNode, namespace, localname, qname);

        if (_currentNode == null)
        {
            _rootNode = newNode;
        }
        else
        {
            // Only new nodes are checked. In update mode a child with the same name was already
            // reused above.
            if (!_duplicatesOk && _currentNode.findChildByName(newNode.getName()) != null)
            {
                throw new SAXException("Duplicate element " + newNode.getName() + " in "
                    + _currentNode.getName());
            }
            // Added last, so the children keep document order.
            _currentNode.insert(newNode, _currentNode.getChildCount());
        }
        _currentNode = newNode;
    }

    public void endElement(String namespace, String localname, String qname)
        throws SAXException
    {
        // Nothing is open, as after the root was closed.
        if (_currentNode == null)
        {
            return;
        }
        // The root is not walked above. Closing it returns to the start state, where the next
        // element starts a tree again.
        if (_currentNode == _rootNode)
        {
            _currentNode = null;
        }
        else
        {
            _currentNode = (BaseNodeImpl)_currentNode.getParentBaseNode();
        }
    }
}
