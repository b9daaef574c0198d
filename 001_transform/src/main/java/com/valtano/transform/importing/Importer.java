package com.valtano.transform.importing;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.doc.DocHelper;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.FileUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This is the superclass for the schema and transform importers.
 * They do the work of scanning and importing the java classes
 * or transforms.
 */
public abstract class Importer
{
  private static final Log _log = LoggerSupport.makeLogger();

  protected ImporterType        _type;
  // Allow the implementer to see the monitor
  public IProgressMonitor       _pm;
  protected IStatus             _executionStatus;
  protected InputSource         _inputSource;
  protected boolean             _importFailed;
  protected TreePath            _createdNodePath;
  protected TreeActionComposite  _createdNodeDirAction;

  // For schema, this is the struct, for datatypes, it is the
  // datatype, etc.
  protected BaseMainNode        _importReposNode;
  // This is where the created structures will go, for transforms,
  // the transform container will go.
  protected IContainer          _containerResource;

  protected String              _nsContainer;
  protected NamespaceContainerNode           _nsContainerNode;
  protected TreeAction          _repAction;
  protected RepNode             _repNode;
  protected XMLReader           _xmlReader;
  protected StructReader        _structReader;
  protected String              _importName;
  protected static final int    STATE_START         = 0;
  protected static final int    STATE_SOURCE        = 1;
  protected static final int    STATE_NODE_SELECT   = 2;
  protected static final int    STATE_PROPERTIES    = 3;
  protected boolean             _startedImport;

  public final static int       PROGRESS_WORKED_TOTAL         = 100000000;

  protected int                 _state;
  protected EditorApi           _editorApi;
  protected ImportWizardRuntime _wizard;

  // No subclassing
  public final static int        SUBCLASS_IMPORT_NONE       = 0;
  // Setup subclassing only to explicit children
  public final static int        SUBCLASS_IMPORT_CHILD      = 1;
  // Setup subclassing to all subclasses
  public final static int        SUBCLASS_IMPORT_ALL        = 2;
  // Import all objects that are referenced in the structures. No inheritance.
  // Must do one pass through all trying to put in all objects
  // but only then go and setup the inheritance.
  public final static int        SUBCLASS_IMPORT_FLAT        = 3;
  // One of the SUBCLASS_IMPORT_ values
  protected int                  _subclassImportType;

  // Keeps track of the fixups that must be done to hook up inheritance
  // Maintains order so the fixups are applied in the proper order
  // Maps: ElemNode to HookupHolder
  private final Map<ElemNode, HookupHolder>       _elemsToHookUp;
  private final Map<ElemNode, HookupHolder>       _elemsToHookUpNested;
  // List of natives that were processed
  private final Set<Object>       _processedNatives = new LinkedHashSet();

  // For testing, allows changing the encoding of source files
  public static String _testEncoding;
  // For testing, leads to a fake error to test execution status
  // overall status custom field
  public static boolean        _testDoFakeError;

  // For testing, the answer to the question asked when
  // the import results in an error.
  // Must be one of the choices below, reset after the test
  public final static int TEST_IMPORT_FAILED_ANSWER_NONE = 0;
  public final static int TEST_IMPORT_FAILED_ANSWER_SAVE = 1;
  public final static int TEST_IMPORT_FAILED_ANSWER_DISCARD = 2;

  public static int _testImportFailedAnswer  = TEST_IMPORT_FAILED_ANSWER_NONE;

  // Must be called from each subclass import test.
  public static void resetTest()
  {
    _testImportFailedAnswer = TEST_IMPORT_FAILED_ANSWER_NONE;
    _testEncoding = null;
    _testDoFakeError = false;
  }

  public Importer()
  {
    _elemsToHookUp = new LinkedHashMap();
    _elemsToHookUpNested = new LinkedHashMap();
    _nativeToElems = new LinkedHashMap();
    _elemsToMarkValidated = new LinkedHashSet();
    _structInheritFixups = new HashMap();
  }

  public void setEditorApi(EditorApi editorApi)
  {
    _editorApi = editorApi;
  }

  public EditorApi getEditorApi()
  {
    return _editorApi;
  }

  /**
   * The wizard runtime can be null if the wizard is not in use.
   */
  public void setWizard(ImportWizardRuntime wizard)
  {
    _wizard = wizard;
  }

  /**
   * Return the information on what is being imported.
   * May be null in the case of appinfo.
   */
  public ImporterType getType()
  {
    return _type;
  }

  public void setType(ImporterType type)
  {
    _type = type;
  }

  /**
   * The input source
   * May not be used if the subclass overrides doImport.
   */
  public void setInputSource(InputSource source)
  {
    _inputSource = source;
  }

  public InputSource getInputSource()
  {
    return _inputSource;
  }

  /**
   * Returns the basic status.
   */
  public IStatus getIStatus()
  {
    return _executionStatus;
  }

  /**
   * Returns the status.
   */
  public ExecutionStatus getExecutionStatus()
  {
    return (ExecutionStatus)_executionStatus;
  }

  /*
   * Returns the internal version of the status.
   */
  public ExecutionStatusInternal getExecutionStatusInternal()
  {
    return (ExecutionStatusInternal)_executionStatus;
  }

  public void setExecutionStatus(ExecutionStatusInternal results)
  {
    _executionStatus = results;
  }

  /**
   * The container resource, this is where the created objects will go
   */
  public IContainer getContainerResource()
  {
    return _containerResource;
  }

  /**
   * Called after the setup pages of the wizard are done.
   */
  public void wizardSetupDone()
  {
    // default is do nothing
  }

  public void setDirPath(String path)
  {
    Util.impossible("Must be implemented by the Importer subclass if this is used");
  }

  protected void setupStructDirPath(String dirPath)
  {
    IFolder root = _editorApi.getRoot(null, "Structures");
    if (dirPath != null)
      setDirNode(root.getFolder(dirPath));
    else
      setDirNode(root);
  }

  public void setDirNode(IContainer dirNode)
  {
    _containerResource = dirNode;
  }

  public String getNsContainer()
  {
    return _nsContainer;
  }

  public void setNsContainer(String nsContainer)
  {
    _nsContainer = nsContainer;
  }

  public RepNode getRepNode()
  {
    return _repNode;
  }

  public void setRepNode(RepNode repNode)
  {
    _repNode = repNode;
  }

  public BaseMainNode getImportReposNode()
  {
    return _importReposNode;
  }

  public void setImportReposNode(BaseMainNode importReposNode)
  {
    _importReposNode = importReposNode;
  }

  public void setSubclassImportType(int subclassImportType)
  {
    _subclassImportType = subclassImportType;
  }

  public int getSubclassImportType()
  {
    return _subclassImportType;
  }

  /**
   * Does initialization of the importer.
   * Called right after the importer constructed and configured.
   */
  public void init()
  {
    _executionStatus = new ExecutionStatusImpl(_editorApi.getRuntime());
  }

