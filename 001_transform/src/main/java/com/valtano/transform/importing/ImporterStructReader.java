package com.valtano.transform.importing;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.util.Deque;
import java.util.LinkedList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the output of a map into an importer struct (ImporterStructs) and makes the structs it
 * describes: for each Structure, the struct at StructurePath, with one element for each Element
 * (nested Elements are child elements) whose attributes are the element's properties
 * (ElemNode.ELEM_PROPS).
 * <p>
 * An import makes the struct (or replaces the elements of an existing one); an update changes the
 * elements of an existing struct, matching them by name, and adds those it does not have.
 */
public class ImporterStructReader extends DefaultHandler
{
    private static final Log              _log = LoggerSupport.makeLogger();

    // The type numbers of structs and elements
    protected static final int            STRUCT_TYPE = 150;
    protected static final int            ELEM_TYPE   = 167;

    protected MapExecutionContextInternal _ec;

    // Update existing structs rather than making them
    protected boolean                     _update;

    // Text of the element being read, null when none is collected
    protected StringBuffer                _sb;

    // The struct being read
    protected StructNode                  _currentStruct;

    // The elements being read, innermost first; null for an element that is skipped
    protected Deque<ElemNode>             _elemStack  = new LinkedList<ElemNode>();

    public ImporterStructReader(MapExecutionContextInternal ec, boolean update)
    {
        _ec = ec;
        _update = update;
    }

    /**
     * @return the value to set for the property, or null to leave it unset: empty values are not
     *         set, and values other than texts are trimmed
     */
    protected String fixupAttrValue(String attrName, String value)
    {
        if (value == null)
        {
            return null;
        }
        // Text properties keep their spaces, so a value of only spaces is kept for them but
        // dropped for other properties.
        if (!ElemNode.isTextElemProp(attrName))
        {
            value = value.trim();
        }
        if (value.length() == 0)
        {
            return null;
        }
        return value;
    }

    public void startElement(String namespace, String localname, String qname,
        Attributes attributes) throws SAXException
    {
        if (localname.equals(ImporterStructs.STRUCT_NAME))
        {
            // Each Structure starts fresh, so elements left over from the previous one cannot
            // become parents of the new ones.
            _currentStruct = null;
            _elemStack.clear();
        }
        else if (localname.equals(ImporterStructs.STRUCT_PATH_NAME))
        {
            // Text is collected only inside StructurePath. Elsewhere _sb is null and characters
            // drops the text.
            _sb = new StringBuffer();
        }
        else if (localname.equals(ImporterStructs.ELEM_NAME))
        {
            startElem(attributes);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (_sb != null)
        {
            _sb.append(ch, start, length);
        }
    }

    public void endElement(String namespace, String localname, String qname)
        throws SAXException
    {
        if (localname.equals(ImporterStructs.STRUCT_PATH_NAME))
        {
            // The path is trimmed, so a path of only whitespace comes out empty and is reported by
            // findOrMakeStruct.
            String structPath = _sb.toString().trim();
            _sb = null;
            _currentStruct = findOrMakeStruct(structPath);
        }
        else if (localname.equals(ImporterStructs.ELEM_NAME))
        {
            if (!_elemStack.isEmpty())
            {
                _elemStack.pop();
            }
        }
        else if (localname.equals(ImporterStructs.STRUCT_NAME))
        {
            // The struct is saved once, after all of its Elements have been read. A struct that
            // could not be had is not saved.
            if (_currentStruct != null)
            {
                _currentStruct.modified(0);
                _currentStruct.uiSave();
                if (_log.isInfoEnabled())
                {
                    _log.info("imported: " + _currentStruct);
                }
            }
            _currentStruct = null;
        }
    }

    protected StructNode findOrMakeStruct(String structPath)
    {
        // An empty path is reported with code 2100. The null struct makes every Element of this
        // Structure skipped.
        if (structPath.length() == 0)
        {
            _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 2100, null);
            return null;
        }

        RuntimeEngineInternal runtime = _ec.getRuntime();
        IPath structIPath = new Path(structPath);
        StructNode struct = structIPath.isAbsolute() ? runtime.findStructFullPath(structPath)
            : runtime.findStruct(structPath);

        // Only an import makes a missing struct. In an update it stays null and is reported below
        // with its path.
        if (struct == null && !_update)
        {
            struct = (StructNode)runtime.getType(STRUCT_TYPE).createMainNode(
                runtime.getCurrentProject(), structIPath, false);
            // The struct is named after the last segment of the path without its extension. For
            // example, "a/b/Orders.xsd" gives "Orders".
            struct.setName(structIPath.removeFileExtension().lastSegment());
        }
        if (struct == null)
        {
            StatusItemInternal si = (StatusItemInternal)_ec.getExecutionStatusInternal().addItem(
                IStatus.ERROR, 2102, null);
            si.addDescription(201, null, structPath);
            return null;
        }
        // Marked dirty whether the struct was found or made.
        struct.setDirty(true);
        return struct;
    }

