/*
 * Gives editor and headless callers one entry point for building and importing repository content
 * in a workspace project: projects, folders, structures, maps, namespace containers, reports,
 * functions and imported definitions. Each instance registers itself with its runtime engine, and
 * the static getEditorApi methods hand back the registered instance, building a runtime when no
 * editor is present. Most create methods fall back to the runtime's current project when given
 * null, then pass a type number and path to createMainNode, which asks the node type to build the
 * node and marks it dirty. Import goes through createImporter and then runImporter, which may be
 * called separately so the importer can be configured between them.
 */
package com.valtano.transform;

import com.valtano.base.AppEditor;
import com.valtano.base.AppEditorApi;
import com.valtano.base.AppEditorHelper;
import com.valtano.base.AppRuntime;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseResourceProperties;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.DependencyManager;
import com.valtano.base.DirtyListener;
import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ImporterType;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.report.ReportNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class provides an api for use by the editor.
 */
public class EditorApi implements AppEditorApi
{
    /**
     * Shared by all instances; used in createOrReuseStruct and createMainNode.
     */
    private static final Log _log = LoggerSupport.makeLogger();
    /**
     * Also reachable through getRuntime and getRuntimeInternal, which return this same field.
     */
    protected RuntimeEngineInternal       _runtime;
    /**
     * Within this class only the no-argument getEditorApi sets this; getDependencyManager prefers
     * the editor's manager whenever an editor exists.
     */
    protected DependencyManager _dependencyManager;

       
    /**
     * With an editor present, its api is returned; otherwise a fresh runtime and a fresh api are
     * built on every call, with nothing cached here.
     */
    public static EditorApi getEditorApi()
    {
        AppEditor editor = AppEditorHelper.getEditor();
        if (editor != null)
        {
            return (EditorApi)editor.getAppEditorApi();
        }
        
        // The context class loader is switched to this class's loader while the runtime is made,
        // so anything the factory loads through the context loader resolves against this class's
        // loader.
        ClassLoader saveCl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(EditorApi.class.getClassLoader());

        RuntimeEngine runtime = null;
        try
        {
            runtime = RuntimeFactory.createRuntime();
        }
        finally
        {
            // Restored in finally so the thread's loader comes back even when createRuntime
            // throws.
            Thread.currentThread().setContextClassLoader(saveCl);
        }

        // The constructor registers this api with the runtime, so the returned object is also what
        // runtime.getEditorApi() gives back.
        EditorApi api = new EditorApi(runtime, null);
        // Built with no editor, to match the headless case.
        api._dependencyManager = new DependencyManager((AppRuntime)runtime, null);
        return api;
    
    }
        
    /**
     * Returns the api of the runtime's editor; a runtime without an editor (no UI) hands out its
     * own api, made once when it has none yet.
     */
    public static EditorApi getEditorApi(AppRuntime runtime)
    {
        if (runtime.getEditor() != null)
            return ((RuntimeEditor)runtime.getEditor()).getEditorApi();
        // The new instance is not kept here; the constructor stores it in the runtime, which the
        // next line reads back.
        if (runtime.getEditorApi() == null)
            new EditorApi((RuntimeEngine)runtime, null);
        return (EditorApi)runtime.getEditorApi();
    }

    /**
     * The runtime must be a RuntimeEngineInternal or the cast fails; construction replaces any api
     * the runtime already had.
     */
    public EditorApi(RuntimeEngine runtime, AppEditor editor)
    {
        _runtime = (RuntimeEngineInternal)runtime;
        _runtime.setEditorApi(this);
        // An existing listener is kept; only when none is set is a listener installed that reports
        // purpose 0 and ignores every dirty change, so the runtime has a listener even without an
        // editor.
        if (_runtime.getDirtyListener() == null)
        {
            _runtime.setDirtyListener(new DirtyListener() {
                public int getPurpose()
                {
                    return 0;
                }

                public void setDirty(BaseNode childNode, boolean markAsDirty)
                {}
            });
        }
    }
    
    
    public RuntimeEditor getEditor()
    {
        if (_runtime == null)
            return null;
        
        return (RuntimeEditor)_runtime.getEditor();
    }

