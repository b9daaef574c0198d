package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.EditorApi;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one kind of importer: its menu placement, how the path or node is chosen, and which
 * class and wizard pages carry out the import.
 */
public class ImporterType {
  
  private static final Log _log = LoggerSupport.makeLogger();
  
  // Name of the importer type, also used as its string form
  protected String _name;
  // Used for lookup by short name
  protected String _shortName;
  // Description of the importer type
  protected String _description;
  
  // What type of repository node we make when we are done
  protected BaseTypeNode _repType;

  // Values for the type of path selection
  public static final int SEL_PATH_NONE = 0;

  public static final int SEL_PATH_EXISTING = 1;

  public static final int SEL_PATH_DIR_ONLY = 2;

  public static final int SEL_PATH_REQUIRE_NEW = 3;

  // Type of path selection - see the SEL_PATH_ values
  protected int _selectPathType;

  // Path title for prompting user
  protected String _selectPathTitle;

  // Message displayed to prompt user
  protected String _selectPathMessage;

  // Description for help function
  protected String _selectPathDescription;

  // If true the select path browser will allow you to choose
  // either a file or a directory. If this is false the only thing
  // you can choose if a directory (there will be no file hierachy
  // displayed).
  protected boolean _allowFileDir;

  // If true ask for a particular file, or allows you to select a
  // directory. If false, you can only select a directory.
  protected boolean _askFile;

  // True if the importer explicity shows errors itself. If this is
  // false, we look at the return value of the error status and display
  // an error message in the plugin page.
  protected boolean _importerShowsErrors;

  // Whether the selected node is a directory
  protected boolean _selectedNodeIsDir;

  // What they type we import
  protected String _importRepositoryType;

  // When we call the prop page, do we ask for anything?
  // If false, after we get the selected file, we just call
  // the importer directly. Of course, the importer may
  // ask for more stuff later on.
  protected boolean _askRepProperties;

  // If true, we create a structure file then make the structure
  // item.
  // If false, we just make the repository item pointing the directly
  // to the original location
  protected boolean _createStruct;

  // If we subclass a node selection
  // and we create the node, then we call the node subclasses
  // createRepositoryNode call only (if true)
  protected boolean _subclassCreatesNode;

  /**
   * Kept and returned as set, with nothing else done with it here.
   */
  protected int _nodeSelectTreeNum;

  // This controls the order that the importers are shown in the menu.
  // The order is from least to greatest, e.g. 0 is shown before 1000.
  // If the order is negative, the type is not shown on a menu (it's just in
  // the importer factory for reference lookup)
  protected int _order;

  // If we need to select a node from the repository, this
  // is the type that is selected.
  protected BaseTypeNode _nodeSelectType;

  /**
   * Defaults to -1 until a value is set.
   */
  protected int _minimumPathLength = -1;

  // Class instantiated to create the importer
  protected Class _importerClass;

  // List of pages for the wizard
  protected List<Class> _importerPropsPageClassList;

  // The node type used by the importer properties to gather properties
  protected BaseTypeNode _importerPropsNodeType;

  // The title for the wizard and for it's pages
  protected String _importerPropsTitle;

  // If this importer supports importing of just the structure element,
  // then this flag is set so that we know whether to ask for options
  // after the file has been selected.
  protected boolean _importPropsAfterNodeSelection;

  /**
   * Stored flag only, with no default other than false.
   */
  protected boolean _needsProgressMonitor;

  /**
   * order decides where this type falls in the factory list and whether it shows on menus. Any
   * negative order hides it.
   */
  public ImporterType(RuntimeEngineInternal runtime, String name, String shortName,
    BaseTypeNode repTypeNode, int order) {
    _name = name;
    _shortName = shortName;
    _repType = repTypeNode;
    _order = order;

    // Only registered with the factory when a runtime is given
    if (runtime != null) {
      runtime.getImporterTypeFactory().addImporterType(this);
    }
  }

  /**
   * Same as the two-argument form with no setup callback.
   */
  public Importer createImporter(EditorApi editorApi) {
    return createImporter(editorApi, null);
  }

  /**
   * Creates a new instance of _importerClass through its no-argument constructor. Editor API and
   * init come first, then the optional setup callback, and the type is set last. If the class
   * cannot be created, the failure goes to Util.impossible. Should that return, i stays null and
   * i.setType throws a NullPointerException.
   */
  public Importer createImporter(EditorApi editorApi, Importer.ImporterSetup importerSetup) {
    Importer i = null;
    try {
      i = (Importer)_importerClass.newInstance();
      i.setEditorApi(editorApi);
      i.init();
      if (importerSetup != null)
        importerSetup.setupImporter(i);
    } catch (InstantiationException e) {
      // Should never happen
      Util.impossible(e);
    } catch (IllegalAccessException e) {
      Util.impossible(e);
    }

    i.setType(this);
    return i;
  }

  public boolean isAskRepProperties() {
    return _askRepProperties;
  }