  /**
   * Determine the project the import should be carried out under.
   * If a project or a non-read-only resource is selected, that object
   * is used.
   * Otherwise return the first non-read-only project.
   *
   */
  public IProject figureOutProject(Object selObject)
  {
    IProject proj = null;
    if (selObject instanceof IProject)
      proj = (IProject)selObject;
    else if (selObject instanceof IResource)
      proj = ((IResource)selObject).getProject();

    // A read-only or missing project is replaced by the first writable project in the workspace;
    // null is returned if none is writable.
    if (proj == null || ResourceHelper.isReadOnly(proj))
    {
      // Find a non-read only project that the import project location
      // can be made under
      IProject projects[] = ResourcesPlugin.getWorkspace().getRoot().getProjects();
      for (int i = 0; i < projects.length; i++)
      {
        if (!ResourceHelper.isReadOnly(projects[i]))
        {
          proj = projects[i];
          break;
        }
      }
    }

    return proj;
  }


  /**
   * Called when wizard is about to advance to the next page.
   * Returning false indicates that the import cannot proceed, the user must take some action.
   */
  public boolean approveNextPage()
  {
    return true;
  }

  /**
   * Called when wizard is done with the input source page.
   * Returning false indicates that the import cannot proceed, the user must take some action.
   */
  public boolean sourceCommitted(InputSource source)
  {
    _inputSource = source;
    _state = STATE_SOURCE;
    return true;
  }

  /**
   * Through importDefinition, with no wizard: the structure, named after the input, is made in the
   * folder as the wizard's node page makes it.
   */
  protected void commitNodePathWithoutWizard()
  {
    if (_importReposNode == null)
      nodePathCommitted(getContainerResource().getFullPath(), getSuggestedNodeName());
  }

  /**
   * Called when wizard is done with the node selection page.
   * Returning false indicates that the import cannot proceed, the user must take some action.
   */
  public boolean nodePathCommitted(IPath selectedPath, String newNodeName)
  {
    if (_log.isDebugEnabled())
      _log.debug("nodePathCommitted: " + selectedPath + " newNode: " + newNodeName);

    // Create a folder for the source sub directories
    IContainer parent = null;
    EditorApi resourceFactory = _editorApi;

    // Create the structure of folders that we need to store the repository
    BaseTypeNode structType = _editorApi.getRuntime().getType(NodeTypeNumbers.STRUCT);
    _createdNodeDirAction =
        new TreeActionComposite(Messages.Importer_ImportCreation, _editorApi.getEditor());

    // If the schema/transform dir does not exist it will be created here along with
    // all subdirectories
    parent =
        resourceFactory.createFolder(resourceFactory.getRuntime().getWorkspaceRoot(), selectedPath,
                                     _createdNodeDirAction);

    // A new folder named by the user is made under the selected path only for types whose selected
    // node is a directory.
    if (_type.isSelectedNodeIsDir() && newNodeName != null)
    {
      // Create the directory specified by the user
      parent =
          resourceFactory.createFolder(parent, new Path(newNodeName), _createdNodeDirAction);
    }

    if (_type.isCreateStruct())
    {
      try
      {
        TreeActionCommon createdNodeAction =
            structType.createMainNodeAction(parent.getFullPath(), null, newNodeName, "Create Structure");
        if (createdNodeAction == null)
          return false;

        // Make sure we do this one first
        _createdNodeDirAction.add(createdNodeAction);
        createdNodeAction.doAction(false);
        _importReposNode = (BaseMainNode)((TreeAction)createdNodeAction).getNewNode();
        // An import name set earlier is kept; otherwise it is taken from the created node.
        if (_importName == null)
          _importName = _importReposNode.getName();

        createRepNode((StructNode)_importReposNode);
      }
      catch (PasteException e)
      {
        _importFailed = true;
        return false;
      }
    }

    _containerResource = parent;
    _state = STATE_NODE_SELECT;
    return true;
  }

  /**
   * Called when wizard is done with the properties page.
   * No way to prevent completion at this point.
   */
  public void propertiesCommitted()
  {
    _state = STATE_PROPERTIES;
  }

  /**
   * Called when the wizard has been committed.
   */
  public void allCommitted()
  {
    // Select the repository node that was created
    RuntimeEditor editor = _editorApi.getEditor();
    if (editor != null)
    {
      if (_importReposNode != null)
      {
        editor.showNode(_importReposNode, 1);
      }
      else if (_containerResource != null)
      {
        // In the case of appinfo, select the container - the getImportReposNode
        // could have been deleted by the user
        editor.showNode(_containerResource, 5);
      }
    }
  }

  /**
   * Called when the wizard has been cancelled.
   */
  public void cancelled()
  {
  }

  /**
   * Returns the suggested node name
   */
  public String getSuggestedNodeName()
  {
    if (_inputSource != null)
      return FileUtils.removeExtension(XmlUtils.getInputSourceBaseName(_inputSource));
    else
      return null;
  }

  /**
   * Reverses anything the importer may have done
   */
  public void undo()
  {
    try
    {
      // Each state undoes only what that wizard step created and moves the state back.
      switch (_state)
      {
          case STATE_START :
            break;
          case STATE_SOURCE :
            // In the middle of creating a new node or repository, but the
            // cancel happened before creating anything
            _inputSource = null;
            _state = STATE_START;
            break;

          case STATE_NODE_SELECT :
            if (_repAction != null)
              _repAction.undo(null, null);
            if (_createdNodeDirAction != null)
              _createdNodeDirAction.undo(null, null);

            // These are invalid
            _createdNodeDirAction = null;
            _repAction = null;

            // The state moves forward to STATE_PROPERTIES here, not back to an earlier step.
            _state = STATE_PROPERTIES;
            break;

          case STATE_PROPERTIES :

            if (_repAction != null)
            {
              _repAction.undo(null, null);
              _repAction = null;

              // Have to recreate the rep node
              // TODO - fix the exception handling
              if (_importReposNode != null)
                createRepNode((StructNode)_importReposNode);
            }

            _state = STATE_SOURCE;
            break;
        }
        if (_startedImport)
        {
          if (_createdNodeDirAction != null)
            _createdNodeDirAction.undo(null, null);

          // These are invalid
          _createdNodeDirAction = null;

          if (_importReposNode != null)
          {
            // For struct imports the structure made in nodePathCommitted is kept and only its root
            // element is cleared; other types delete the node.
            if (_type.isCreateStruct())
            {
              ((StructNode)_importReposNode).setRootElem(null);
            }
            else
            {
              _importReposNode.nodeDelete();
            }

            _importReposNode = null;

          }
          // Cleared so a second undo does not repeat the removal.
          _startedImport = false;
        }
      }
      catch (ExecutionException ex)
      {
        // Something really weird happened with the eclipse environment
        Util.impossible("What do we do now ma?", ex);
      }
    }