    public RuntimeEngineInternal getRuntime()
    {
        return _runtime;
    }
    
    public void setRuntime(RuntimeEngineInternal runtime)
    {
        _runtime = runtime;
    }

    public RuntimeEngineInternal getRuntimeInternal()
    {
        return _runtime;
    }

    
    public DependencyManager getDependencyManager()
    {
        // The global editor takes precedence over this instance's own field, so an api built
        // headless still uses the editor's manager once one exists.
        AppEditor editor = AppEditorHelper.getEditor();
        if (editor != null)
        {
            return editor.getDependencyManager();
        }
        return _dependencyManager;
        
        
    }
    
    public void setCurrentProject(IProject project)
    {
        _runtime.setCurrentProject(project);
    }
    
    public IProject getCurrentProject()
    {
        return _runtime.getCurrentProject();
    }
    
    
    
    /**
     * The path is used as the project name in the workspace root; the new project is created,
     * opened and given the transform runtime nature, in that order.
     */
    public IProject createProject(String path) {        
        IProject project = _runtime.getWorkspaceRoot().getProject(path);
        try {
            project.create(null);
            project.open(null);
            ResourceHelper.addProjectNature(project,"com.valtano.transform.runtime.nature");
        }
        catch (CoreException e) 
        {
            // On failure the error is shown and the same handle is still returned, so callers may
            // get a project that was not created or opened.
            _runtime.showError(Messages.EditorApi_ErrorCreatingProject + path, e);
        }
        return project;
    }

    public IFolder createFolder(IContainer cont, String path)
    {
        return createFolder(cont, new Path(path));
    }
    
    /**
     * An existing folder is returned at once with no type lookup.
     */
    public IFolder createFolder(IContainer cont, IPath path)
    {
        IFolder folder = cont.getFolder(path);
        if (folder.exists())
            return folder;

        try
        {
            // The second segment of the path picks the node type; for a path "a/b/c" the lookup
            // uses "b".
            String reposObjectType = path.segment(1);
            ResourceHelper.createFolder(folder, _runtime.getNodeTypeManager()
                            .getNodeTypeForRepType(reposObjectType));
            return folder;
        }
        catch (CoreException e)
        {
            _runtime.showError(NLS.bind(Messages.EditorApi_ErrorCreatingFolder,
                            cont, path));
            // Callers get null only on a CoreException; an existing or newly made folder is
            // otherwise returned.
            return null;
        }
    }
    
    public IFolder createFolder(IContainer cont, String path,
                    TreeActionComposite cAction)
    {
        return createFolder(cont, new Path(path), cAction);
    }


    public IFolder createFolder(IContainer cont, IPath path,
                    TreeActionComposite cAction)
    {
        IFolder folder = cont.getFolder(path);
        if (folder.exists())
        {
            // It is already made
            return folder;
        }

        return createFolder(folder, cAction);
    }

    /**
     * The folder is made through a tree action so the step can join a composite action; with a
     * null composite the action still runs but is not recorded.
     */
    public IFolder createFolder(IFolder folder, TreeActionComposite cAction)
    {
        if (folder.exists())
        {
            // It is already made
            return folder;
        }

        TreeAction action = createFolderAction(folder);
        if (cAction != null)
            cAction.add(action);
        return action.getFolder();
    }

    
    @Override
    public TreeAction createFolderAction(IFolder dir)
    {
        // The action is created with kind 3 and targets the type with number 1, and
        // doAction(false) runs it at once, so by the time it is added to a composite the folder
        // already exists.
        TreeAction action = getRuntime().createTreeAction(
                        Messages.EditorApi_CreateDirectory,
                        3);
        action.setFolder(dir);
        action.setTargetNode(_runtime
                        .getType(1));
        action.doAction(false);
        return action;
    }

    
    /**
     * Only builds a handle under the type's repository folder; the folder may not exist.
     */
    public IFolder findFolderResource(IProject project, BaseTypeNode type,
                    String path)
    {
        if (project == null)
            project = getCurrentProject();

        return project.getFolder(
                        new Path(type.getRepositoryType()).append(path));
    }

