/*
 * Status description item that pairs a reason code with either a free-form description or a model
 * node, and can be exported or rendered as text. When the description is a BaseNode, the
 * constructor records the node, its type number, and its main node's type number and path. getNode
 * can later rebuild the node from those paths through the runtime when only paths and types were
 * set. toString, doExport and writeNodeReason combine the reason text from nodeReasonToString with
 * either the node and main-node paths or the name and description. Items sort by priority alone,
 * while equals and hashCode compare name, description, paths, type numbers, priority and reason.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObjectImpl;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.IOException;

public class DescriptionItemImpl
  extends ImportExportObjectImpl
  implements DescriptionItemInternal, Comparable
{
    /**
     * The reason code
     */
    int             _reason;
    /**
     * Type number of the described node's main node; zero means no separate main node is known,
     * which suppresses the main part in exports and text.
     */
    int             _mainType;
    /**
     * Identifying path of the main node, also used by getNode to look the main node up again
     * through the runtime.
     */
    String          _mainPath;
    BaseNode        _mainNode;
    /**
     * Type number of the described node; zero makes getNodeType return null and suppresses element
     * output.
     */
    int             _nodeType;
    /**
     * Element path, either set directly or cached from the node's toString on the first
     * getNodePath call.
     */
    String          _nodePath;
    BaseNode        _node;
    /**
     * Sort key for compareTo; exported only when non-zero.
     */
    int             _priority;

    String          _name;
    Object          _description;
    AppRuntime _runtime;

    protected static final String NAME = "name";
    protected static final String MAIN = "main";
    protected static final String ELEMENT = "element";
    protected static final String DESCRIPTION = "description";
    protected static final String REASON = "reason";
    protected static final String REASON_NAME = "reasonName";
    protected static final String PRIORITY = "priority";

    /**
     * True; passed to setExportAsCopy and used as the forExport flag, so REASON_NODE exports its
     * element label instead of empty text.
     */
    public static final boolean FOR_EXPORT = true;

    DescriptionItemImpl(AppRuntime runtime, int reason, String name, Object description)
    {
      _reason = reason;
      _name = name;
      _runtime = runtime;
      _description = description;
      // Any other description type leaves the node fields unset, and the item is rendered from
      // name and description.
      if (description != null)
      {
        if (description instanceof BaseNode)
        {
          BaseNode node = (BaseNode)description;
          _nodeType = node.getBaseTypeNode().getTypeNumber();
          _node = node;
          _mainNode = node.getMainNode();
        }
      }
      // A node that is its own main node is kept only as the node, so its main-node fields stay
      // zero and null and toString and exports show it once, as the element.
      if (_mainNode == description)
        _mainNode = null;
      if (_mainNode != null)
      {
        _mainType = _mainNode.getBaseTypeNode().getTypeNumber();
        _mainPath = _mainNode.getIdentifyingPath();
      }
    }

    public String getNodePath()
    {
      // Computed lazily and cached; a path already set through setNodePath is never replaced.
      if (_node != null && _nodePath == null)
      {
        _nodePath = _node.toString();
      }
      return _nodePath;
    }

    /**
     * @param mainType
     *          the mainType to set
     */
    public void setMainType(int mainType)
    {
      _mainType = mainType;
    }

    /**
     * @param nodeType
     *          the nodeType to set
     */
    public void setNodeType(int nodeType)
    {
      _nodeType = nodeType;
    }

    /**
     * @param mainPath
     *          the mainPath to set
     */
    public void setMainPath(String mainPath)
    {
      _mainPath = mainPath;
    }

    /**
     * @param nodePath
     *          the nodePath to set
     */
    public void setNodePath(String nodePath)
    {
      _nodePath = nodePath;
    }

    public BaseNode getNode()
    {
      // Resolution only runs when the node is missing but a path is known, such as after paths and
      // types were set through the setters. The main node is looked up by _mainPath first, then
      // the element is found inside it: findElem for a StructNode, findMapElem for a MapNode. Any
      // other main node type, or a failed lookup, leaves the result null.
      if (_node == null && _nodePath != null)
      {
        if (_mainNode == null && _mainPath != null)
        {
          _mainNode = _runtime.findMainNode(_mainPath);
        }
        if (_mainNode != null)
        {
          if (_mainNode instanceof StructNode)
            _node = ((StructNode)_mainNode).findElem(_nodePath);
          else if (_mainNode instanceof MapNode)
            _node = ((MapNode)_mainNode).findMapElem(_nodePath);
        }
      }
      return _node;
    }

    public BaseTypeNode getNodeType()
    {
      // Zero is the unset value, so no lookup is attempted.
      if (_nodeType == 0)
        return null;
      return _runtime.getNodeTypeManager().getType(_nodeType);
    }

    public String getReasonName()
    {
      return nodeReasonToString(_reason, false);
    }

    public Object getDescription()
    {
      return _description;
    }

    public String getName()
    {
      return _name;
    }


    /**
     * @return the priority
     */
    public int getPriority()
    {
      return _priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority)
    {
      _priority = priority;
    }

    public int getReason()
    {
      return _reason;
    }

    /**
     * True for reasons 101 through 109 inclusive, that is REASON_ENCLOSING_ELEM up to
     * REASON_ROW_ELEM.
     */
    public boolean isNodeReason()
    {
      if (_reason >= DescriptionItemImpl.REASON_NODE_START
          && _reason <= DescriptionItemImpl.REASON_NODE_END)
        return true;

      return false;
    }

    public void doExport(ImportExportContext context)
        throws IOException
    {
      // Node reasons export main-node and element paths in place of the description; other reasons
      // export the description's toString when it is present.
      context.setExportAsCopy(FOR_EXPORT);
      context.exportString(_name, DescriptionItemImpl.NAME);
      if (isNodeReason())
        exportNodeReason(context);
      else
        if (_description != null)
          context.exportString(_description.toString(), 
              DescriptionItemImpl.DESCRIPTION);

      // Reason zero writes neither number nor name; reason 104, for example, writes 104 under
      // REASON and its referenced-element text under REASON_NAME.
      if (_reason != 0)
      {
        context.exportString(Integer.toString(_reason), 
            DescriptionItemImpl.REASON);
          
        context.exportString(nodeReasonToString(_reason, FOR_EXPORT),
            DescriptionItemImpl.REASON_NAME);
      }
      
      if (_priority != 0)
      {        
        context.exportString(Integer.toString(_priority), 
            DescriptionItemImpl.PRIORITY);
      }
    }

    protected void exportNodeReason(ImportExportContext context)
        throws IOException
    {
      if (_mainType != 0 && _runtime.getNodeTypeManager() != null)
      {
        // The exported path has its extension stripped, while writeNodeReason shows the full path.
        String mainPath = BaseTypeNode.removeExtensionStatic(_mainPath);
        // For STRUCT and MAP main nodes the attribute key is the type's own name; other main types
        // use the generic main key.
        switch (_mainType)
        {
        case NodeTypeNumbers.STRUCT:
        case NodeTypeNumbers.MAP:
          // When these are exported the names are used
          context.exportString(mainPath,
              _runtime.getNodeTypeManager().getType(_mainType).getName());
          break;
        default:
          context.exportString(mainPath, DescriptionItemImpl.MAIN);
        }
      }
      // The element is written only when both its path and type are known, matching the condition
      // in writeNodeReason.
      if (getNodePath() != null && _nodeType != 0
          && _runtime.getNodeTypeManager() != null)
      {
        context.exportString(getNodePath(), 
            DescriptionItemImpl.ELEMENT);
      }
    }

    /**
     * Write the node main reason string, return true if the string was written.
     * 
     * @param sb
     * @return
     */
    protected boolean writeNodeReason(StringBuffer sb)
    {
      boolean written = false;

      // Produces text such as '<main type name>: <main path> - <node type name>: <node path>'.
      // Each half appears only when its type number is non-zero and a type manager exists, and the
      // ' - ' follows the main part whenever a node path exists.
      if (_mainType != 0 && _runtime.getNodeTypeManager() != null)
      {
        sb.append(_runtime.getNodeTypeManager().getType(_mainType).getName());
        sb.append(": ");
        sb.append(_mainPath);
        if (getNodePath() != null)
          sb.append(" - ");
        written = true;
      }
      if (getNodePath() != null && _nodeType != 0
          && _runtime.getNodeTypeManager() != null)
      {
        sb.append(_runtime.getNodeTypeManager().getType(_nodeType).getName());
        sb.append(": ");
        sb.append(getNodePath());
        written = true;
      }

      return written;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer(200);
      String nodeReasonString = nodeReasonToString(_reason, false);
      // Reasons that map to empty text, such as 0, 1, REASON_NODE and REASON_TEXT, add no prefix.
      if (nodeReasonString.length() > 0)
      {
        sb.append(nodeReasonString);
        sb.append(": ");
      }

      // Without node information the text falls back to 'name - description', or to the none
      // message when there is no description.
      if (!writeNodeReason(sb))
      {
        if (_name != null && _name.length() > 0)
        {
          sb.append(_name);
          sb.append(" - ");
        }
        if (_description != null)
          sb.append(_description);
        else
          sb.append(Messages.DescriptionItemImpl_none);
      }
      return sb.toString();
    }

    /**
     * Maps a reason code to its display text; REASON_NODE has text only when forExport is true,
     * and codes 20 to 24 map to EDI element texts. Any other code goes to Util.impossible, with
     * null returned if that call comes back.
     */
    public static String nodeReasonToString(int reason, boolean forExport)
    {
      switch (reason)
      {
      case 0:
        return "";
      case 1:
        return "";
      case 20:
        return Messages.DescriptionItemImpl_EdiElementReference;
      case 21:
        return Messages.DescriptionItemImpl_EdiElementPosition;
      case 22:
        return Messages.DescriptionItemImpl_EdiElementType;
      case 23:
        return Messages.DescriptionItemImpl_EdiElementPositionComposite;
      case 24:
        return Messages.DescriptionItemImpl_EdiElementPositionRepeat;
      case DescriptionItemImpl.REASON_ENCLOSING_ELEM:
        return Messages.StatusItemImpl_EncMapElem;
      case DescriptionItemImpl.REASON_NODE:
        return forExport ? Messages.DescriptionItemImpl_Element : "";
      case DescriptionItemImpl.REASON_REF_HANDLE:
        return Messages.StatusItemImpl_RefedHandle;
      case DescriptionItemImpl.REASON_REFED_ELEM:
        return Messages.StatusItemImpl_RefedElem;
      case DescriptionItemImpl.REASON_SOURCE_ELEM:
        return Messages.StatusItemImpl_SourceElem;
      case DescriptionItemImpl.REASON_NEW_MAP_ELEM:
        return Messages.StatusItemImpl_NewMapElem;
      case DescriptionItemImpl.REASON_REMOTE_NODE:
        return Messages.DescriptionItemImpl_RemoteNode;
      case DescriptionItemImpl.REASON_LOCAL_NODE:
        return Messages.DescriptionItemImpl_LocalNode;
      case DescriptionItemImpl.REASON_ROW_ELEM:
        return Messages.StatusItemImpl_RowElem;
      case DescriptionItemImpl.REASON_EXCEPTION:
        return Messages.StatusItemImpl_ReasonException;
      case DescriptionItemImpl.REASON_TEXT:
        return "";
      case DescriptionItemImpl.REASON_VALUE:
        return Messages.DescriptionItemImpl_Value;
      case DescriptionItemImpl.REASON_GENERATED_CODE_TEXT:
        return Messages.StatusItemImpl_ReasonGeneratedText;
      default:
        Util.impossible("Invalid reason: " + reason);
      }
      return null;
    }

    /**
     * Orders by ascending priority only; equal priorities, or an argument of another type, return
     * 0.
     */
    public int compareTo(Object o)
    {
      if (o instanceof DescriptionItemImpl)
      {
        DescriptionItemImpl di = (DescriptionItemImpl)o;
        if (_priority == di._priority)
          return 0;
        if (_priority < di._priority)
          return -1;
        return 1;
      }
      return 0;
    }

    /**
     * Covers the same eight fields as equals; the runtime and the node objects are left out.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result
          + ((_description == null) ? 0 : _description.hashCode());
      result = prime * result + ((_mainPath == null) ? 0 : _mainPath.hashCode());
      result = prime * result + _mainType;
      result = prime * result + ((_name == null) ? 0 : _name.hashCode());
      result = prime * result + ((_nodePath == null) ? 0 : _nodePath.hashCode());
      result = prime * result + _nodeType;
      result = prime * result + _priority;
      result = prime * result + _reason;
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DescriptionItemImpl other = (DescriptionItemImpl)obj;
      if (_description == null)
      {
        if (other._description != null)
          return false;
      }
      else
        if (!_description.equals(other._description))
          return false;
      if (_mainPath == null)
      {
        if (other._mainPath != null)
          return false;
      }
      else
        if (!_mainPath.equals(other._mainPath))
          return false;
      if (_mainType != other._mainType)
        return false;
      if (_name == null)
      {
        if (other._name != null)
          return false;
      }
      else
        if (!_name.equals(other._name))
          return false;
      if (_nodePath == null)
      {
        if (other._nodePath != null)
          return false;
      }
      else
        if (!_nodePath.equals(other._nodePath))
          return false;
      if (_nodeType != other._nodeType)
        return false;
      if (_priority != other._priority)
        return false;
      if (_reason != other._reason)
        return false;
      return true;
    }

}