    protected RepNode createRepNode(StructNode structNode)
    {
      BaseNode repHeaderNode = structNode.getHeader(162);
      _repAction = _type.getRepType().createNodeAction(repHeaderNode, null, "Create Rep Node");
      _repAction.doAction(false);
      _repNode = (RepNode)_repAction.getNewNode();

      // Does main setup
      initializeRepNode();
      if (_testEncoding != null)
        _repNode.setEncoding(_testEncoding);
      // The rep node is passed to the wizard at once, if there is one (importDefinition has none)
      if (_wizard != null)
        _wizard.setRepNode(_repNode);
      return _repNode;
    }

    /**
     * Initializes the repository node, called from createRepNode.
     */
    protected void initializeRepNode()
    {
      // This is intentionally blank, it is here so other types can do whatever
      // they need to do during intitailization
    }

    /**
     * Returns the project that the thing being imported is being imported into.
     */
    protected IProject getImportingProject()
    {
      if (_containerResource != null)
        return _containerResource.getProject();
      else if (_importReposNode != null)
        return _importReposNode.getResource().getProject();
      else
      {
        Util.impossible("Cannot determine import project");
        return null;
      }
    }

    /**
     * Create the namespace container node for this import.
     */
    protected void makeNamespaceContainer()
    {
      // Since there is a container path node, we can extract the namespace container
      // from the path
      if (_nsContainer == null)
      {
        IPath path =
          ResourceHelper.getObjectTypeRelativePath(_containerResource, _editorApi.getRuntime());
        // A container below the object type root gives a unique namespace from its path, with
        // separators replaced by underscores; at the root the suggested node name is used.
        if (path.segmentCount() > 0)
        {
          // Need a unique name so that the components in each transform will be distinct
          _nsContainer = path.toPortableString();
          _nsContainer = _nsContainer.replace(PathUtils.SEPARATOR_CHAR, '_');
        }
        else
        {
          _nsContainer = getSuggestedNodeName();
          // Strip the extension
          int dotInd = _nsContainer.indexOf('.');
          if (dotInd > 0)
            _nsContainer = _nsContainer.substring(0, dotInd);
        }
      }
      // Neither source may give an empty name; this check catches both.
      if (_nsContainer == null || _nsContainer.length() == 0)
        Util.impossible("Namespace container can't be determined from path: " + _containerResource);

      // Get or create the namespace container
      _nsContainerNode = _editorApi.findOrCreateNamespaceContainer(_containerResource.getProject(), _nsContainer);
    }

    /**
     * Return true if we should setup the inheritance between the imported components.
     */
    protected boolean hookupSuperclassInheritance()
    {
      return false;
    }

    /**
     * Return true if an element that is inheritable can be setup to use the
     * children of its superclass as its children rather than creating its
     * own children record.
     */
    protected boolean allowUseChildrenOf()
    {
      return true;
    }

    //
    // Methods that need to be overridden by subclasses to support class inheritance
    //

    /**
     * Return the struct corresponding to the specified native.
     */
    public StructNode getStructFromNative(Object nativeObj)
    {
      Util.impossible("Subclass me");
      return null;
    }

    /**
     * Return the struct corresponding to the specified native if it was
     * for hookup.
     * Otherwise just do a direct getStructFromNative.
     */
    public StructNode getHookupStructFromNative(HookupHolder hh)
    {
      return getStructFromNative(hh._nativeObj);
    }

    /**
     * Return the native corresponding to the specified struct.
     */
    public Object getNativeFromStruct(StructNode structNode)
    {
      Util.impossible("Subclass me");
      return null;
    }
    /**
     * Return the structs created for the natives.
     */
    protected Collection getNativeStructs()
    {
      Util.impossible("Subclass me");
      return null;
    }

    protected Object getSuperFromNative(Object nativeObj)
    {
      Util.impossible("Subclass me");
      return null;
    }


    /**
     * Returns true if the specified nativeObj is legal to be used
     * as a subclass (for ex., is it public, non-final, etc.)
     */
    protected boolean canBeSubclass(Object nativeObj)
    {
      return true;
    }

    /**
     * Return the name of the native for use in subclassing choices
     */
    protected String getNativeName(Object nativeObj)
    {
      return null;
    }

    /**
     * For fixing up structure inheritance in a tree structure.
     * Maps: struct being inherited from to the fixup to apply
     */
    private final Map<StructNode, Fixup>       _structInheritFixups;

    protected void addStructInheritFixup(StructNode struct, Fixup fixup)
    {
      _structInheritFixups.put(struct, fixup);
    }

    protected Fixup getStructInheritFixup(StructNode struct)
    {
      return _structInheritFixups.get(struct);
    }

    protected void reportProgress(String message)
    {
      // Do nothing
    }

    /**
     * Return true if the subclassing map should be built.
     * (This covers both the flat and hierarchical import cases)
     * This can be turned off based on the requirements of the importer.
     */
    protected boolean buildSuperSubclassMap()
    {
      if (getSubclassImportType() > SUBCLASS_IMPORT_NONE)
        return true;

      return false;
    }

    /**
     * Return true if the elemNode can be hooked up to use class inheritance.
     * Called during the actual hookup phase.
     */
    protected boolean approveElemToHookUp(ElemNode elemNode,
                                          HookupHolder hh,
                                          Map<StructNode, Set> subclassMap,
                                          StructNode structNode)
    {
      boolean choices = getSubclassImportType() > SUBCLASS_IMPORT_NONE;

      // If there is hookup info and the struct is one we are hooked up, but the
      // hookup info says it is not subclassing, we don't do the hookup
      if (choices && (subclassMap.get(structNode) != null) && !hh._forSubclassing)
        return false;

      return true;
    }

    /**
     * Process additional stuff after the hookup is done for a specific
     * element.
     */
    protected void postHookup(ElemNode elemNode, ElemNode inheritedElem)
    {
    }

    public interface Fixup
    {
      void fixup(ElemNode childElem, ElemNode parentRoot);
    }