    public StructNode createStruct(IProject project, String path)
    {
        return createStruct(project, path, null);
    }

    /**
     * The cast to StructNode holds only while the type registered under 150 builds StructNode
     * instances.
     */
    public StructNode createStruct(IProject project, String path,
                    TreeActionComposite cAction)
    {
        return (StructNode)createMainNode(
                        150, project, path, cAction);
    }

    public StructNode createOrReuseStruct(IProject project, String path)
    {
        return createOrReuseStruct(project, path, null);
    }

    /**
     * Unlike createStruct, an existing structure at the path is reused and emptied rather than
     * replaced.
     */
    public StructNode createOrReuseStruct(IProject project, String path,
                    TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
            _log.debug("createOrReuseStruct: " + path);

        StructNode struct = _runtime.findStruct(project, path);
        if (struct != null)
        {
            // Reuse clears the root element, deletes every child under header 162 and refreshes
            // the creation timestamp; the composite action is not used on this branch.
            struct.setRootElem(null);
            BaseNode reps = struct.getHeader(162);
            reps.nodeDeleteAllChildren(null);
            struct.setCreationTimestamp(Environment.getTimestamp());
        }
        else
        {
            struct = (StructNode)createMainNode(150,
                            project, path, cAction);
        }
        return struct;
    }

    /**
     * The first path component names the project and the last (count minus two) components form
     * the path inside it, so one component between them is dropped; with four components the first
     * is the project, the second is skipped and the last two are kept.
     */
    public MapNode createMap(String path)
    {
        int pathcount = PathUtils.getPathComponentCount(path);
        String projectName = PathUtils.getFirstComponents(1, path);
        if (projectName.startsWith("/"))
            projectName = projectName.substring(1);
        
        String pathRemainder = PathUtils.getLastComponents(pathcount-2, path);
        if (pathRemainder.startsWith("/"))
            pathRemainder = pathRemainder.substring(1);

        return createMap(_runtime.getWorkspaceRoot().getProject(projectName), pathRemainder); 
    }
    
    public MapNode createMap(IProject project, String path)
    {
        return createMap(project, path, null);
    }

    /**
     * A null class falls back to StandardMapNodeImpl, so both shorter overloads build a standard
     * map.
     */
    public MapNode createMap(IProject project, String path, Class mapClass)
    {
        if (mapClass == null)
            mapClass = StandardMapNodeImpl.class;

        return (MapNode)createMainNode(190,
                        mapClass, project, path, null);
    }


    public NamespaceContainerNode createNamespaceContainer(IProject project, String path)
    {
        return (NamespaceContainerNode)createMainNode(220,
                        project, path, null);
    }

    public NamespaceContainerNode findOrCreateNamespaceContainer(IProject project, String path)
    {
        return (NamespaceContainerNode)findOrCreateMainNode(project, _runtime
                        .getType(NodeTypeNumbers.NAMESPACE_CONTAINER), path);
    }

    public ReportNode createReport(IProject project, String path,
                   TreeActionComposite cAction)
    {
        return (ReportNode)createMainNode(250,
           project, path, cAction);
    }
    
    
    
    public void createFunc(IProject project, String pathStr, Class funcNodeClass, int order)
    {
        FuncNode funcNode = (FuncNode)_runtime.getType(NodeTypeNumbers.FUNC)
            .createNode(funcNodeClass);
        createFunc(project, pathStr, funcNode, order);
    }
    
    /**
     * The node goes to "Functions", a separator, pathStr, then the node's name with an "xml"
     * extension; for pathStr "util" and name "trim" the file is util/trim.xml under Functions.
     */
    public void createFunc(IProject project, String pathStr, FuncNode funcNode, int order)
    {
        if (project == null)
            project = getCurrentProject();

        pathStr = "Functions" + PathUtils.SEPARATOR_CHAR + pathStr;

        IPath path = new Path(pathStr).append(funcNode.getName()).addFileExtension(
            "xml");
        
        try 
        {
            IFile file = ResourceHelper.getProjectFile(project, path, _runtime);
            // The order is given to setupMainNode and also stored as a persistent property on the
            // file, as its decimal string.
            _runtime.setupMainNode(file, funcNode, order);
            _runtime.getProjectProperties().setPersistentProperty(file,
                    BaseResourceProperties.ORDER, Integer.valueOf(order).toString());
        }
        catch (CoreException e) 
        {
            // A CoreException here is reported through Util.impossible rather than returned to the
            // caller.
            Util.impossible("Error creating function: " + funcNode + 
                " at: " + pathStr, e);
        }
    }
    
