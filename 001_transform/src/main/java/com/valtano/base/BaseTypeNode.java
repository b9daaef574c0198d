package com.valtano.base;

import com.valtano.utillog.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The type of a node: its number, its names, the class its nodes are made of and what the user
 * may do with them. Making a type registers it with the runtime's {@link NodeTypeManager}
 * under its number.
 * <p>
 * Main nodes (see {@link #setMainNode(boolean)}) are stored each in a file of their own, named
 * after the node with the {@link #EXTENSION} extension, in the repository folder of the type
 * (see {@link #setRepositoryType(String)}).
 */
public class BaseTypeNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * The extension of the files main nodes are stored in
     */
    public static final String EXTENSION = ".xml";

    /**
     * Told about imports of main nodes
     */
    public interface MainNodeListener
    {
        public void beforeImport();

        public void afterImport();
    }

    /**
     * Static: one listener for all types of all runtimes.
     */
    protected static MainNodeListener _mainNodeListener;

    protected AppRuntime _runtime;

    protected int _typeNumber;

    protected String _name;

    protected String _shortName;

    protected String _description;

    protected String _initialNodeName;

    protected String _iconName;

    protected int _iconNumber;

    protected int _newIconNumber;

    protected Class _nodeClass;

    protected String _nodeClassName;

    protected Class _nodeInterface;

    protected NodeTypeFactory _factory;

    protected Object _guiHandler;

    protected int _capCategory;

    protected String _editorId;

    protected String _newWizardCommandId;

    protected String _helpId;

    protected String _repositoryType;

    protected boolean _mainNode;

    protected boolean _hasMainNode;

    protected boolean _autoSetMainNode;

    protected boolean _isFolder;

    protected boolean _invisible;

    protected boolean _storedInRepository;

    protected boolean _directImport;

    protected boolean _searchObject;

    protected boolean _exportClassName;

    /**
     * This flag, _childrenOrdered and the delete, copy, cut, paste and XML export permissions
     * start true; all other flags start false.
     */
    protected boolean _typeNameInProperties = true;

    protected boolean _openOnExpand;

    protected boolean _loadNodeOnSelection;

    protected boolean _askPropertiesOnAdd;

    protected boolean _saveOnPropModification;

    protected boolean _retainDeletedNodes;

    protected boolean _childrenMustBeUnique;

    protected boolean _childrenOrdered = true;

    protected boolean _allowOpen;

    protected boolean _allowDelete = true;

    protected boolean _allowCopy = true;

    protected boolean _allowCut = true;

    protected boolean _allowPaste = true;

    protected boolean _allowProperties;

    protected boolean _allowValidate;

    protected boolean _allowReports;

    protected boolean _allowExportCsv;

    protected boolean _allowExportCsvDiff;

    protected boolean _allowExportXml = true;

    protected boolean _allowObjectCompression;

    /**
     * The add methods skip nulls and duplicates and keep the order added; the getters return these
     * lists themselves, so changes made through them skip those checks.
     */
    protected List<BaseTypeNode> _allowedSubordinateTypes = new ArrayList<BaseTypeNode>();

    protected List<BaseTypeNode> _createSubordinateTypes = new ArrayList<BaseTypeNode>();

    protected List<BaseTypeNode> _autoAddTypes = new ArrayList<BaseTypeNode>();

    protected List<BaseTypeNode> _dragTypes = new ArrayList<BaseTypeNode>();

    public BaseTypeNode(AppRuntime runtime, int typeNumber, String name)
    {
        this(runtime, typeNumber, name, null);
    }

    public BaseTypeNode(AppRuntime runtime, int typeNumber, String name, String shortName)
    {
        _runtime = runtime;
        _typeNumber = typeNumber;
        _name = name;
        _shortName = shortName;
        // Registration happens before any subclass constructor body runs, so the manager sees only
        // the number and names; without a runtime or manager the type is not registered.
        if (runtime != null && runtime.getNodeTypeManager() != null)
        {
            runtime.getNodeTypeManager().addType(this);
        }
    }

    // ////////////////////////////////////////////
    // File names of main nodes
    // ////////////////////////////////////////////

    public static MainNodeListener getMainNodeListener()
    {
        return _mainNodeListener;
    }

    public static void setMainNodeListener(MainNodeListener listener)
    {
        _mainNodeListener = listener;
    }

    public static boolean hasExtension(String name)
    {
        // Ignores case: "A.XML" has the extension; null has none.
        return name != null && name.toLowerCase().endsWith(EXTENSION);
    }

    /**
     * The name with the extension of main node files, unchanged if it has it already
     */
    public static String addExtension(String name)
    {
        // Null is returned as is; "a" becomes "a.xml", "a.XML" stays.
        if (name == null || hasExtension(name))
            return name;
        return name + EXTENSION;
    }

    /**
     * The name without the extension of main node files
     */
    public static String removeExtensionStatic(String name)
    {
        // Null comes back null; "a.XML" gives "a".
        if (!hasExtension(name))
            return name;
        return name.substring(0, name.length() - EXTENSION.length());
    }

    /**
     * The path without the extension of main node files
     */
    public static IPath removeExtensionStatic(IPath path)
    {
        if (path == null || !hasExtension(path.lastSegment()))
            return path;
        return path.removeFileExtension();
    }

    /**
     * A quick check of a file name: true if the file may hold a main node
     */
    public static boolean possibleReposObject(String fileName)
    {
        // Names starting with a dot, e.g. ".a.xml", are excluded; null gives false.
        return hasExtension(fileName) && !fileName.startsWith(".");
    }

    /**
     * The file of the main node with that name in the folder, null if there is none
     */
    public static IFile getMember(IContainer folder, String name)
    {
        if (folder == null || name == null)
            return null;
        // "a" and "a.xml" find the same file; a folder of that name gives null.
        IResource member = folder.findMember(addExtension(name));
        return member instanceof IFile ? (IFile)member : null;
    }

    // ////////////////////////////////////////////
    // Creating nodes
    // ////////////////////////////////////////////

    /**
     * A new node of this type, not in any tree
     */
    public BaseNode createNode()
    {
        return createNode(getNodeClassToUse(0));
    }

    /**
     * A bare new node of this type: unlike {@link #createNode()},
     * {@link #finishCreateNode(BaseNode)} is not called (no nodes are added to it), e.g. for a
     * node that is about to be filled from a file
     */
    public BaseNode createBaseNode()
    {
        return createBaseNode(0);
    }

    /**
     * The qualifier matters only to a factory; without one the type's class is used for any value.
     */
    public BaseNode createBaseNode(int qualifier)
    {
        Class cls = getNodeClassToUse(qualifier);
        if (cls == null)
        {
            throw new IllegalStateException("No node class for type " + _typeNumber + " ("
                + _name + ")");
        }
        return instantiate(cls);
    }

    /**
     * Makes a new node (named name, if given) with its auto-add nodes and inserts it into the
     * parent at the position (-1: at the end) by an action, which is returned done; if the
     * insert failed, the new node is marked deleted
     */
    public TreeAction createChildNode(IBaseTree tree, BaseNode parent, String name, int position)
    {
        // The node is made by createNodeAction, so finishCreateNode runs before the name is set.
        TreeAction action = createNodeAction(parent, tree, "Create " + _name);
        BaseNode newNode = action.getNewNode();
        if (name != null)
            ((BaseNodeImpl)newNode).setNameInternal(name);
        addAutoAddNodes(newNode);
        // A position below 0 or past the last child means the end; with 3 children, 5 becomes -1,
        // while 3 is kept and also inserts at the end.
        action.setInsertLocation(position < 0 || position > parent.getChildCount() ? -1
            : position);
        try
        {
            action.doAction(false);
        }
        catch (RuntimeException ex)
        {
            // A failed insert does not throw: the action is returned anyway, and the caller has to
            // check whether its new node is marked deleted.
            _log.warn("Creating " + newNode + " in " + parent + " failed", ex);
            newNode.setDeleted(true);
        }
        return action;
    }

    /**
     * An action that, when done, inserts a new node of this type at the end of the parent; the
     * new node is made right away and is the action's new node
     */
    public TreeAction createNodeAction(BaseNode parent, IBaseTree tree, String label)
    {
        TreeAction action = new TreeAction(label, TreeAction.INSERT, tree, getEditor())
        {
        };
        action.setTargetNode(parent);
        // The node is made here, not when the action is done, so its name and children can be set
        // before.
        action.setNewNode(createNode());
        return action;
    }

    /**
     * A new node of this type, of the class the factory gives for the qualifier
     */
    public BaseNode createNode(int qualifier)
    {
        return createNode(getNodeClassToUse(qualifier));
    }

    /**
     * A new node of this type and of the class
     */
    public BaseNode createNode(Class nodeClass)
    {
        if (nodeClass == null)
        {
            throw new IllegalStateException("No node class for type " + _typeNumber + " ("
                + _name + ")");
        }
        BaseNode newNode = instantiate(nodeClass);
        // Neither this nor createBaseNode adds auto-add nodes; only createChildNode and
        // createMainNode do.
        finishCreateNode(newNode);
        return newNode;
    }

    /**
     * A new node with the name (null: the node's initial name), inserted at the end of the
     * parent
     */
    public BaseNode createNode(BaseNode parent, String name)
    {
        BaseNode newNode = createNode();
        if (name != null)
            ((BaseNodeImpl)newNode).setNameInternal(name);
        // Inserted directly; no action is recorded.
        newNode.nodeInsert(parent, null, -1);
        return newNode;
    }

    /**
     * A new node inserted at the end of the parent; the insert is recorded in the composite if
     * one is given, so that undoing the composite removes the node again
     */
    public BaseNode createNode(BaseNode parent, IBaseTree tree, TreeActionComposite cAction)
    {
        BaseNode newNode = createNode();
        ((BaseNodeImpl)newNode).nodeInsert(parent, tree, -1, 0, cAction);
        // The insert has already happened; the action added to the composite only records it.
        if (cAction != null)
        {
            TreeAction action = TreeAction.createDoneAction("Create " + newNode, 0);
            action.setTargetNode(parent);
            action.setNewNode(newNode);
            cAction.add(action);
        }
        return newNode;
    }

    protected Class getNodeClassToUse(int qualifier)
    {
        // The factory comes first; when it gives null for the qualifier, the class set on the type
        // is used.
        if (_factory != null)
        {
            Class cls = _factory.getNodeClass(this, qualifier);
            if (cls != null)
                return cls;
        }
        if (_nodeClass == null && _nodeClassName != null)
        {
            // A class set by name is loaded once and kept in _nodeClass, through the runtime when
            // there is one, else by Class.forName.
            try
            {
                _nodeClass = _runtime != null ? _runtime.loadClass(_nodeClassName)
                    : Class.forName(_nodeClassName);
            }
            catch (ClassNotFoundException ex)
            {
                throw new IllegalStateException("Node class not found for type " + _typeNumber
                    + ": " + _nodeClassName, ex);
            }
        }
        // Null when neither factory, class nor name gives one; the methods that make nodes then
        // throw IllegalStateException.
        return _nodeClass;
    }

    /**
     * Makes the node by the class's constructor taking the type, or else by its constructor
     * without arguments
     */
    protected BaseNode instantiate(Class nodeClass)
    {
        try
        {
            // Only public constructors are found. A missing constructor without arguments ends in
            // the outer catch and is wrapped like any checked exception.
            try
            {
                Constructor c = nodeClass.getConstructor(BaseTypeNode.class);
                return (BaseNode)c.newInstance(this);
            }
            catch (NoSuchMethodException ex)
            {
                Constructor c = nodeClass.getConstructor();
                BaseNode node = (BaseNode)c.newInstance();
                if (node instanceof BaseNodeImpl)
                {
                    BaseNodeImpl impl = (BaseNodeImpl)node;
                    impl.setBaseTypeNode(this);
                    // The initial name is given only to a node that has no name of its own.
                    if (impl.getName() == null)
                        impl.setNameInternal(_initialNodeName);
                }
                return node;
            }
        }
        catch (RuntimeException ex)
        {
            // Rethrown unwrapped, e.g. a ClassCastException when the class is no BaseNode; the
            // catch below wraps only checked exceptions, among them an exception thrown inside the
            // constructor, which reflection wraps.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Can not make a node of type " + _typeNumber + " ("
                + _name + ") of class " + nodeClass.getName(), ex);
        }
    }

    /**
     * Called on each node made by {@link #createNode()} once it is made; nothing to do here
     */
    public void finishCreateNode(BaseNode newNode)
    {
    }

    /**
     * Adds to a new main node or child node a node of each auto-add type (e.g. the headers below
     * which the parts of the node are kept)
     */
    protected void addAutoAddNodes(BaseNode newNode)
    {
        // One node per auto-add type, in the order added; the added nodes get no auto-add nodes of
        // their own, since createNode does not add them.
        for (BaseTypeNode autoType : _autoAddTypes)
        {
            BaseNode child = autoType.createNode();
            ((BaseNodeImpl)newNode).add(child);
        }
    }

    public BaseMainNode createMainNode(IProject project, IPath path)
    {
        return createMainNode(project, path, true);
    }

    /**
     * A new main node stored in the file at the path (the extension is added), registered with
     * the runtime
     * 
     * @param save
     *            true to write the file right away
     */
    public BaseMainNode createMainNode(IProject project, IPath path, boolean save)
    {
        BaseMainNode node = createMainNode(project, path, null, null);
        // With a runtime the node was saved when it was set up
        if (save && _runtime == null)
            node.doSave(1);
        return node;
    }

    /**
     * A new main node (of the class, if given) for the file at the path, relative to the type's
     * repository folder (e.g. Structures/); the creation is recorded in the composite if one is
     * given
     */
    public BaseMainNode createMainNode(IProject project, IPath path, Class cls,
        TreeActionComposite cAction)
    {
        // Without a project the runtime's current project is used.
        if (project == null && _runtime != null)
            project = _runtime.getCurrentProject();
        BaseNode node = cls == null ? createNode() : createNode(cls);
        // Checked before any folder is made, so a type whose class is no BaseMainNode leaves the
        // workspace unchanged.
        if (!(node instanceof BaseMainNode))
        {
            throw new IllegalStateException("Type " + _typeNumber + " (" + _name
                + ") does not make main nodes");
        }
        BaseMainNode mainNode = (BaseMainNode)node;
        addAutoAddNodes(mainNode);
        IPath filePath = path;
        // Only the last segment gets the extension, e.g. "sub/a" becomes "sub/a.xml"; "sub/a.XML"
        // is kept, since the check ignores case.
        if (!hasExtension(filePath.lastSegment()))
            filePath = filePath.removeLastSegments(1).append(addExtension(filePath.lastSegment()));
        // With a repository type the path is taken below the project folder of that name, so type
        // "Structures" and path "sub/a" give Structures/sub/a.xml in the project; without one the
        // path is project relative.
        IFile file = _repositoryType == null ? project.getFile(filePath)
            : project.getFolder(_repositoryType).getFile(filePath.makeRelative());
        ((BaseNodeImpl)mainNode).setNameInternal(file.getName());
        mainNode.setReposDelegate(new ReposDelegate(file));
        // Missing parent folders are made before the runtime sets the node up.
        ensureFolder(file.getParent());
        if (_runtime != null)
            _runtime.setupMainNode(file, mainNode, 0);
        mainNode.created(cAction);
        mainNode.setDirty(true);
        if (cAction != null)
        {
            TreeAction action = TreeAction.createDoneAction("Create " + mainNode, 0);
            // The target is this type, not a parent node; the node was already made above, and the
            // action only records it.
            action.setTargetNode(this);
            action.setNewNode(mainNode);
            cAction.add(action);
        }
        return mainNode;
    }

    /**
     * An action that creates a main node (named name) at the path (project relative, the node's
     * name included) of the project; null if no project is given
     */
    public TreeAction createMainNodeAction(IProject project, IPath path, IBaseTree tree,
        String name, String label)
    {
        if (project == null || path == null)
            return null;
        // The path is prefixed with the project's full path, e.g. project P and "Structures/a"
        // give "/P/Structures/a".
        return makeCreateMainNodeAction(project.getFullPath().append(path), tree, name, label);
    }

    /**
     * An action that creates a main node named name in the folder at the full workspace path
     * (starting with the project)
     */
    public TreeAction createMainNodeAction(IPath folderFullPath, IBaseTree tree, String name,
        String label)
    {
        if (folderFullPath == null || folderFullPath.segmentCount() < 1 || name == null)
            return null;
        // The name becomes the last segment; at least the project segment is needed in front of
        // it.
        return makeCreateMainNodeAction(folderFullPath.append(name), tree, name, label);
    }

    /**
     * The action's new value is the full workspace path of the new node
     */
    protected TreeAction makeCreateMainNodeAction(IPath nodeFullPath, IBaseTree tree,
        String name, String label)
    {
        // At least a project and a node name are needed; without a runtime no action is made,
        // since doing it needs the runtime's workspace root.
        if (_runtime == null || nodeFullPath.segmentCount() < 2)
            return null;
        TreeAction action = new TreeAction(label == null ? "Create " + name : label,
            TreeAction.CREATE_MAIN_NODE, tree, getEditor())
        {
        };
        action.setTargetNode(this);
        // Only the path is kept; the main node is made in doAction.
        action.setNewValue(nodeFullPath);
        return action;
    }

    /**
     * Does a main node creation action
     */
    public void doAction(TreeAction action)
    {
        // Only main node creations are done here; other actions are ignored.
        if (action.getAction() == TreeAction.CREATE_MAIN_NODE)
        {
            IPath fullPath = (IPath)action.getNewValue();
            // The first segment names the project, e.g. "/P/Structures/sub/a" with repository type
            // "Structures" gives project P and path "sub/a".
            String projectName = fullPath.segment(0);
            IProject project = _runtime.getWorkspaceRoot().getProject(projectName);
            IPath path = fullPath.removeFirstSegments(1);
            // createMainNode takes the path below the type's folder
            if (_repositoryType != null && _repositoryType.equals(path.segment(0)))
                path = path.removeFirstSegments(1);
            BaseMainNode node = createMainNode(project, path, null, null);
            action.setNewNode(node);
        }
    }

    /**
     * Undoes a main node creation action: the node and its file are deleted
     */
    public void undoAction(TreeAction action)
    {
        // An action whose new node is no main node, e.g. one not yet done, is ignored.
        if (action.getAction() == TreeAction.CREATE_MAIN_NODE
            && action.getNewNode() instanceof BaseMainNode)
        {
            deleteMainNode((BaseMainNode)action.getNewNode());
        }
    }

    /**
     * Deletes the main node and its file
     */
    public void deleteMainNode(BaseMainNode node)
    {
        // A node already deleted is left alone, so undoing twice deletes once.
        if (!node.isDeleted())
            node.nodeDelete();
    }

    /**
     * Gives a file holding a node of this type the persistent properties it needs: its order,
     * 0 unless it has one already
     * 
     * @param save
     *            true to save the project's properties right away
     */
    public void setupPersistentProps(IResource resource, boolean save)
    {
        // Only files whose names may hold a main node; without a runtime or project properties
        // nothing is set.
        if (_runtime == null || !(resource instanceof IFile)
            || !possibleReposObject(resource.getName()))
            return;
        ProjectProperties props = _runtime.getProjectProperties();
        if (props == null)
            return;
        try
        {
            // An existing order is kept; "0" is written only when none is set.
            if (props.getPersistentProperty(resource, BaseResourceProperties.ORDER) != null)
                return;
            if (save)
                props.setPersistentProperty(resource, BaseResourceProperties.ORDER, "0");
            else
                props.setPersistentPropertyNoSave(resource, BaseResourceProperties.ORDER, "0");
        }
        catch (CoreException ex)
        {
            throw new IllegalStateException("Can not set the properties of " + resource, ex);
        }
    }

    protected void ensureFolder(IContainer container)
    {
        // Projects, the workspace root and existing folders end the recursion; parents are made
        // first, from the top down.
        if (!(container instanceof IFolder) || container.exists())
            return;
        ensureFolder(container.getParent());
        try
        {
            ((IFolder)container).create(true, true, null);
        }
        catch (CoreException ex)
        {
            throw new IllegalStateException("Can not create folder " + container, ex);
        }
    }

    // ////////////////////////////////////////////
    // Accessors
    // ////////////////////////////////////////////

    public AppRuntime getRuntime()
    {
        return _runtime;
    }

    public AppEditor getEditor()
    {
        return _runtime == null ? null : _runtime.getEditor();
    }

    /**
     * Another registered type of the same runtime
     */
    public BaseTypeNode findType(int typeNumber)
    {
        return _runtime == null ? null : _runtime.getType(typeNumber);
    }

    public int getTypeNumber()
    {
        return _typeNumber;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getShortName()
    {
        return _shortName;
    }

    public void setShortName(String shortName)
    {
        _shortName = shortName;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getInitialNodeName()
    {
        return _initialNodeName;
    }

    public void setInitialNodeName(String initialNodeName)
    {
        _initialNodeName = initialNodeName;
    }

    public String getIconName()
    {
        return _iconName;
    }

    public void setIconName(String iconName)
    {
        _iconName = iconName;
    }

    public int getIconNumber()
    {
        return _iconNumber;
    }

    public void setIconNumber(int iconNumber)
    {
        _iconNumber = iconNumber;
    }

    public int getNewIconNumber()
    {
        return _newIconNumber;
    }

    public void setNewIconNumber(int newIconNumber)
    {
        _newIconNumber = newIconNumber;
    }

    public Class getNodeClass()
    {
        // May load the named class and throw IllegalStateException when it is not found.
        return getNodeClassToUse(0);
    }

    public void setNodeClass(Class nodeClass)
    {
        _nodeClass = nodeClass;
        // The name follows the class; null clears both, so nodes then come only from a factory.
        _nodeClassName = nodeClass == null ? null : nodeClass.getName();
    }

    /**
     * The node class by name, loaded when the first node is made
     */
    public void setNodeClass(String nodeClassName)
    {
        // Clears the kept class, so the next node made loads the named one.
        _nodeClass = null;
        _nodeClassName = nodeClassName;
    }

    public Class getNodeInterface()
    {
        return _nodeInterface;
    }

    public void setNodeInterface(Class nodeInterface)
    {
        _nodeInterface = nodeInterface;
    }

    public NodeTypeFactory getFactory()
    {
        return _factory;
    }

    public void setFactory(NodeTypeFactory factory)
    {
        _factory = factory;
    }

    public Object getGuiHandler()
    {
        return _guiHandler;
    }

    public void setGuiHandler(Object guiHandler)
    {
        _guiHandler = guiHandler;
    }

    public int getCapCategory()
    {
        return _capCategory;
    }

    public void setCapCategory(int capCategory)
    {
        _capCategory = capCategory;
    }

    public String getEditorId()
    {
        return _editorId;
    }

    public void setEditorId(String editorId)
    {
        _editorId = editorId;
    }

    public String getNewWizardCommandId()
    {
        return _newWizardCommandId;
    }

    public void setNewWizardCommandId(String newWizardCommandId)
    {
        _newWizardCommandId = newWizardCommandId;
    }

    public String getHelpId()
    {
        return _helpId;
    }

    public void setHelpId(String helpId)
    {
        _helpId = helpId;
    }

    public String getRepositoryType()
    {
        return _repositoryType;
    }

    public void setRepositoryType(String repositoryType)
    {
        _repositoryType = repositoryType;
    }

    public boolean isMainNode()
    {
        return _mainNode;
    }

    public void setMainNode(boolean mainNode)
    {
        _mainNode = mainNode;
    }

    public boolean isHasMainNode()
    {
        return _hasMainNode;
    }

    public void setHasMainNode(boolean hasMainNode)
    {
        _hasMainNode = hasMainNode;
    }

    public boolean isAutoSetMainNode()
    {
        return _autoSetMainNode;
    }

    public void setAutoSetMainNode(boolean autoSetMainNode)
    {
        _autoSetMainNode = autoSetMainNode;
    }

    public boolean isFolder()
    {
        return _isFolder;
    }

    public void setIsFolder(boolean isFolder)
    {
        _isFolder = isFolder;
    }

    public boolean isInvisible()
    {
        return _invisible;
    }

    public void setInvisible(boolean invisible)
    {
        _invisible = invisible;
    }

    public boolean isStoredInRepository()
    {
        return _storedInRepository;
    }

    public void setStoredInRepository(boolean storedInRepository)
    {
        _storedInRepository = storedInRepository;
    }

    public boolean isDirectImport()
    {
        return _directImport;
    }

    public void setDirectImport(boolean directImport)
    {
        _directImport = directImport;
    }

    public boolean isSearchObject()
    {
        return _searchObject;
    }

    public void setSearchObject(boolean searchObject)
    {
        _searchObject = searchObject;
    }

    public boolean isExportClassName()
    {
        return _exportClassName;
    }

    public void setExportClassName(boolean exportClassName)
    {
        _exportClassName = exportClassName;
    }

    public boolean isTypeNameInProperties()
    {
        return _typeNameInProperties;
    }

    public void setTypeNameInProperties(boolean typeNameInProperties)
    {
        _typeNameInProperties = typeNameInProperties;
    }

    public boolean isOpenOnExpand()
    {
        return _openOnExpand;
    }

    public void setOpenOnExpand(boolean openOnExpand)
    {
        _openOnExpand = openOnExpand;
    }

    public boolean isLoadNodeOnSelection()
    {
        return _loadNodeOnSelection;
    }

    public void setLoadNodeOnSelection(boolean loadNodeOnSelection)
    {
        _loadNodeOnSelection = loadNodeOnSelection;
    }

    public boolean isAskPropertiesOnAdd()
    {
        return _askPropertiesOnAdd;
    }

    public void setAskPropertiesOnAdd(boolean askPropertiesOnAdd)
    {
        _askPropertiesOnAdd = askPropertiesOnAdd;
    }

    public boolean isSaveOnPropModification()
    {
        return _saveOnPropModification;
    }

    public void setSaveOnPropModification(boolean saveOnPropModification)
    {
        _saveOnPropModification = saveOnPropModification;
    }

    public boolean isRetainDeletedNodes()
    {
        return _retainDeletedNodes;
    }

    public void setRetainDeletedNodes(boolean retainDeletedNodes)
    {
        _retainDeletedNodes = retainDeletedNodes;
    }

    public boolean isChildrenMustBeUnique()
    {
        return _childrenMustBeUnique;
    }

    public void setChildrenMustBeUnique(boolean childrenMustBeUnique)
    {
        _childrenMustBeUnique = childrenMustBeUnique;
    }

    public boolean isChildrenOrdered()
    {
        return _childrenOrdered;
    }

    public void setChildrenOrdered(boolean childrenOrdered)
    {
        _childrenOrdered = childrenOrdered;
    }

    public boolean isAllowOpen()
    {
        return _allowOpen;
    }

    public void setAllowOpen(boolean allowOpen)
    {
        _allowOpen = allowOpen;
    }

    public boolean isAllowDelete()
    {
        return _allowDelete;
    }

    public void setAllowDelete(boolean allowDelete)
    {
        _allowDelete = allowDelete;
    }

    public boolean isAllowCopy()
    {
        return _allowCopy;
    }

    public void setAllowCopy(boolean allowCopy)
    {
        _allowCopy = allowCopy;
    }

    public boolean isAllowCut()
    {
        return _allowCut;
    }

    public void setAllowCut(boolean allowCut)
    {
        _allowCut = allowCut;
    }

    public boolean isAllowPaste()
    {
        return _allowPaste;
    }

    public void setAllowPaste(boolean allowPaste)
    {
        _allowPaste = allowPaste;
    }

    public boolean isAllowProperties()
    {
        return _allowProperties;
    }

    public void setAllowProperties(boolean allowProperties)
    {
        _allowProperties = allowProperties;
    }

    public boolean isAllowValidate()
    {
        return _allowValidate;
    }

    public void setAllowValidate(boolean allowValidate)
    {
        _allowValidate = allowValidate;
    }

    public boolean isAllowReports()
    {
        return _allowReports;
    }

    public void setAllowReports(boolean allowReports)
    {
        _allowReports = allowReports;
    }

    public boolean isAllowExportCsv()
    {
        return _allowExportCsv;
    }

    public void setAllowExportCsv(boolean allowExportCsv)
    {
        _allowExportCsv = allowExportCsv;
    }

    public boolean isAllowExportCsvDiff()
    {
        return _allowExportCsvDiff;
    }

    public void setAllowExportCsvDiff(boolean allowExportCsvDiff)
    {
        _allowExportCsvDiff = allowExportCsvDiff;
    }

    public boolean isAllowExportXml()
    {
        return _allowExportXml;
    }

    public void setAllowExportXml(boolean allowExportXml)
    {
        _allowExportXml = allowExportXml;
    }

    public boolean isAllowObjectCompression()
    {
        return _allowObjectCompression;
    }

    public void setAllowObjectCompression(boolean allowObjectCompression)
    {
        _allowObjectCompression = allowObjectCompression;
    }

    // ////////////////////////////////////////////
    // Related types
    // ////////////////////////////////////////////

    /**
     * Nodes of the type may be children of nodes of this type
     */
    public void addAllowedSubordinateType(BaseTypeNode type)
    {
        if (type != null && !_allowedSubordinateTypes.contains(type))
            _allowedSubordinateTypes.add(type);
    }

    /**
     * True if nodes of the type may be children of nodes of this type: they may if the type is
     * listed as allowed or as one to create, or if no type is listed at all
     */
    public boolean isAllowedSubordinateType(BaseTypeNode type)
    {
        // With both lists empty every type is allowed; a single listed type restricts children to
        // the listed ones.
        if (_allowedSubordinateTypes.isEmpty() && _createSubordinateTypes.isEmpty())
            return true;
        return _allowedSubordinateTypes.contains(type) || _createSubordinateTypes.contains(type);
    }

    public List<BaseTypeNode> getAllowedSubordinateTypes()
    {
        return _allowedSubordinateTypes;
    }

    /**
     * The user may create nodes of the type below nodes of this type
     */
    public void addCreateSubordinateType(BaseTypeNode type)
    {
        if (type != null && !_createSubordinateTypes.contains(type))
            _createSubordinateTypes.add(type);
    }

    public List<BaseTypeNode> getCreateSubordinateTypes()
    {
        return _createSubordinateTypes;
    }

    /**
     * A node of the type is added to each new node of this type
     */
    public void addAutoAddType(BaseTypeNode type)
    {
        if (type != null && !_autoAddTypes.contains(type))
            _autoAddTypes.add(type);
    }

    public List<BaseTypeNode> getAutoAddTypes()
    {
        return _autoAddTypes;
    }

    /**
     * Nodes of the type may be dropped on nodes of this type
     */
    public void addDragType(BaseTypeNode type)
    {
        if (type != null && !_dragTypes.contains(type))
            _dragTypes.add(type);
    }

    public List<BaseTypeNode> getDragTypes()
    {
        return _dragTypes;
    }

    public boolean isDragType(BaseTypeNode type)
    {
        // Unlike subordinate types, an empty list allows no drop at all.
        return _dragTypes.contains(type);
    }

    public String toString()
    {
        // E.g. "Structure (12)".
        return _name + " (" + _typeNumber + ")";
    }
}