    public static class HookupHolder
      implements Cloneable
    {
      public ElemNode _elemNode;
      public Object   _nativeObj;
      public int      _copyFromRule;
      // If it is a bizXX element it is invisible, otherwise it is visible
      public boolean  _visible;
      // If this is true, then this element is one that can be chosen for
      // a subclass.  It may have already been chosen, in which case this
      // is ignored.
      public boolean  _canBeSubclassChoice;
      // If true this element is for subclassing
      public boolean  _forSubclassing;
      // fixup per element
      public Fixup   _fixup;
      // How many cloning we are inside of
      public int      _cloneDepth;

      public HookupHolder(Object nativeObj)
      {
        _nativeObj = nativeObj;
        // Visible is the default, the caller can turn this if off if they want
        // the hookup to be invisible
        _visible = true;
      }

      @Override
      public String toString()
      {
        return _nativeObj.toString() + " copy: " + _copyFromRule + " visible: " + _visible
          + " canBeSubclassChoice: " + _canBeSubclassChoice;
      }

      /**
       * Equality and hash go only by the native object, so holders for the same native count as
       * equal whatever element they hold.
       */
      @Override
      public boolean equals(Object other)
      {
        // Compares the native with the other object itself, not with the other holder's native.
        return _nativeObj.equals(other);
      }

      @Override
      public int hashCode()
      {
        return _nativeObj.hashCode();
      }

      @Override
      public Object clone()
      {
        try
        {
          // A shallow copy: the clone shares the element, native and fixup with the original.
          return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
          Util.impossible(e);
          return null;
        }
      }
    }

    /**
     * Used to configure an importer.
     */
    public static interface ImporterSetup
    {
      void setupImporter(Importer imp);
    }

    /**
     * Keeps track of the inheritance information that should be used for the
     * hookup phase.
     * Maps: ElemNode structure to HookupHolder
     */
      public Map<ElemNode, HookupHolder> getElemsToHookUp()
      {
        return _elemsToHookUp;
      }

      public HookupHolder findElemToHookUp(ElemNode elemNode)
      {
        return _elemsToHookUp.get(elemNode);
      }

      public void addElemToHookUp(HookupHolder hh)
      {
        _elemsToHookUp.put(hh._elemNode, hh);
      }

      /**
       * Delegate form of addElemToHookUp, assumes not inherited.
       */
      public HookupHolder addElemToHookUp(ElemNode elemNode, Object nativeObj)
      {
        return addElemToHookUp(elemNode, nativeObj, null, !INHERITED);
      }

      /**
       * Maps each enclosing native object to the element nodes added under it.
       * Maps: native to List of ElemNodes
       */
      private final Map<Object, List<ElemNode>>       _nativeToElems;

      public static boolean INHERITED = true;
      public static final boolean SUBCLASS = true;

      public HookupHolder addElemToHookUp(ElemNode elemNode, Object nativeObj, Object enclosingNativeObject,
                                          boolean inherited)
      {
        return addElemToHookUp(elemNode, nativeObj, enclosingNativeObject, inherited, null);
      }


      /**
       * Add an element to be hooked up.
       * <p>
       * Inherited elements are added to the nested hookup map; the others are
       * recorded against the enclosing native (if any) and added to the main
       * hookup map.
       */
      public HookupHolder addElemToHookUp(ElemNode elemNode, Object nativeObj, Object enclosingNativeObject,
                                          boolean inherited, HookupHolder hh)
      {
        // Without a holder a new visible one is made; a passed holder is reused and given this
        // element.
        if (hh == null)
          hh = new HookupHolder(nativeObj);
        hh._elemNode = elemNode;

        // Inherited elements go only to the nested map and are not recorded against their
        // enclosing native.
        if (!inherited)
        {
          if (enclosingNativeObject != null)
          {
            List list = _nativeToElems.get(enclosingNativeObject);
            if (list == null)
            {
              list = new ArrayList();
              _nativeToElems.put(enclosingNativeObject, list);
            }
            list.add(elemNode);
          }

          addElemToHookUp(hh);
        }
        else
        {
          _elemsToHookUpNested.put(elemNode, hh);
        }

        return hh;
      }

      public void addProcessedNative(Object nativeObj)
      {
        _processedNatives.add(nativeObj);
      }

      public void run(IProgressMonitor pm)
      {
        doImport(pm);
      }

    protected boolean _finished;

    /**
     * Wait for the import to finish.
     */
    public void waitForImport()
    {
      synchronized (this)
        {
          // Loops because wait can return without _finished being set; interrupts are ignored and
          // waiting goes on.
          while (!_finished)
          {
            try
            {
              wait();
            }
            catch (InterruptedException e)
            {
              // Do nothing
            }
          }
        }
    }

    protected int getWorkedPerFile()
    {
      return 1;
    }

    /**
     * To test without a monitor.
     */
    public void doImport()
    {
      doImport(new NullProgressMonitor());
    }