    /**
     * A null project is passed straight to findMainNode, but createMainNode replaces it with the
     * current project.
     */
    public BaseMainNode findOrCreateMainNode(IProject project, BaseTypeNode nodeType, String path)
    {
        BaseMainNode node = _runtime.findMainNode(project, nodeType, path);
        if (node == null)
        {
            node = createMainNode(project, nodeType, path);
        }
        return node;
    }

    public BaseMainNode createMainNode(IProject project, BaseTypeNode nodeType, String path)
    {
        return createMainNode(nodeType.getTypeNumber(), project, path, null);
    }

    public BaseMainNode createMainNode(int typeNum, IProject project, String path,
                    TreeActionComposite cAction)
    {
        return createMainNode(typeNum, null, project, path, cAction);
    }

    
    /**
     * The class may be null; it is passed unchanged to the node type's createMainNode, along with
     * the composite action.
     */
    public BaseMainNode createMainNode(int typeNum, Class cls, IProject project,
                    String path, TreeActionComposite cAction)
    {
        BaseTypeNode nodeType = _runtime.getType(typeNum);
        if (project == null)
        {
            // Use the current project if one isn't passed in
            project = getCurrentProject();
        }

        BaseMainNode createdNode = nodeType.createMainNode(project, 
                        new Path(path), cls, cAction);
        
        if (_log.isInfoEnabled())
            _log.info(Messages.EditorApi_Created + project + " - " + path);

        // Every node made here starts dirty, whichever create method led to it.
        createdNode.setDirty(true);
        return createdNode;
    }

    
    /**
     * A null project means the current project; the type string names the root folder, as the
     * getters below show.
     */
    public IFolder getRoot(IProject project, String type)
    {
        if (project == null)
            project = getCurrentProject();
        
        return ResourceHelper.getProjectFolder(project, type, _runtime);
    }


    public IFolder getStructRoot(IProject project)
    {
        return getRoot(project, "Structures");
    }

    public IFolder getMapRoot(IProject project)
    {
        return getRoot(project, "Maps");
    }

    public IFolder getMapSetRoot(IProject project)
    {
        return getRoot(project, "Map Sets");
    }
    
    public IFolder getNamespaceContainerRoot(IProject project)
    {
        return getRoot(project, "Namespace Containers");
    }
    
    public IFolder getReportRoot(IProject project)
    {
        return getRoot(project, "Reports");
    }
    

    public IFolder getFuncRoot(IProject project)
    {
        return getRoot(project, "Functions");
    }
    
    public IFolder getDatabaseRoot(IProject project)
    {
        return getRoot(project, "Databases");
    }

    /**
     * Copies the resource of the source node to the target path, which is
     * relative to the repository type folder of the target project.
     */
    public void copyReposNode(BaseMainNode sourceNode, IProject targetProject, 
            String targetPath) throws PasteException
    {
        try
        {
           // The target is built as repository type folder plus targetPath inside the target
           // project, so the source and target share a type folder name.
           String repType = sourceNode.getBaseTypeNode().getRepositoryType();
           IFile targetFile = targetProject.getFile(new Path(repType).append(targetPath));
           // Parent folders are created before the copy, which needs them to exist; the copy is
           // forced.
           ResourceHelper.createRequiredFolders(targetFile, sourceNode.getBaseTypeNode());
           ResourceHelper.copy(
                   sourceNode.getResource(), targetFile.getFullPath(), true, 
                   null);
   
        }
        catch (CoreException e)
        {
            // Any CoreException from either step is rethrown as a PasteException.
            throw new PasteException(e);
        }
    }


