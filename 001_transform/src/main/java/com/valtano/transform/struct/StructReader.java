package com.valtano.transform.struct;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.InvalidNameException;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeReader;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Read into a Struct.
 * 
 */

public class StructReader
    extends TreeReader
{
  private static final Log                                _log            =
                                                                              LoggerSupport
                                                                                  .makeLogger();
  protected class ElemNodeHolder
  {
    protected ElemNode _elemNode;

    public String toString()
    {
      if (_elemNode == null)
      {
        return "ElemNodeHolder: <null>";
      }
      return _elemNode.toString();
    }
  }

  static public int           _testSetSequenceIdSize;
  public static final boolean CHECK           = true;

  static public void resetTest()
  {
    _testSetSequenceIdSize = 0;
  }

  //
  // Attributes with this prefix set properties of the elem being read.
  //
  public static final String  ELEM_ATTR_PREFIX    = "_osdt";

  public static final String  READER_ATTR_PREFIX  = "_readerOsdt";
  /**
   * Defines the location of the dictionary in the hierarchy.
   */
  public final static String  DICT_LEVEL          = READER_ATTR_PREFIX + "Level";
  public final static String  STRUCT_NAME         =
      READER_ATTR_PREFIX + "Struct";
  /**
   * Optional, if not present the struct name is used.
   */
  public final static String  ROOT_ELEM_NAME      =
      READER_ATTR_PREFIX + "RootElem";

  public final static String  FORCE_CREATE        =
      READER_ATTR_PREFIX + "ForceCreate";

  // The namespace container node
  protected NamespaceContainerNode _ncNode;

  static protected class StackElem
  {
    StructNode _seStructNode;
    // Name of the level
    String     _levelName;
    ElemNode   _childElem;
    ElemNode   _thisStructElem;

    public String toString()
    {
      return _levelName + " struct: " + _seStructNode.toString()
        + " thisStruct elem: " + _thisStructElem + " ("
        + (_thisStructElem != null
            ? _thisStructElem.getStructNode().toString()
            : "null")
        + ") " + " child elem: " + _childElem + " ("
        + (_childElem != null ? _childElem.getStructNode().toString() : "null")
        + ") ";
    }
  }

  // Used for the dictionary feature to keep track of the structs we created so
  // we can save them.
  protected List              _createdStructs;
  // If true create a struct dictionary here
  protected boolean           _createDictionary;
  protected IContainer        _dictionaryRoot;
  // True if we will detect loops when reading
  // so we can change occur max to -1
  protected boolean           _detectLoops;
  protected boolean           _saveAttributeValuesAsDefault;
  // If true we will ignore duplicate elements
  protected boolean           _ignoreDupElemsAfterLoop;
  protected int               _level;
  // This has one more entry in it than _level for array access
  // purposes
  protected List<ElemNodeHolder>       _levelStack;
  // Minimum number of times for an element to occur.
  protected int               _occurMinTimes;
  protected StructNode        _structNode;

  protected Stack             _structStack;
  protected IProject          _project;
  protected EditorApi         _editorApi;
  protected RuntimeEngineInternal      _runtime;
  // If > 1 it means to ignore children
  protected int               _ignoreChildrenCount;
  protected int               _detectLoopIgnoreCount;
  // If true, don't save structs created as part
  // of dictionary feature
  protected boolean           _explicitSave;
  protected boolean           _fixInvalidCharacters;
  protected MapExecutionContextInternal _ec;

  public StructReader(StructNode structNode,
                      IProject project,
                      AppRuntime runtime) throws IllegalStateException
  {
    this(structNode, project, runtime, null);
  }

  public void resetState()
  {
    super.resetState();
    _structNode = null;
    _structStack = null;
    _createdStructs = null;
    _ncNode = null;
  }

  public StructReader(StructNode structNode,
                      IProject project,
                      AppRuntime runtime,
                      MapExecutionContext ec) throws IllegalStateException
  {
    super(structNode, structNode.findType(167));

    _ec = (MapExecutionContextInternal) ec;

    // Set up so we don't forget to set an externally used value
    _mainNode = null;
    _runtime = (RuntimeEngineInternal) runtime;
    _editorApi = EditorApi.getEditorApi(_runtime);
    _project = project;

    // We always do this as to not make the caller remember to do it
    _structStack = new Stack<StackElem>();
    setStructNode(structNode);

    // Duplicate elems are always allowed, we know if the request
    // was to fail on them because it was set on an elem - and we will
    // check that.
    _duplicatesOk = true;

    // -1 means no minimum is forced onto read elems and attributes.
    _occurMinTimes = -1;

    XmlRepNode xmlRep =
        (XmlRepNode) structNode.getRepByType(172);
    if (xmlRep != null)
    {
      // Namespaces found while reading go into one container, so more than one container is
      // rejected.
      if (xmlRep.getNamespaceContainers().size() > 1)
      {
        Util.impossible("Can only have one namespace container when using "
                        + "the StructReader: "
                        + xmlRep.getNamespaceContainers());
      }
      if (xmlRep.getNamespaceContainers().size() == 1)
      {
        _ncNode =
            xmlRep.getNamespaceContainers().get(0);
      }
    }
  }

  protected StackElem getTos()
  {
    if (_structStack.size() == 0)
    {
      return null;
    }
    return (StackElem) _structStack.peek();
  }

  protected void pushStack(StackElem se)
  {
    _structStack.push(se);
  }

  protected void setupNewNode(BaseNode newNode)
  {
    ((ElemNode) newNode).setStructNode(getStructNode());
  }

  public int getOccurMinTimes()
  {
    return _occurMinTimes;
  }

  public void setOccurMinTimes(int argOccurMinTimes)
  {
    _occurMinTimes = argOccurMinTimes;
  }

  public boolean isExplicitSave()
  {
    return _explicitSave;
  }

  public void setExplicitSave(boolean explicitSave)
  {
    _explicitSave = explicitSave;
  }

  /**
   * In dictionary mode new nodes belong to the struct on top of the stack. That stack must not be
   * empty when this is called.
   */
  public StructNode getStructNode()
  {
    if (isCreateDictionary())
    {
      return getTos()._seStructNode;
    }
    return _structNode;
  }

  public void setStructNode(StructNode node)
  {
    _structNode = node;
    if (_structNode != null)
    {
      setRootNode(_structNode.getRootElem());
    }
  }

  public boolean isCreateDictionary()
  {
    return _createDictionary;
  }

  public void setCreateDictionary(boolean createDictionary)
  {
    _createDictionary = createDictionary;
  }

  public IContainer getDictionaryRoot()
  {
    return _dictionaryRoot;
  }

  public void setDictionaryRoot(IContainer dictionaryRoot)
  {
    _dictionaryRoot = dictionaryRoot;
  }

  public boolean isFixInvalidCharacters()
  {
    return _fixInvalidCharacters;
  }

  public void setFixInvalidCharacters(boolean fixInvalidCharacters)
  {
    _fixInvalidCharacters = fixInvalidCharacters;
  }

  public boolean isDetectLoops()
  {
    return _detectLoops;
  }

  /**
   * Set to true to cause the occur max to be set to -1 for loops in the
   * document when they are detected (the same element occurs within itself).
   */
  public void setDetectLoops(boolean detectLoops)
  {
    _detectLoops = detectLoops;
  }

  public boolean isIgnoreDupElemsAfterLoop()
  {
    return _ignoreDupElemsAfterLoop;
  }

  public void setIgnoreDupElemsAfterLoop(boolean ignoreDupElemsAfterLoop)
  {
    _ignoreDupElemsAfterLoop = ignoreDupElemsAfterLoop;
  }

  public boolean isSaveAttributeValuesAsDefault()
  {
    return _saveAttributeValuesAsDefault;
  }

  public void setSaveAttributeValuesAsDefault(boolean saveAttributeValuesAsDefault)
  {
    _saveAttributeValuesAsDefault = saveAttributeValuesAsDefault;
  }

  /**
   * The count is 1 while the elem that started the ignoring is itself being built, so only values
   * above 1 mean a child is being skipped.
   */
  public boolean isIgnoring()
  {
    if (_ignoreChildrenCount > 1)
    {
      return true;
    }
    return false;
  }

  protected static final boolean FORCE_CREATE_BOOL = true;

  /**
   * Returns true, if the push was done for an ignore children situation
   */
  protected boolean dictCreateAndPush(String level,
                                      String structName,
                                      String rootElemName,
                                      boolean forceCreate)
                                                          throws SAXException
  {
    StackElem se = getTos();
    boolean retVal = false;

    if (_log.isDebugEnabled())
    {
      _log.debug("dictCreateAndPush: level: " + level + " stack elem: " + se);
    }

    ElemNode elemNode;
    // If new level is the same we just return and we are going to use the
    // current
    // struct, regardless of how many times we see the elem, we won't
    // recreate the struct.
    if (se != null && level.equals(se._levelName) && !forceCreate)
    {
      se._thisStructElem = (ElemNode) _currentNode;
      _log.debug("dictCreateAndPush: same level");
      return retVal;
    }

    // The first segment of the project relative path of the dictionary
    // root is dropped
    String path =
        _dictionaryRoot.getProjectRelativePath().removeFirstSegments(1) + "/"
            + level + "/" + structName;
    if (path.startsWith("/"))
    {
      path = path.substring(1);
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("dictCreateAndPush: path: " + path);
    }

    // We will want to set up the child elem
    elemNode = (ElemNode) _currentNode;

    // An existing struct at the path is reused, and retVal tells the caller to skip the children.
    // A missing one is created and recorded so it can be saved later.
    StructNode structNode =
        (StructNode) _runtime.findMainNode(_project,
                                           _runtime.getType(NodeTypeNumbers.STRUCT),
                                           path);
    if (structNode == null)
    {
      if (_createdStructs == null)
      {
        _createdStructs = new ArrayList<StructNode>();
      }
      structNode = _editorApi.createStruct(_project, path);
      if (_log.isDebugEnabled())
      {
        _log.debug("dictStartElem: createdStruct " + structNode);
      }
      _createdStructs.add(structNode);

      // Create the root elem
      ElemNode rootElem = (ElemNode) _currentNode.cloneNode(1);

      if (rootElemName == null)
      {
        rootElemName = structNode.getUserName();
      }

      rootElem.setName(rootElemName);
      rootElem.setStructNode(structNode);
      structNode.setRootElem(rootElem);
    }
    else
    {
      // Can't read into an existing struct, we must ignore all children
      if (_log.isDebugEnabled())
      {
        _log.debug("dictCreateAndPush: struct found - ignoring children");
      }
      retVal = true;
    }

    // If main node wasn't set, set it to this
    if (_structNode == null)
    {
      _structNode = structNode;
    }

    ElemNode rootElem = structNode.getRootElem();

    // Push the stack, we want a separate stack entry
    StackElem newSe = new StackElem();
    newSe._seStructNode = structNode;
    newSe._levelName = level;
    newSe._thisStructElem = rootElem;
    newSe._childElem = elemNode;
    pushStack(newSe);

    // The elem in the outer struct inherits from the dictionary struct instead of holding its
    // children directly.
    elemNode.setInheritsFromCopyRule(24);
    elemNode.setInheritsFromWithStatus(structNode);

    if (_log.isDebugEnabled())
    {
      _log.debug("dictCreateAndPush: setInherit " + elemNode + " in struct: "
               + elemNode.getStructNode());
    }
    if (_log.isDebugEnabled())
    {
      _log.debug("dictCreateAndPush: PUSH " + newSe);
    }

    return retVal;
  }

  public void saveDictCreatedStructs()
  {
    if (_createdStructs != null)
    {
      int len = _createdStructs.size();
      StructNode structNode;
      for (int i = 0; i < len; i++)
      {
        structNode = (StructNode) _createdStructs.get(i);
        // Every created struct is marked modified. It is written at once only when the runtime is
        // not deferring saves.
        structNode.modified(0);
        if (!_runtime.isDeferredSaveMode())
        {
          structNode.doSave(0);

        }
      }

      // Now that we have saved them, we don't need the list
      _createdStructs = null;
    }
  }

  @Override
  public void startPrefixMapping(String prefix,
                                 String uri) throws SAXException
  {
    if (_ncNode != null)
    {
      _ncNode.addNamespace(prefix, uri);
    }
  }

  /**
   * The prefix is ignored - the namespaces added in startPrefixMapping are
   * kept.
   */
  @Override
  public void endPrefixMapping(String prefix) throws SAXException
  {
  }

  @Override
  public void startDocument() throws SAXException
  {
    super.startDocument();

    // Set up the level stack used to detect loops
    if (_detectLoops || _ignoreDupElemsAfterLoop)
    {
      _levelStack = new ArrayList<ElemNodeHolder>();
      _levelStack.add(new ElemNodeHolder());
    }

    // Create the initial struct stack elem
    // This will happen if the caller has set the struct to create
    // a dictionary into.
    if (_createDictionary && _structNode != null)
    {
      StackElem newSe = new StackElem();
      newSe._seStructNode = _structNode;
      pushStack(newSe);
    }
  }

  @Override
  public void endDocument() throws SAXException
  {
    super.endDocument();

    // Make sure the struct has the root elem that was read
    if (!isCreateDictionary() && getStructNode() != null)
    {
      getStructNode().setRootElem((ElemNode) getRootNode());
    }

    // resetState follows and drops _createdStructs. With an explicit save, the caller must save
    // the structs before the document ends.
    if (!_explicitSave)
    {
      saveDictCreatedStructs();
    }

    // Release memory
    resetState();
  }

  /**
   * An element whose name XML can't write (NCPDP's 07, 402-D2) is named in XML by its xpathName:
   * an underscore before the name
   */
  public static void setXpathNameFor(ElemNode elem, String name)
  {
    if (name.matches("\\d.*"))
      elem.setXpathName("_" + name);
  }

  public void startElement(String namespace,
                           String localname,
                           String qname,
                           Attributes attr) throws SAXException
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("startElement: " + localname + " attrs: "
               + XmlUtils.attrsToString(attr));
    }

    if (_detectLoops || _ignoreDupElemsAfterLoop)
    {
      // Inside a skipped subtree only the depth is counted. Example: after skipping <a><b/></a>
      // the count goes 1, 2, 1, 0 as the tags open and close.
      if (_detectLoopIgnoreCount > 0)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("ignored (detect loops): " + " " + _detectLoopIgnoreCount);
        }
        _detectLoopIgnoreCount++;
        return;
      }
      // Each entry of _levelStack holds the elem open at that depth. A start tag with the same
      // local name as the elem at the current depth counts as a loop. Example: when <a> is open at
      // depth 0 and another <a> starts, this entry is that open <a>.
      ElemNodeHolder lookEh = _levelStack.get(_level);
      if (lookEh._elemNode != null
          && lookEh._elemNode.getLocalName().equals(localname))
      {
        if (_detectLoops)
        {
          lookEh._elemNode.setOccurMaxTimes(-1);
        }
        if (_log.isDebugEnabled())
        {
          _log.debug("ignored (because of loop detection): " + " " + localname
                   + " stack: " + _levelStack);
        }
        // Ignore this elem and it's children
        if (_detectLoops
            || (_ignoreDupElemsAfterLoop && lookEh._elemNode.getOccurMaxTimes() == -1))
        {
          // This count must be balanced by endElement. It decrements before any other handling, so
          // skipped subtrees never touch _level, the struct stack or the tree.
          _detectLoopIgnoreCount++;
          return;
        }
      }
    }

    // A count of 1 means the elem whose children are ignored is still open. Each nested start adds
    // one, and endElement only resumes normal handling when the count falls back to 0.
    if (_ignoreChildrenCount > 0)
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("ignored:  " + _ignoreChildrenCount);
      }
      // Ignore the children.
      _ignoreChildrenCount++;
      return;
    }

    // Get the level information to see if we are creating a dictionary
    if (_createDictionary)
    {
      // We will want to set up the child elem
      String level = attr.getValue(DICT_LEVEL);
      if (level == null)
      {
        Util.impossible("Must specify the level if you are reading into a dictionary");
      }

      // The top of the stack gives the elem in the current struct that new elems attach under. Set
      // _currentNode from it before the superclass adds the new node.
      StackElem se = getTos();
      // This will be null the first time, because the root elem
      // is already open.
      // We set the thisStruct elem in dictStartElem
      if (se != null)
      {
        _currentNode = se._thisStructElem;
        if (_log.isDebugEnabled())
        {
          _log.debug("startElement: setting currentNode " + _currentNode
              + " struct: " + (_currentNode != null ? ((ElemNode) _currentNode).getStructNode().toString() : "null"));
        }
      }
    }

    String elemNewName = null;

    // If the name is spelled differently in the attribute, we use the
    // attribute name.
    if (attr != null)
    {
      elemNewName = attr.getValue("", "_osdtname");
      if (elemNewName != null)
      {
        localname = elemNewName;
      }
    }

    // The superclass creates the node and makes it current. setupName and setupNewNode are called
    // from there, so the struct node must already be right via getStructNode.
    super.startElement(namespace, localname, qname, attr);

    // The current node at this point is an ElemNode
    ElemNode newElem = (ElemNode) getCurrentNode();
    if (elemNewName != null)
      setXpathNameFor(newElem, elemNewName);
    // A new child can turn its parent into a group element
    if (newElem.getParentBaseNode() instanceof ElemNode)
      ElemNode.updateParentGroupAndDataType((ElemNode) newElem.getParentBaseNode(), newElem);

    // Add the attributes if present.
    if (attr != null)
    {
      ElemNode attrHeader = null;
      int len = attr.getLength();
      boolean addedAttributes = false;

      // Save the group and data type, they are restored after the
      // attribute header is added
      int saveGroupType = newElem.getGroupType();
      int saveDataType = newElem.getDataType();

      for (int i = 0; i < len; ++i)
      {
        String attrName = attr.getLocalName(i);
        // Reader attributes such as the level and struct name steer the dictionary build only.
        // They never become attributes or properties of the elem.
        if (attrName.startsWith(READER_ATTR_PREFIX))
        {
          // TODO: These aren't real properties? Why not,
          // why not be able to specify rules, etc.
          continue;
        }
        else if (attrName.startsWith(ELEM_ATTR_PREFIX))
        {
          String attrValue = attr.getValue(i);
          // This is set above
          if (attrName.equals("_osdtname"))
          {
            continue;
          }

          setElemProperty(newElem, attrName, attrValue);
          continue;
        }

        // All plain attributes of one elem share a single "Attributes" child that is created
        // lazily. An elem with only prefixed attributes gets no header.
        if (!addedAttributes)
        {
          // This is the first attribute, we must create the attribute header
          super.startElement("", "Attributes", "", XmlUtils.EMPTY_ATTR);
          attrHeader = (ElemNode) getCurrentNode();
          attrHeader.setupAttributeHeader();
          addedAttributes = true;
        }

        String attrQname = attr.getQName(i);
        String attrNsURI = attr.getURI(i);

        // An attribute namespace not yet known to the container is added using the qname's prefix,
        // so the container covers every URI used by the read attributes.
        if (_ncNode != null && !StringUtils.isEmpty(attrNsURI))
        {
          NamespaceNode ns = _ncNode.findNamespaceByUri(attrNsURI);
          if (ns == null)
          {
            // Have to add it
            String prefix = XmlUtils.qNameToPrefix(attrQname);
            _ncNode.addNamespace(prefix, attrNsURI);
          }
        }

        super.startElement(attrNsURI, attrName, attrQname, XmlUtils.EMPTY_ATTR);

        // The current node is the new attribute
        ElemNode newAttr = (ElemNode) getCurrentNode();
        newAttr.setElemType(ElemNode.ELEM_ATTRIBUTE);
        newAttr.setStructNode(getStructNode());

        if (_saveAttributeValuesAsDefault)
        {
          newAttr.setDefaultValue(attr.getValue(i));
        }

        if (_occurMinTimes != -1)
        {
          newAttr.setOccurMinTimes(_occurMinTimes);
        }
        // Each attribute is opened and closed at once, which leaves the header as the current node
        // for the next attribute.
        super.endElement(attrNsURI, attrName, attrQname);
      }

      // If we added one go back up to the enclosing elem
      if (addedAttributes)
      {
        // Closing the header returns the current node to the elem, so child elements attach to it
        // rather than to the header.
        super.endElement("", attrHeader.getName(), "");
        newElem.setGroupType(saveGroupType);
        newElem.setDataType(saveDataType);
      }
    }

    if (_occurMinTimes != -1)
    {
      newElem.setOccurMinTimes(_occurMinTimes);
    }

    newElem.modified(2);

    //
    // If we are creating a dictionary we want to ignore the children
    // if we detect a struct being referenced, since the children will be set
    // up.
    //

    if (_createDictionary)
    {
      // Only the initial struct is on the stack. Its child elem is recorded here so that
      // endElement can recognise when to pop back to it.
      if (_structStack.size() == 1)
      {
        StackElem se = getTos();
        // Only the initial struct is on the stack, this is its child elem
        se._childElem = (ElemNode) _currentNode;
      }
      // If this is not the root type node, we are going to use a different
      // struct.
      // Otherwise we are supposed to be creating the children for the
      // current node
      if (_structNode.getRootElem() == null)
      {
        _structNode.setRootElem((ElemNode) _currentNode);
        // The initial stack entry goes on in the root, so the root's children attach to it
        getTos()._thisStructElem = (ElemNode) _currentNode;
      }
      else
      {
        // Look for struct definition or identification
        String structName = attr.getValue(STRUCT_NAME);
        String level = attr.getValue(DICT_LEVEL);
        String rootElemName = attr.getValue(ROOT_ELEM_NAME);

        if (structName == null)
        {
          structName = newElem.getName();
        }

        if (_log.isDebugEnabled())
        {
          _log.debug("startElement level: " + level + " structName: "
                   + structName + " rootElemName: " + rootElemName);
        }

        boolean forceCreate = false;
        String force = attr.getValue(FORCE_CREATE);
        if (force != null && !force.equals(""))
        {
          forceCreate = FORCE_CREATE_BOOL;
          _log.debug("force create");
        }

        // A true result means the struct already existed. Its children are skipped, because the
        // struct cannot be read into.
        if (dictCreateAndPush(level, structName, rootElemName, forceCreate))
        {
          // Ignore the children now
          _ignoreChildrenCount++;
        }
      }
    }

    else if (_structNode.getRootElem() == null)
    {
      // Force the root node to be set
      _structNode.setRootElem((ElemNode) _currentNode);
    }

    // A new depth entry is added only when the list is exactly one entry ahead of _level. This
    // keeps get(_level) valid on the next start.
    if (_levelStack != null)
    {
      if (_levelStack.size() <= _level + 1)
      {
        _levelStack.add(new ElemNodeHolder());
      }
      ElemNodeHolder eh = _levelStack.get(_level);
      eh._elemNode = (ElemNode) _currentNode;
      _level++;
    }
  }

  /**
   * Delegated to for set the property to avoid duplicating this
   */
  protected void setElemProperty(ElemNode newElem,
                                 String attrName,
                                 String attrValue)
  {
    // The property name is what follows the prefix
    String propName = attrName.substring(ELEM_ATTR_PREFIX.length());

    Exception propEx = null;
    try
    {
      newElem.setProperty(propName, attrValue);
    }
    catch (Exception ex)
    {
      propEx = ex;
    }
    // A value given but not stored counts as a failure as well as a thrown exception. Either way a
    // status item is recorded and reading goes on; without an execution context (a struct read
    // from a string) the item goes into a status of its own, thrown to the caller.
    Object propVal = newElem.getProperty(propName);
    if ((attrValue != null && propVal == null) || propEx != null)
    {
      ExecutionStatusInternal status = _ec != null
          ? _ec.getExecutionStatusInternal() : new ExecutionStatusImpl(_runtime);
      StatusItemImpl re =
          status.addItem(IStatus.ERROR, 2200);
      re.setException(propEx);
      re.setText(Messages.StructReader_Property
          + propName + Messages.StructReader_value + attrValue);
      re.addNode(newElem);
      if (_ec == null)
      {
        ExecutionStatusImpl.throwIfProblem(status);
      }
    }
  }

  /**
   * Sets the name and namespace of the new elem
   */
  protected void setupName(BaseNode node,
                           String namespace,
                           String localname,
                           String qname)
  {
    ElemNode elemNode = (ElemNode) node;

    if (isFixInvalidCharacters())
    {
      localname = elemNode.checkAndFixNameChars(localname);
    }

    try
    {
      elemNode.setNameAndNamespaceUri(localname, namespace);
    }
    catch (InvalidNameException ex)
    {
      // This kind of invalid name is ignored
      if (ex.getReason() == 4)
      {
        return;
      }
      throw ex;
    }
  }

  public void endElement(String namespace,
                         String localname,
                         String type) throws SAXException
  {
    // This check must come first. It mirrors startElement, where a loop skip returns before the
    // ignore count is touched.
    if (_detectLoopIgnoreCount > 0)
    {
      _detectLoopIgnoreCount--;
      return;
    }

    if (_ignoreChildrenCount > 0)
    {
      // The closing tag of the elem that started the ignoring takes the count to 0. That elem is
      // then closed normally below.
      _ignoreChildrenCount--;
      if (_ignoreChildrenCount > 0)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("endElem - ignored: " + localname + " ignoreCount: "
                   + _ignoreChildrenCount);
        }
        return;
      }
    }

    // Clear this depth's holder before moving up, so that a later sibling with the same name is
    // not taken for a loop.
    if (_levelStack != null)
    {
      ElemNodeHolder eh = _levelStack.get(_level);
      eh._elemNode = null;
      _level--;
    }

    if (CHECK)
    {
      // Test hook: the sequence id becomes the last _testSetSequenceIdSize characters of the name.
      // A name shorter than that throws.
      if (_testSetSequenceIdSize > 0)
      {
        ElemNode newElem = (ElemNode) getCurrentNode();
        if (newElem.getElemType() == ElemNode.ELEM_STANDARD)
        {
          newElem.setSequenceId(newElem.getName()
              .substring(newElem.getName().length() - _testSetSequenceIdSize));
        }
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("endElem: " + localname + " currentNode: " + getCurrentNode());
    }

    StackElem se = null;
    if (_createDictionary)
    {
      // Get the top of the stack to see where to pop the stack, if at all
      // And set properly.
      se = getTos();

      if (_log.isDebugEnabled())
      {
        _log.debug("endElem: looking at: " + se);
      }

      if (se != null)
      {
        // If we are at the child elem (outside of the struct)
        // then we pop the stack, so it's just the main struct
        // as lowest on the stack,.
        if (se._childElem == getCurrentNode())
        {
          _structStack.pop();
          // The dictionary struct is now read: the elem inheriting from it takes its values, as
          // when an original is changed, and keeps the struct as read as its saved original
          se._childElem.validateForImport();
          se._childElem.saveOrigCopy();
          // We have returned from the an elem inside a struct
          se = getTos();
          if (_log.isDebugEnabled())
          {
            _log.debug("endElem: POP - new tos: " + se);
          }

          // We will be continuing at the child elem
          if (se != null)
          {
            // When the outer entry is back at its root, continue at its child elem. This is
            // because the root may be shared by other uses of the same struct.
            if (se._thisStructElem == se._seStructNode.getRootElem())
            {
              // We are back were we started, use the child
              // as this might be the same struct being used elsewhere
              _currentNode = se._childElem;
            }
            else
            {
              _currentNode = se._thisStructElem;
            }
          }

          if (_log.isDebugEnabled())
          {
            _log.debug("endElem: new currentNode " + _currentNode
                + " struct: " + (_currentNode != null ? ((ElemNode) _currentNode).getStructNode().toString() : "null"));
          }
          return;
        }
        else
        {
          // Inside a nested struct the position moves up one elem, in step with the superclass
          // closing the node.
          se._thisStructElem = (ElemNode) se._thisStructElem.getParentBaseNode();
          if (_log.isDebugEnabled())
          {
            _log.debug("endElem: adjusted _thisStructElem " + se);
          }
        }
      }
    }

    super.endElement(namespace, localname, type);

    // If we are setting the _thisStructElem to be the same
    // as the root elem for the _thisStruct in the stack, then
    // we know we are at the top of the struct being used for this child
    // In that case we set the current child elem. (if both the
    // struct & child elems are the same, it is all by the same struct).

    if (se != null && _currentNode == se._seStructNode.getRootElem())
    {
      _currentNode = se._childElem;
      if (_log.isDebugEnabled())
      {
        _log.debug("endElem: setting currentNode to childElem: "
                 + _currentNode);
      }
    }

  }

  public void addCodeValue(String name, String desc)
  {
    ElemNode newNode = (ElemNode) _nodeType.createNode();

    newNode.setElemType(ElemNode.ELEM_VALUE);
    newNode.setName(name);
    newNode.setDescription(desc);
    newNode.setStructNode(getStructNode());

    ((ElemNode) _currentNode).setGroupType(0);
    _currentNode.insert(newNode, _currentNode.getChildCount());
  }

}