    protected void doImport(IProgressMonitor pm)
    {
      // Set when nodePathCommitted could not create the structure; nothing is imported in that
      // case.
      if (_importFailed)
        return;

      if (pm != null)
        _pm = pm;
      else
        pm = _pm = new NullProgressMonitor();

      // The caller's context class loader is captured here so the outer finally can put it back,
      // even if the import throws or is cancelled.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // Need to reset the classloader for the thread so reflection
      // based stuff finds the plugin classes
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

      try
      {
        // Make sure the status is present
        if (_executionStatus == null)
          _executionStatus = new ExecutionStatusImpl(_editorApi.getRuntime());

        if (_createdNodeDirAction == null)
          _createdNodeDirAction =
            new TreeActionComposite("Import creation", _editorApi.getRuntime().getEditor());
        // By default the import creation is secondary
        _createdNodeDirAction.addOption(256);
        // Marks that undo must also remove the created directory action and the repository node,
        // not just the wizard state.
        _startedImport = true;

        RuntimeEditor editor =  _editorApi.getEditor();

        // TODO - show this as an action in the status
        try
        {
          getEditorApi().getRuntime().startDeferredSaveMode(10);
          // Assume we are not going to generate any useful undo information
          ElemNode.startModificationIgnore();

          // Disable GUI updates during the import
          if (editor != null)
            editor.suppressGuiUpdateBegin(2);

          // The encoding stored on the rep node wins over whatever the input source carried,
          // before any parsing starts.
          if (_repNode != null && _inputSource != null)
            _inputSource.setEncoding(_repNode.getEncoding());

          // The whole import reports against PROGRESS_WORKED_TOTAL units; subclasses work in
          // fractions of this.
          pm.beginTask("", PROGRESS_WORKED_TOTAL);

          if (_testDoFakeError)
          {
            ((ExecutionStatusImpl)_executionStatus).
              addItem(IStatus.ERROR, 20);
          }

          if (BaseTypeNode.getMainNodeListener() != null)
            BaseTypeNode.getMainNodeListener().beforeImport();

          //////////////////////////////////////////////
          // Where the actual work is done
          //
          try
          {
            // Any exception from the subclass is turned into a status item rather than propagated,
            // so the status handling below still runs.
            doImportSubclass(pm);
          }
          catch (Exception ex)
          {
            ((ExecutionStatusImpl)_executionStatus).
              addItem(IStatus.ERROR, 20, ex);
          }

          // A cancel is checked only after doImportSubclass returns; undo then rolls back through
          // _createdNodeDirAction, which has collected every creation action of this import.
          if (pm.isCanceled()) {
            // Undo everything that was done, it happens within the
            // _createdNodeDirAction so that should take care of everything
            undo();
          }

          if (!(_executionStatus instanceof ExecutionStatus) || !_executionStatus.isOK())
          {
            // TODO - the use of options for this transaction needs to be
            // finished.
            boolean executionIsExtended = _executionStatus instanceof ExecutionStatus;

            }
            else
            {
              // Update the repository node with status
              if (_repNode != null)
              {
                if (_inputSource != null)
                {
                  String importFile;
                  if (Environment.isBatchTestMode())
                    importFile = XmlUtils.getInputSourceBaseName(_inputSource);
                  else
                    importFile = _inputSource.getSystemId();
                  _repNode.setImportFile(importFile);
                  _inputSource.setEncoding(_repNode.getEncoding());
                }
                if (!Environment.isBatchTestMode())
                  _repNode.setImportDate(new Date().toString());
              }


              // If the stated action is not already done (i.e. create the struct)
              // and update the path to the created node.
              if (_type.isSubclassCreatesNode() && _importReposNode != null)
              {
                // The tree path is taken before the done action is added so callers can find the
                // node the subclass created.
                _createdNodePath = _importReposNode.getTreePathToRoot();
                TreeAction action =
                  TreeAction.createDoneAction("Created " + _importReposNode, 2);
                action.setNewNode(_importReposNode);
                action.setTargetNode(_importReposNode.getBaseTypeNode());
                _createdNodeDirAction.add(action);
                  }

              // Only struct imports save the repository node here; the other types leave saving to
              // deferred save mode.
              if (_type.isCreateStruct() && _importReposNode != null)
                _importReposNode.doSave(0);

              if (_inputSource != null)
              {
                _log.debug("imported from: " + _inputSource.getSystemId());
              }

              // All is ok
              if (_executionStatus == null || !(_executionStatus instanceof ExecutionStatus))
                _executionStatus = Status.OK_STATUS;
            }

        }
        catch (Exception ex)
        {
          if (Environment.isBatchTestMode())
          {
            // We always want to see these in test mode
            Util.impossible("Exception in import", ex);
          }

          // Any exception outside doImportSubclass replaces the whole status with a plain error,
          // dropping items collected so far.
          _executionStatus =
            new Status(IStatus.ERROR, _editorApi.getRuntime().getPluginId(), 0,
                       Messages.Importer_ExceptionInImport, ex);

          if (editor != null)
          {
            editor.getLog().log(_executionStatus);
          }
        }
        finally
        {
          // Paired with startModificationIgnore and suppressGuiUpdateBegin above; keeping these in
          // the finally means an exception from the import cannot leave modification tracking off
          // or GUI updates suppressed.
          ElemNode.endModificationIgnore();
          // Reenable GUI updates
          if (editor != null)
            editor.suppressGuiUpdateEnd(2);

          // Deferred save mode is ended even after a failure, so nodes queued while it was on are
          // still handled.
          getEditorApi().getRuntime().endDeferredSaveMode(pm, getWorkedPerFile());

          pm.done();
        }
      }
      finally
      {
        // Runs on every exit path, so the thread leaves this method with the class loader it
        // arrived with.
        Thread.currentThread().setContextClassLoader(cl);
      }
    }

    /**
     * This is the actual processing of the import.
     */
    public abstract void doImportSubclass(IProgressMonitor pm) throws Exception;

    protected void doImportParse(InputSource is)
      throws DesignException
    {
      try
      {
        ResourceHelper.resolveInputSourceCharacterStream(is);
        ResourceHelper.setupEntityResolver(_xmlReader);

        // This is where we read all of the struct objects
        _xmlReader.parse(is);
      }
      catch (Exception ex)
      {
        int errorCode = 15;
        // A parse failure whose message mentions "encoding" gets its own error code; the test
        // needs the word after the first character.
        if (ex instanceof SAXParseException && ex.getMessage().indexOf("encoding") > 0)
          errorCode = 24;

        StatusItemInternal si =
          (StatusItemInternal)((ExecutionStatusImpl)_executionStatus).
          addItem(IStatus.ERROR, errorCode, ex);

        // The node the struct reader was on when parsing stopped is attached so the error can be
        // located.
        if (_structReader != null)
          si.addNode(_structReader.getCurrentNode());
      }
    }

    //
    // Subclassing related
    //

    /**
     * Elements whose validation is postponed until the inheritance has been
     * set up; they are marked as validated at the end of finishImport.
     */
    private final Set<ElemNode>       _elemsToMarkValidated;

    private void addStructParentToChildElem(Map<StructNode, List> structParentToChildElems,
                                            StructNode parentStruct, ElemNode childElem)
    {
      List<ElemNode> elemList = structParentToChildElems.get(parentStruct);
      if (elemList == null)
      {
        elemList = new ArrayList();
        structParentToChildElems.put(parentStruct, elemList);
      }
      elemList.add(childElem);
    }