    /**
     * A new structure is always created, never reused; if parsing then throws, that structure
     * stays in place with whatever the reader had filled in.
     */
    public StructNode importStructFromString(IProject projectNode, String structName, String structText)
                    throws SAXException, IOException
    {
        StructNode structNode = createStruct(projectNode, structName);
        StructReader sreader = new StructReader(structNode, projectNode, _runtime);

        XMLReader xr = XmlUtils.getXmlReader();
        xr.setContentHandler(sreader);

        // The XML header is prepended, so structText must be the document body without its own
        // header.
        structText = XmlUtils.getXMLHeader() + structText;
        InputSource is = new InputSource(new StringReader(structText));
        xr.parse(is);
        return structNode;
    }

    
    public ImporterType findImporterType(String typeName)
    {
        return _runtime.getImporterTypeFactory().getImporterType(typeName);
    }

    
    /**
     * Create an importer without performing the the import This allows the UI
     * to set up the Importer object before the import is performed This method
     * is used in conjunction with runImporter
     */
    public Importer createImporter(ImporterType it, String dirPath, String filePath, 
                           String importNsContainer, Importer.ImporterSetup importerSetup,
                           ExecutionStatusInternal results)
    {
        // With a null filePath the importer gets no input source, leaving the input to the
        // importer or its setup.
        File testFile = null;
        if (filePath != null)
        {
            testFile = new File(filePath);
        }

        // The importer takes the config data from the importerSetup
        Importer importer = it.createImporter(this, importerSetup);

        importer.setExecutionStatus(results);

        importer.setNsContainer(importNsContainer);
        importer.setDirPath(dirPath);

        if (testFile != null)
        {
            importer.setInputSource(XmlUtils.getInputSource(testFile));
        }

        return importer;

    }

    /**
     * Runs the import synchronously and returns the container the importer reports afterward.
     */
    public IContainer runImporter(Importer importer)
    {
        importer.doImport();
        return importer.getContainerResource();
    }


    /**
     * Import a definition into the repository and return the container resource.
     */
    public IContainer importDefinition(ImporterType it, String dirPath, String filePath,
                                  Importer.ImporterSetup importerSetup,
                                  ExecutionStatusInternal results)
    {
        // Passes null for the namespace container, so definitions imported this way get none.
        Importer importer = createImporter(it, dirPath, filePath, null, 
                        importerSetup, results);

        return runImporter(importer);
    }
  
    public BaseNode importExportedStruct(String dirPath, File exportedStructFile)
    {
        return importExported(dirPath, exportedStructFile, "expStruct");
    }

    public BaseNode importExportedDatabase(String dirPath, File exportedStructFile)
    {
        return importExported(dirPath, exportedStructFile, "expDatabase");
    }


    /**
     * The importer is built with no setup and no execution status, and its own status is checked
     * after the import, so any problem surfaces as an exception from throwIfProblem rather than a
     * return value.
     */
    protected BaseNode importExported(String dirPath, File exportedProjectFile, String importerName)
    {
        ImporterType it = findImporterType(importerName);
        Importer importer = createImporter(it, dirPath, 
                        exportedProjectFile.getAbsolutePath(), null, null, null);
        importer.doImport();
        ExecutionStatusImpl.throwIfProblem(importer.getIStatus());
        
        // Returns the repository node the importer made, reached only when the status showed no
        // problem.
        return importer.getImportReposNode();
    }        


    /**
     * The path is resolved from the map's output element; the result is cast to MapElemNode.
     */
    public MapElemNode findOutput(MapNode mapNode, String path)
    {
        MapElemNode outMapElem = mapNode.getOutputMapElem();
        return (MapElemNode)outMapElem.findChildByPath(path);
    }   
    
    
    /**
     * Same lookup as findOutput, but from the input element.
     */
    public MapElemNode findInput(MapNode mapNode, String path)
    {
        MapElemNode inMapElem = mapNode.getInputMapElem();
        return (MapElemNode)inMapElem.findChildByPath(path);
    } 
      
}