    /**
     * Makes (or, in an update, finds by name) the element for an Element and sets its properties.
     */
    protected void startElem(Attributes attributes)
    {
        // The null still goes on the stack, so the pop in endElement stays paired with this
        // Element.
        if (_currentStruct == null)
        {
            // The struct could not be had; its elements are skipped
            _elemStack.push(null);
            return;
        }
        ElemNode parent = _elemStack.peek();
        // peek also returns null on an empty stack. The isEmpty test tells a root Element (empty
        // stack) from a child of a skipped one (null on top).
        if (!_elemStack.isEmpty() && parent == null)
        {
            // A child of a skipped element is skipped too. The null markers need a Deque that
            // accepts nulls, as LinkedList does; ArrayDeque rejects them.
            _elemStack.push(null);
            return;
        }

        String name = fixupAttrValue("name", attributes.getValue("name"));
        ElemNode elem = null;
        if (parent == null)
        {
            ElemNode root = _currentStruct.getRootElem();
            // In an update the existing root is kept when the Element has no name or the same
            // name. Otherwise a new root replaces it through setRootElem.
            if (_update && root != null && (name == null || name.equals(root.getName())))
            {
                elem = root;
            }
        }
        else if (_update && name != null)
        {
            // Only an update matches existing children by name. A match that is not an ElemNode is
            // ignored, and a new element is made.
            BaseNode child = parent.findChildByName(name);
            if (child instanceof ElemNode)
            {
                elem = (ElemNode)child;
            }
        }

        if (elem == null)
        {
            elem = (ElemNode)_currentStruct.getRuntime().getType(ELEM_TYPE).createNode();
            elem.setStructNode(_currentStruct);
            if (name != null)
            {
                elem.setName(name);
            }
            if (parent == null)
            {
                _currentStruct.setRootElem(elem);
            }
            else
            {
                elem.nodeInsert(parent, null, -1);
            }
        }

        // Properties are also set on reused elements. Attributes that are absent or empty leave
        // the old values in place.
        setProperties(elem, attributes);
        _elemStack.push(elem);
    }

    protected void setProperties(ElemNode elem, Attributes attributes)
    {
        int len = attributes.getLength();
        for (int i = 0; i < len; i++)
        {
            String attrName = attributes.getLocalName(i);
            // The name is not set again here; startElem has already applied it.
            if ("name".equals(attrName))
            {
                continue;
            }
            String value = fixupAttrValue(attrName, attributes.getValue(i));
            if (value == null)
            {
                continue;
            }
            // A property that fails is reported with code 2200, and the loop goes on with the
            // remaining attributes.
            try
            {
                elem.setProperty(attrName, value);
            }
            catch (Exception ex)
            {
                StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 2200);
                re.setException(ex);
                re.setText(com.valtano.transform.struct.Messages.StructReader_Property + attrName
                    + com.valtano.transform.struct.Messages.StructReader_value + value);
                re.addNode(elem);
            }
        }
        elem.modified(0);
    }
}