    public void finishImport()
    {
      // An import that processed no natives gets a status item but still runs the steps below.
      if (_processedNatives.size() == 0)
        getExecutionStatusInternal().addItem(IStatus.WARNING, 722);

      try
      {
        // Every element should be able to find its immediate subclass.
        // Note that there could be situations where unused portions of the
        // structures do not get imported and this then breaks, but for now
        // this is ok.

        // Maps the child structs to parent elems of that struct in the class hierarchy
        // This is to branch off later the set of all elements that depend on a given struct
        // Used to help calculate the minimum number of elements to be validated during import.

        ////////////////////////////////////////////////////////////////
        // BUILD hierarchy up for classes and inheritance
        ////////////////////////////////////////////////////////////////

        Map<StructNode, Set> structSubclassMap = new HashMap();
        Map<StructNode, String> structToClassName = new HashMap();
        Map<StructNode, List> structParentToChildElems = new HashMap();

        int i = 0;
        int size = _processedNatives.size();
        // The LinkedHashSet keeps the order natives were added, so progress messages and hookups
        // follow that order.
        for (Object cls : _processedNatives)
        {
          // A cancel leaves the method at once, skipping validation and the failed-import handling
          // at the end.
          if (_pm.isCanceled())
            return;

          reportProgress(NLS.bind(Messages.Importer_InheritanceProgress,
                                  new String[]
                                  { Integer.toString(++i), Integer.toString(size),
                                    cls.toString() }));

          StructNode clsStruct = getStructFromNative(cls);
          structToClassName.put(clsStruct, getNativeName(cls));
          Object superClass = getSuperFromNative(cls);
          // The superclass may have no struct; then the class gets no inheritance and no subclass
          // map entry.
          StructNode superClassStruct = getStructFromNative(superClass);

          if (superClassStruct != null)
          {
            ElemNode rootElem = clsStruct.getRootElem();

            if (hookupSuperclassInheritance())
            {
              // Allow it to override the copy phrase, since we are responsible
              // for putting the view of everything together
              ExecutionStatusInternal status =
                (ExecutionStatusInternal)rootElem.setInheritsFrom(superClassStruct,
                                                                  7);
              if (status.getOverallSeverity() > IStatus.OK)
              {
                Util.impossible("Problem setting up inheritance: " + status);
              }

              // The element we set inheritance on can't be validated
              // until we set up subclassing appropriately.
              _elemsToMarkValidated.add(rootElem);
            }

            addStructParentToChildElem(structParentToChildElems, superClassStruct, rootElem);
          }

          // We didn't validate, we do that later, after we have figure out
          // all of the dependent objects and how to set up subclassing and
          // inheritance
          clsStruct.modified(0);

          if (buildSuperSubclassMap())
          {
            /////////////////////////////////////////////////////////
            // Create subclassing map
            /////////////////////////////////////////////////////////

            while (superClassStruct != null)
            {
              Set subclassSet = structSubclassMap.get(superClassStruct);
              if (subclassSet == null)
              {
                // We don't need to calculate the work multiple times
                subclassSet = new HashSet();
                // The set is created once per superclass; the superclass itself is added only the
                // first time and only if canBeSubclass allows it.
                structSubclassMap.put(superClassStruct, subclassSet);
                // Only add the superclass as valid if it can be used
                // (the class could exist, but cannot be used
                // when generating an executable form of the transform)
                if (canBeSubclass(superClass))
                  subclassSet.add(superClassStruct);
              }

              subclassSet.add(clsStruct);

              // If we aren't doing an import of all superclasses,
              // stop now.
              if (getSubclassImportType() == SUBCLASS_IMPORT_CHILD)
                break;

              superClass = getSuperFromNative(superClass);
              superClassStruct = getStructFromNative(superClass);
            }
          }
        }

        /////////////////////////////////////////////////////////////////////
        // Hook up main elements for inheritance and class inheritance.
        /////////////////////////////////////////////////////////////////////

        Set<ElemNode> elems = _elemsToHookUp.keySet();
        // Records every element pointing at a struct so that a change to the struct can find the
        // elements that need revalidation.
        for (ElemNode elemNode  : _elemsToHookUp.keySet())
        {
          HookupHolder hh = _elemsToHookUp.get(elemNode);
          Object cls = hh._nativeObj;

          StructNode structNode = getStructFromNative(cls);
          if (structNode != null)
          {
            if (_log.isDebugEnabled())
              _log.debug("doImportSubclass - setting inheritance: " +
                                 elemNode + " -> " + structNode);

            addStructParentToChildElem(structParentToChildElems, structNode, elemNode);
          }
        }

        Set<ElemNode> elemsToValidate = new LinkedHashSet<ElemNode>();
        //////////////////////////////////////////////////////////////////////
        // Do subclass hookup/choice at least for those elements that we
        // have now chosen.
        //////////////////////////////////////////////////////////////////////
        if (getSubclassImportType() > SUBCLASS_IMPORT_NONE)
        {
          // The main hookups are done before the nested ones; both may add to _elemsToHookUp
          // through addSubclassChoices.
          addSubclassChoices(structParentToChildElems, _elemsToHookUp.keySet(),
                             _elemsToHookUp,
                             structSubclassMap, structToClassName,
                             elemsToValidate);
          addSubclassChoices(structParentToChildElems, _elemsToHookUpNested.keySet(),
                             _elemsToHookUpNested,
                             structSubclassMap, structToClassName,
                             elemsToValidate);
        }

        //////////////////////////////////////////////////////////////////////
        // Give an opportunity for the importer to hookup additional stuff
        // prior to validation.
        //////////////////////////////////////////////////////////////////////

        hookupAdditionalElems(structParentToChildElems, structSubclassMap,
                              structToClassName,
                              elemsToValidate);

        // Set up the inherits from in the struct/elem tree.
        hookUpInheritance(structSubclassMap, elemsToValidate);

        //////////////////////////////////////////////////////////////////////
        // VALIDATION
        //   1.  Validate stuff that we modified above
        //   2.  Postponed validation of the object structures
        //   3.  Validate stuff impacted by the inheritance setup
        //          - the direct stuff has happen in the ElemNode.setInheritsFrom
        //          - schema will also set up choice blocks and foreign key constraints
        //////////////////////////////////////////////////////////////////////

        // Do the validation after the inheritance is set up
        ElemNode.validateForImport(elemsToValidate, _pm);

        // Since there may be structure elements that were non sub classed in the
        // tree, we need to validate those after actual subclassing/inheritance is set up.
        ExecutionStatusInternal results = new ExecutionStatusImpl(_editorApi.getRuntime());

        // These could have been thrown into validation as the inheritance stuff
        // is set up.  Validate them here.  The structs are validated so that
        // model is correct even if unused.
        List<StructNode> structList = new ArrayList();
        // Every struct made for a native is validated, even those not reached by the hookups, so
        // the model is correct when unused.
        structList.addAll(getNativeStructs());

        // Sort it to
        // speed up during validation
        Collections.sort(structList);

        for (StructNode struct : structList)
          struct.validate(0, results, 0);

        if (results.getOverallSeverity() > IStatus.OK)
        {
          Util.impossible("Problem with post import struct validation: " + results);
        }

        // There could be elements that need the additional set up.
        //
        boolean choices = getSubclassImportType() > SUBCLASS_IMPORT_NONE;

        // Now do the same for the nested elements
        elems = _elemsToHookUpNested.keySet();
        for (ElemNode elemNode : elems)
        {
          if (_pm.isCanceled())
            return;

          HookupHolder hh = _elemsToHookUpNested.get(elemNode);
          StructNode structNode = getHookupStructFromNative(hh);
          if (structNode != null)
          {
            // Structs that take part in subclass choices are not set up here
            if (!choices || (structSubclassMap.get(structNode) == null))
            {
              // An element is never made to inherit from its own struct, which would point it at
              // itself.
              if (structNode != elemNode.getStructNode())
                {
                  elemNode.setupNestedInheritsFrom(structNode);
                  elemNode.validateForImport();
                }
            }
          }
        }

      // Now we can mark as validated
      try
      {
        // The marking loop runs with conditional validation ignored, and the finally turns it back
        // on even on cancel or exception.
        ElemNode.startCondValidateIgnore();
        for (ElemNode elem : _elemsToMarkValidated)
        {
          if (_pm.isCanceled())
            return;

          elem.markAsSIValidated();
          elem.saveOrigCopyIncludingChildren();
        }
      }
      finally
      {
        ElemNode.endCondValidateIgnore();
      }
    }
    catch (Throwable ex)
    {
      // Throwable is caught so that even an Error ends as a status item and the failed-import
      // handling below still runs.
      getExecutionStatusInternal().addItem(IStatus.ERROR,
                                           20,
                                           ex);
    }

    // Status is known to be ExecutionStatus above
    ExecutionStatus es = (ExecutionStatus)_executionStatus;

    // Now see what the status is of the import
    // and give user choices here
    if (es.getOverallSeverity() >= IStatus.ERROR)
    {
      boolean deleteImported = false;
      RuntimeEditor editor = getEditorApi().getEditor();
      if (editor != null)
      {
        // Show the results
        editor.showResultsDialog(Messages.Importer_ImportErrorsWarnings,
                                 (ExecutionStatusInternal)es);

        // In tests _testImportFailedAnswer answers the keep question; with the default NONE the
        // user is asked, and with no editor the imported structs are always discarded.
        switch (_testImportFailedAnswer)
        {
        case TEST_IMPORT_FAILED_ANSWER_DISCARD :
          deleteImported = true;
          break;
        case TEST_IMPORT_FAILED_ANSWER_NONE :
          if (es.getOverallSeverity() >= IStatus.ERROR)
            deleteImported = !editor.showQuestion(Messages.Importer_KeepImportedTitle,
                                            Messages.Importer_KeepImportedQuestion);
          break;
        }
      }
      else
      {
        deleteImported = true;
      }

      if (deleteImported)
      {
        // TODO: refresh?

        // Remove the components that were just created
        for (Object cls : _processedNatives)
        {
          StructNode clsStruct = getStructFromNative(cls);
          if (_log.isDebugEnabled())
            _log.debug("deleting " + clsStruct + " because of failed import");
          // Each struct is taken out of the deferred save queue before the runtime forgets it, so
          // it is not written after being discarded.
          _editorApi.getRuntime().removeDeferredSaveNode(clsStruct);
          // TODO: delete the superclasses as well?  Any others?
          _editorApi.getRuntime().forgetMainNode(clsStruct);
        }

        return;

      }
    }
  }