  public void setAskRepProperties(boolean askRepProperties) {
    _askRepProperties = askRepProperties;
  }

  public boolean isSubclassCreatesNode() {
    return _subclassCreatesNode;
  }

  public void setSubclassCreatesNode(boolean subclassCreatesNode) {
    _subclassCreatesNode = subclassCreatesNode;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getShortName() {
    return _shortName;
  }

  public void setShortName(String shortName) {
    _shortName = shortName;
  }

  public String getDescription() {
    return _description;
  }

  public void setDescription(String description) {
    _description = description;
  }

  public BaseTypeNode getRepType() {
    return _repType;
  }

  public void setRepType(BaseTypeNode repType) {
    _repType = repType;
  }

  public int getSelectPathType() {
    return _selectPathType;
  }

  public void setSelectPathType(int selectStructType) {
    _selectPathType = selectStructType;
  }

  public String getSelectPathDescription() {
    return _selectPathDescription;
  }

  public void setSelectPathDescription(String selectPathDescription) {
    _selectPathDescription = selectPathDescription;
  }

  public String getSelectPathTitle() {
    return _selectPathTitle;
  }

  public void setSelectPathTitle(String selectPathTitle) {
    _selectPathTitle = selectPathTitle;
  }

  public String getSelectPathMessage() {
    return _selectPathMessage;
  }

  public void setSelectPathMessage(String selectPathMessage) {
    _selectPathMessage = selectPathMessage;
  }

  public boolean isSelectedNodeIsDir() {
    return _selectedNodeIsDir;
  }

  public void setSelectedNodeIsDir(boolean selectedNodeIsDir) {
    _selectedNodeIsDir = selectedNodeIsDir;
  }

  public boolean isAllowFileDir() {
    return _allowFileDir;
  }

  public void setAllowFileDir(boolean allowFileDir) {
    _allowFileDir = allowFileDir;
  }

  public boolean isAskFile() {
    return _askFile;
  }

  public void setAskFile(boolean askFile) {
    _askFile = askFile;
  }

  public boolean isImporterShowsErrors() {
    return _importerShowsErrors;
  }

  public void setImporterShowsErrors(boolean importerShowsErrors) {
    _importerShowsErrors = importerShowsErrors;
  }

  public String getImportRepositoryType() {
    return _importRepositoryType;
  }

  public void setImportRepositoryType(String importRepositoryType) {
    _importRepositoryType = importRepositoryType;
  }

  public boolean isCreateStruct() {
    return _createStruct;
  }

  public void setCreateStruct(boolean createStruct) {
    _createStruct = createStruct;
  }

  public int getOrder() {
    return _order;
  }

  public void setOrder(int order) {
    _order = order;
  }

  public Class getImporterClass() {
    return _importerClass;
  }

  public void setImporterClass(Class importerClass) {
    _importerClass = importerClass;
  }

  public List<Class> getImporterPropsPageClassList() {
    return _importerPropsPageClassList;
  }

  /**
   * The page list is created on first add, so getImporterPropsPageClassList returns null for a
   * type that has no pages.
   */
  public void addImporterPropsPageClass(Class importerPropsPageClass) {
    if (_importerPropsPageClassList == null)
      _importerPropsPageClassList = new ArrayList<Class>();
    _importerPropsPageClassList.add(importerPropsPageClass);
  }

  public BaseTypeNode getImporterPropsNodeType() {
    return _importerPropsNodeType;
  }

  public void setImporterPropsNodeType(BaseTypeNode importerPropsNodeType) {
    _importerPropsNodeType = importerPropsNodeType;
  }

  public String getImporterPropsTitle() {
    return _importerPropsTitle;
  }

  public void setImporterPropsTitle(String importerPropsTitle) {
    _importerPropsTitle = importerPropsTitle;
  }

  public boolean isImportPropsAfterNodeSelection() {
    return _importPropsAfterNodeSelection;
  }

  public void setImportPropsAfterNodeSelection(boolean importPropsAfterNodeSelection)
  {
    _importPropsAfterNodeSelection = importPropsAfterNodeSelection;
  }

  public boolean isNeedsProgressMonitor() {
    return _needsProgressMonitor;
  }

  public void setNeedsProgressMonitor(boolean needsProgressMonitor) {
    _needsProgressMonitor = needsProgressMonitor;
  }

  public int getNodeSelectTreeNum() {
    return _nodeSelectTreeNum;
  }

  public void setNodeSelectTreeNum(int nodeSelectTreeNum) {
    _nodeSelectTreeNum = nodeSelectTreeNum;
  }

  public BaseTypeNode getNodeSelectType() {
    return _nodeSelectType;
  }

  public void setNodeSelectType(BaseTypeNode nodeSelectType) {
    _nodeSelectType = nodeSelectType;
  }

  public int getMinimumPathLength() {
    return _minimumPathLength;
  }

  public void setMinimumPathLength(int minimumPathLength) {
    _minimumPathLength = minimumPathLength;
  }
  
  @Override
  public String toString() {
    return _name;
  }
}