  /**
   * Hook up the native elements in the _elemsToHookUp list.
   */
  protected Set<ElemNode>  hookUpInheritance(Map<StructNode, Set> subclassMap,
                                   Set<ElemNode> elemsToValidate)
  {
    // No choice blocks are set up, that will be handled later
    Set<ElemNode> elems = _elemsToHookUp.keySet();

    // Do any hookup that would switch the struct that an element
    // is using (this must be done before we put the child struct/elems in
    // place.
    Map<ElemNode, StructNode> elemsToHookUpStruct = new HashMap<ElemNode, StructNode>();
    // First pass: collect every element whose struct is to be switched, because setInheritsFrom
    // needs the full map before any child struct or element is put in place.
    for (ElemNode elemNode : elems)
    {
      HookupHolder hh = _elemsToHookUp.get(elemNode);

      StructNode structNode = getHookupStructFromNative(hh);
      if (structNode != null)
      {
        if (!approveElemToHookUp(elemNode, hh, subclassMap, structNode))
          continue;

        if (structNode != elemNode.getStructNode())
          elemsToHookUpStruct.put(elemNode, structNode);
      }
    }

    // All inheritance setup below runs inside one validate group, closed in the finally even if a
    // hookup throws.
    ElemNode.startValidateGroup(0);

    try
    {
      // Set up the inheritance
      //
      for (ElemNode elemNode : _elemsToHookUp.keySet())
      {
        HookupHolder hh = _elemsToHookUp.get(elemNode);
        StructNode structNode = getHookupStructFromNative(hh);
        if (structNode != null)
        {
          if (_log.isDebugEnabled())
            _log.debug("doImportSubclass - setting inheritance: " +
                       elemNode + " -> " + structNode);

          if (!approveElemToHookUp(elemNode, hh, subclassMap, structNode))
            continue;

        hookUpElem(elemNode, structNode, elemsToHookUpStruct, hh, false);

            elemsToValidate.add(elemNode);
        }
      }
    }
    finally
    {
      ElemNode.endValidateGroup();
    }

    return elems;
  }

  /**
   * Hooks up an element node as a child to parent struct with special
   * processing to allow the child to use the child collection of the struct
   * or replace the struct itself during inheritance setup
   * @param childElem  the element node to hookup
   * @param parentStruct the parent for the hookup
   * @param elemsToHookUpStruct struct to replace within child element
   * @param hh  hookup holder, may be null
   * @param subClass  true if from subclassing
   */
  public void hookUpElem(ElemNode childElem, StructNode parentStruct,
                         Map<ElemNode, StructNode> elemsToHookUpStruct,
                         HookupHolder hh, boolean subClass)
  {

    // Real inheritance is set up when the hookup is for subclassing, the target is another struct,
    // or sharing children is not allowed; otherwise the element only reuses the children of its
    // own struct's root.
    if ((hh != null && hh._forSubclassing) ||
      parentStruct != childElem.getStructNode() || !allowUseChildrenOf())
    {
      ElemNode inheritedElem = parentStruct.getRootElem();

      // Allow us to override this default if the subclassing is
      // being done.
      int copyRule = 0;
      // The holder's copy rule and visibility take precedence; the subclass default is used only
      // when there is no holder.
      if (hh != null)
      {
        childElem.setVisible(hh._visible);
        copyRule = hh._copyFromRule;
      }
      else if (subClass)
      {
        // Don't want to copy the elements because they may need
        // to be overriden with new struct elements
        copyRule = 28;
        }

      // A copy rule of 0 leaves the element's existing rule in place.
      if (copyRule != 0)
        childElem.setInheritsFromCopyRule(copyRule);

      Fixup parentFixup = getStructInheritFixup(parentStruct);

      int valOptions = 5;
      if (hh != null && hh._fixup != null)
        valOptions = 7;

      ExecutionStatus es =
        childElem.setInheritsFrom(parentStruct, elemsToHookUpStruct, valOptions, true);

      // The per-element fixup runs before the struct-wide fixup; that order is kept on purpose.
      if (hh != null && hh._fixup != null)
        hh._fixup.fixup(childElem, parentStruct.getRootElem());
      // Maintain order
      if (parentFixup != null)
        parentFixup.fixup(childElem, parentStruct.getRootElem());

      // Don't want to validate this until the class inheritance has been
      // done.  Then it will be validated properly
      _elemsToMarkValidated.add(childElem);

      if (es.getOverallSeverity() > IStatus.OK)
      {
        // TODO: handle problems better
        Util.impossible("Unexpected bad status during import: "
                                + es);
      }

      // Do any post hookup processing necessary
      postHookup(childElem, inheritedElem);

      if (_log.isDebugEnabled())
        _log.debug("doImportSubclass - setting inheritance: done "
                               + childElem + " -> " + parentStruct);
    }
    else
    {
      ElemNode inheritedElem = childElem.getStructNode().getRootElem();
      // Set up so we use the children of the parent rather than
      // creating child references of our own.
      childElem.setUseChildrenOf(inheritedElem);
      // Make the the elem group data type match the other type
      childElem.setElemGroupDataType(inheritedElem);
    }
  }

  public void calcElemsToValidate(Map<StructNode, List> structParentToChildElems, Set<ElemNode> elemsToValidate,
                                  StructNode structNode)
  {
    calcElemsToValidate(structParentToChildElems, elemsToValidate,
                        new HashSet(), structNode);
  }

  /**
   * Calculate the list of elements that should be validated based on the
   * structure that was just added.
   * Recurses through the structs of the dependent elements.
   */
  protected void calcElemsToValidate(Map<StructNode, List> structParentToChildElems, Set<ElemNode> elemsToValidate,
                                  Set<StructNode> seenStructs, StructNode structNode)
  {
    // seenStructs stops the recursion on cycles in the struct to element graph, so each struct is
    // expanded at most once.
    seenStructs.add(structNode);

    List elems = structParentToChildElems.get(structNode);
    if (elems == null)
      return;

    // Mark these for validation
    elemsToValidate.addAll(elems);

    // Calculate the struct for each elem so we can find dependent elements
    for (ElemNode elem : (List<ElemNode>)elems)
    {
      StructNode elemStruct = elem.getStructNode();

      // Avoid loops
      if (seenStructs.contains(elemStruct))
        continue;

      calcElemsToValidate(structParentToChildElems, elemsToValidate, seenStructs, elemStruct);
    }
  }

  /**
   * Adds subclassing choices for the elements that are in elemNodes.
   *
   * Implementation notes:
   *  - The subclasses of a given superclass already exist
   *  - If we don't hook up more than one might be able to hook up another one
   *    might be able to do so up the chain
   */
  protected void addSubclassChoices(Map<StructNode, List> structParentToChildElems, Set<ElemNode> elemNodes,
                                    Map<ElemNode, HookupHolder>  elemToClassMap,
                                    Map<StructNode, Set> subclassMap,
                                    Map<StructNode, String> structToElemNameMap,
                                    Set<ElemNode> elemsToValidate)
  {
    if (_log.isDebugEnabled())
      _log.debug("addSubclassChoices: " + elemNodes + " subclassMap: " + subclassMap);

    Set<ElemNode> elemNodesToProcess = elemNodes;

    try
    {
      // We don't want the commit redone and the partially validated choice
      // blocks marked as validated.
      ElemNode.startCondValidateIgnore();

      // Repeats until a pass adds no new hookup holders; each pass only looks at the elements the
      // previous pass added.
      for (;;)
        {
          List<HookupHolder> additionalHookupHolders = new ArrayList<HookupHolder>();

          // Try each element in the struct to see if we can add a choice if there
          // is more than one subclass in the list.
          for (ElemNode elemNode : elemNodesToProcess)
            {
              HookupHolder hh = elemToClassMap.get(elemNode);
              if (hh == null)
                continue;

              // Alogrithm:
              // Scan up the chain from the struct of the element to figure out which one to use.
              // At each step up the chain if there is more than one legal element found
              // that can be substituted at that level, we don't go any further.  we then
              // set up the choice block.  Each option in the choice block will call the existing
              // parent code above.

              // Do any substitution we can at this level
              // Do different stuff for choice block here
              if (addSubclassChoice(elemNode, hh, structParentToChildElems,
                                    subclassMap, structToElemNameMap,
                                    additionalHookupHolders))
                {
                  // We added a subclass
                  calcElemsToValidate(structParentToChildElems,
                                      elemsToValidate, elemNode.getStructNode());
                  elemsToValidate.add(elemNode);

                  }
            }

          if (additionalHookupHolders.size() <= 0)
            break;

          // There are hookup holders to process
          elemNodesToProcess = new HashSet<ElemNode>();
          // A fresh set is used so the loop never changes the key set it is iterating.
          for (HookupHolder hh : additionalHookupHolders)
            {
              // New holders are added to the main hookup map, so hookUpInheritance later covers
              // them too.
              addElemToHookUp(hh);
              elemNodesToProcess.add(hh._elemNode);
            }
        }
    }
    finally
    {
      ElemNode.endCondValidateIgnore();
    }
  }


  /**
   * Add a choice for a specific element in structs that can be subclassed.
   */
  public boolean addSubclassChoice(ElemNode elemNode, HookupHolder hh,
                                    Map<StructNode, List> structParentToChildElems,
                                   Map<StructNode, Set> subclassMap,
                                    Map<StructNode, String> structToElemNameMap,
                                    List<HookupHolder> additionalHookupHolders)
  {
    Util.impossible("Must subclass me if implementing choice cases");
    return false;
  }

  /**
   *  Used to hookup the cdm elems for import later on.  This gets called after
   *  all of the natives have been processed and prior to validation.
   */
  protected void hookupAdditionalElems(Map<StructNode, List> structParentToChildElems,
                                       Map<StructNode, Set> subclassMap,
                                       Map<StructNode, String> structToElemNameMap,
                                       Set<ElemNode> elemsToValidate)
  {

  }

  /**
   * Creates and installs the sample document (ex xml data) from the result of processing the
   * input source document and a structure.
   */
  // TODO - Too many exceptions - change to a general exception when import done
  protected void setupSampleDocument()
    throws SAXException, IOException, CoreException, URISyntaxException
  {
    // Struct-less imports have no node to attach a sample document to.
    if (_importReposNode == null)
      return;

    String docName = getSuggestedNodeName();

    // Clear out the input source stream (it could have been read previously)
    XmlUtils.resetInputSource(_inputSource);
    InputStream inputStream = ResourceHelper.inputStreamFromInputSource(_inputSource);

    // Delete the previous sample document if there is one present
    IFile docFile = DocHelper.getDocFile(_importReposNode, null, docName);
    // Any earlier sample document with the same name is removed first so creating the new one does
    // not clash.
    if (docFile != null && docFile.exists())
    {
      try
      {
        docFile.delete(true, false, null);
      }
      catch (CoreException e)
      {
        // Should not happen
        Util.impossible("Exception deleting: " + docFile + " as previous sample document", e);
      }
    }

    DocHelper.createDoc(_importReposNode, null, inputStream, docName);
  }

  public void addDeferredGuiUpdate(final BaseNode node)
  {
    // If we aren't dealing with a gui environemt don't do this
    if (_editorApi.getEditor() != null)
      {
        // Runs after GUI suppression ends, when the node may have a new parent; a node with no
        // parent fires nothing.
        Runnable updateAction = new Runnable() {
          @Override
          public void run()
            {
              // Use the tree object to get to the (potentially) new parent
              BaseNode parent = node.getParentBaseNode();
              if (parent != null)
                node.fireAdd(parent.getIndex(node));
            }
          };

        _editorApi.getEditor().addAfterSuppressGuiUpdateAction(updateAction);

      }
  }

  @Override
  public String toString()
  {
    return _type.toString();
  }

}
