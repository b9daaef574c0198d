/*
 * Implements the workspace side of the runtime on the platform's resources API; the subclass
 * supplies, among other things, the plugin id and which node type a resource holds. Projects enter
 * the workspace by unpacking an archive into the workspace folder, by linking a folder (an archive
 * location is first unpacked into a state folder), or from a data bundle that resolves to one of
 * those locations. Replacing a project first forgets its loaded objects. Main objects are loaded
 * under the reentrant lock and cached by file path until close, forgetProject or forgetMainNode
 * drops them. Background work runs on a pool built on first use, and deferred saving counts nested
 * begin and end calls, saving the collected objects only when the count returns to zero.
 */
package com.valtano.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.xml.sax.InputSource;

import com.valtano.license.License;
import com.valtano.license.LicenseManager;
import com.valtano.license.LicensedCode;
import com.valtano.utillog.Log;

/**
 * The workspace side of an application runtime: projects (current project, project archives,
 * projects linked from folders and data bundles), the main objects loaded from their files and
 * kept, node types, the lock, the background threads and deferred saving. The application's
 * runtime adds what is its own (the node types, which resources hold which objects, the
 * licence).
 */
public abstract class AppRuntimeImpl implements AppRuntime
{
    /**
     * Class logger, used for load warnings and as the last stop of showError.
     */
    private static final Log _log = LoggerSupport.makeLogger();

    /** Bundles whose names start so may hold projects. */
    public static final String[] DATA_BUNDLE_PREFIXES = { "com.valtano.data.transform.",
        "com.valtano.data.product.", "com.valtano.data.standard." };

    /** Manifest header of a data bundle naming the project it holds. */
    public static final String PROJECT_NAME_HEADER = "Valtano-Project";

    /** addProjectWithLocation option: the project's content is not to be changed. */
    public static final int PROJECT_READ_ONLY = 1;
    /** addProjectWithLocation option: a project of the name is replaced. */
    public static final int PROJECT_REPLACE   = 2;

    /**
     * Set by init; until then findProject returns null.
     */
    protected IWorkspaceRoot     _root;
    /**
     * Used by findMainNode when no project is given.
     */
    protected IProject           _currentProject;
    protected IProject           _builtinProject;
    /**
     * Null means no user interface: showError, showQuestion, the wait cursor methods and
     * isRuntimeOnly then fall back to their behaviour without an editor.
     */
    protected AppEditor          _editor;
    protected AppEditorApi       _editorApi;
    protected DirtyListener      _dirtyListener;
    /**
     * Second in line in showError, after the editor and before the class logger.
     */
    protected ErrorHandler       _errorHandler;
    protected NodeTypeManager    _nodeTypeManager;
    protected LicensedCode       _productCapabilities;
    protected ProjectProperties  _projectProperties;
    protected URL                _reposOpen;
    protected Date               _startTimestamp;
    /**
     * Set by close and checked by checkClosed; only init clears it again.
     */
    protected boolean            _closed;
    protected boolean            _disableLockCheck;
    /** Greater than 0 while lock checks are made (see runSansEditor). */
    protected int                _checkLocks;

    /**
     * The three logs are created by init only when still null, so a subclass may assign its own
     * before calling init.
     */
    protected Log                _infrequentLog;
    protected Log                _frequentLog;
    protected Log                _projectMissLog;

    /** The main objects loaded, by the full path of their file. */
    protected Map<IPath, BaseMainNode> _mainNodes = new HashMap<IPath, BaseMainNode>();

    /**
     * Reentrant, so a thread that holds it may call findMainNode again while loading, for example
     * when an object refers to another.
     */
    protected final ReentrantLock _lock = new ReentrantLock();

    /**
     * Core and maximum size of the pool; changed through setThreadCountMax.
     */
    protected int                _threadCountMax = 10;
    /**
     * Null until the first executeRunnable and again after close.
     */
    protected ThreadPoolExecutor _executor;
    /**
     * Also the monitor under which the pool is created and resized.
     */
    protected List<AppRuntimeRunnable> _runnables = new ArrayList<AppRuntimeRunnable>();

    /**
     * Nesting depth of startDeferredSaveMode calls not yet matched by an end.
     */
    protected int                _deferredSaveCount;
    /**
     * This set is the monitor for the count and both deferred sets.
     */
    protected Set<BaseMainNode>  _deferredSaveNodes = new HashSet<BaseMainNode>();
    /**
     * Subset of the deferred objects that discardAllButMarkedDeferredSaveObjects keeps.
     */
    protected Set<BaseMainNode>  _markedDeferredSaveNodes = new HashSet<BaseMainNode>();

    // ================================================================== start, end

    /**
     * Sets the runtime up on the running platform's workspace; the subclass then registers its
     * node types.
     */
    protected void init(AppEditor editor, int options)
    {
        if (_infrequentLog == null)
        {
            _infrequentLog = LoggerSupport.makeLogger("com.valtano.base.infrequent");
        }
        if (_frequentLog == null)
        {
            _frequentLog = LoggerSupport.makeLogger("com.valtano.base.frequent");
        }
        if (_projectMissLog == null)
        {
            _projectMissLog = LoggerSupport.makeLogger("com.valtano.base.projectMiss");
        }
        // Needs the platform to be running.
        _root = ResourcesPlugin.getWorkspace().getRoot();
        _projectProperties = ProjectProperties.getInstance();
        _nodeTypeManager = new NodeTypeManager();
        _startTimestamp = new Date();
        // Clears the closed flag set by an earlier close.
        _closed = false;
    }

    /**
     * Repeated calls do nothing because of the flag.
     */
    public void close()
    {
        if (_closed)
        {
            return;
        }
        // Set first so that executeRunnable and the loading methods reject new work while the
        // running work is stopped.
        _closed = true;
        List<AppRuntimeRunnable> running;
        synchronized (_runnables)
        {
            // Copied under the monitor because runnables remove themselves from the list on pool
            // threads when they finish; shutdown is called on the copy, outside the monitor.
            running = new ArrayList<AppRuntimeRunnable>(_runnables);
        }
        for (AppRuntimeRunnable r : running)
        {
            r.shutdown(0);
        }
        if (_executor != null)
        {
            // The pool accepts no more tasks; tasks already queued are still run.
            _executor.shutdown();
            _executor = null;
        }
        synchronized (_mainNodes)
        {
            // Cached objects are dropped; any later load stops at checkClosed.
            _mainNodes.clear();
        }
    }

    public boolean isClosed()
    {
        return _closed;
    }

    protected void checkClosed()
    {
        if (_closed)
        {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }
    }

    /** Saves the state of the workspace (project list, markers) to disk. */
    protected void saveWorkspace() throws CoreException
    {
        // Full save of the workspace, without a progress monitor.
        ResourcesPlugin.getWorkspace().save(true, null);
    }

    // ================================================================== workspace, projects

    public IWorkspaceRoot getWorkspaceRoot()
    {
        return _root;
    }

    public IProject findProject(String name)
    {
        // An empty or null name, or a runtime before init, gives null.
        if (name == null || name.length() == 0 || _root == null)
        {
            return null;
        }
        IProject project = _root.getProject(name);
        // getProject always returns a handle, so existence is checked; a missing project is logged
        // at debug level only.
        if (!project.exists())
        {
            if (_projectMissLog != null && _projectMissLog.isDebugEnabled())
            {
                _projectMissLog.debug("Project not found: " + name);
            }
            return null;
        }
        return project;
    }

    public IProject getCurrentProject()
    {
        return _currentProject;
    }

    public String getCurrentProjectName()
    {
        return _currentProject == null ? null : _currentProject.getName();
    }

    public void setCurrentProject(IProject project)
    {
        _currentProject = project;
    }

    public IProject getBuiltinProject()
    {
        return _builtinProject;
    }

    /** The nature of the application's projects. */
    protected String getProjectNatureId()
    {
        // Example: plugin id "a.b" gives the nature "a.b.nature".
        return getPluginId() + ".nature";
    }

    public boolean isAllowedDataBundle(String name)
    {
        if (name == null)
        {
            return false;
        }
        for (String prefix : DATA_BUNDLE_PREFIXES)
        {
            // Prefix match, so any bundle name that continues one of the prefixes is allowed.
            if (name.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public String getProjectNameFromManifestProperties(Properties manifest)
    {
        // The project header wins over the bundle name; the result is trimmed, and null when
        // neither header is present.
        String name = manifest.getProperty(PROJECT_NAME_HEADER);
        if (name == null)
        {
            name = manifest.getProperty("Bundle-Name");
        }
        return name == null ? null : name.trim();
    }

    /**
     * The name of the project in an archive: of a data bundle from its manifest, otherwise the
     * top folder that holds a ".project" file.
     */
    public String projectNameFromArchive(File archive) throws IOException
    {
        try (ZipFile zip = new ZipFile(archive))
        {
            ZipEntry manifest = zip.getEntry("META-INF/MANIFEST.MF");
            if (manifest != null)
            {
                Properties props = new Properties();
                try (InputStream in = zip.getInputStream(manifest))
                {
                    // Properties reads "Key: value" manifest lines because ':' separates key and
                    // value.
                    props.load(in);
                }
                String name = getProjectNameFromManifestProperties(props);
                if (name != null)
                {
                    return name;
                }
            }
            // Without a usable manifest name, the first entry of exactly two segments whose second
            // is ".project" names the project: "Shop/.project" gives "Shop", while
            // "Shop/sub/.project" has three segments and is passed over.
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();)
            {
                // Backslash separators are treated as '/'.
                String entry = en.nextElement().getName().replace('\\', '/');
                String[] parts = entry.split("/");
                if (parts.length == 2 && parts[1].equals(".project"))
                {
                    return parts[0];
                }
            }
        }
        // Reached when neither the manifest nor a top-level ".project" gives a name.
        throw new IOException(NLS.bind(Messages.AppRuntimeImpl_NotAProjectArchive, archive));
    }

    /** The URI of the project folder inside an archive: jar:file:/a/b.jar!/Project/ */
    public String makeZipUriFromFile(File archive, String projectName) throws IOException
    {
        // Example: archive /a/b.jar and project Shop give "jar:file:/a/b.jar!/Shop/"; the
        // canonical file resolves relative parts and links first.
        return "jar:" + archive.getCanonicalFile().toURI() + "!/" + projectName + "/";
    }

    /**
     * Unpacks the project of the archive into the workspace folder and opens it; a project of
     * the same name is replaced.
     */
    public IProject addProjectArchive(File archive) throws CoreException, IOException
    {
        checkClosed();
        String name = projectNameFromArchive(archive);
        // The project is unpacked into its default place, the workspace folder plus its name.
        File target = _root.getLocation().append(name).toFile();
        IProject project = _root.getProject(name);
        if (project.exists())
        {
            // Cached objects of the old project are dropped before it is deleted together with its
            // content (deleteContent and force both true).
            forgetProject(project);
            project.delete(true, true, null);
        }
        boolean dataLayout;
        try (ZipFile zip = new ZipFile(archive))
        {
            // Without a "<name>/.project" entry the archive is a data layout: every entry except
            // META-INF is written, with "<name>/" removed where present. Otherwise only entries
            // under "<name>/" are written, without it; for example "Shop/Maps/a.xml" becomes
            // "Maps/a.xml".
            dataLayout = zip.getEntry(name + "/.project") == null;
            unzip(zip, dataLayout ? "" : name + "/", name + "/", target);
        }
        IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        File dotProject = new File(target, ".project");
        if (dotProject.exists())
        {
            // The unpacked .project is used but renamed, and its location is cleared so the
            // project lives at the default place it was unpacked to.
            desc = ResourcesPlugin.getWorkspace().loadProjectDescription(
                new Path(dotProject.getAbsolutePath()));
            desc.setName(name);
            desc.setLocation(null);
        }
        // The nature is added to the description before creation, so the project is created with
        // it.
        addNature(desc);
        project.create(desc, null);
        project.open(null);
        ensureNature(project);
        // Makes the workspace see every file written by unzip.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        _infrequentLog.info("Added project " + name + " from " + archive);
        return project;
    }

    /** Writes the entries below prefix (those under strip, without it) into the folder. */
    protected static void unzip(ZipFile zip, String prefix, String strip, File target)
        throws IOException
    {
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();)
        {
            ZipEntry entry = en.nextElement();
            String name = entry.getName().replace('\\', '/');
            // Both filters apply: outside the prefix, or under META-INF, means skipped.
            if (!name.startsWith(prefix) || name.startsWith("META-INF/"))
            {
                continue;
            }
            // When the strip text is absent the entry keeps its full name.
            String rel = name.startsWith(strip) ? name.substring(strip.length()) : name;
            // The entry for the stripped folder itself becomes empty and is skipped.
            if (rel.length() == 0)
            {
                continue;
            }
            File out = new File(target, rel);
            String base = target.getCanonicalPath();
            String outPath = out.getCanonicalPath();
            // Each entry is resolved canonically against the target; one that resolves outside it,
            // for example through "..", stops the unpack with an IOException, and entries written
            // before it stay.
            if (!outPath.equals(base) && !outPath.startsWith(base + File.separator))
            {
                throw new IOException("Entry outside the project: " + name);
            }
            if (entry.isDirectory())
            {
                // Folder entries only create folders.
                out.mkdirs();
                continue;
            }
            // Parent folders are created because an archive need not list folder entries before
            // their files.
            out.getParentFile().mkdirs();
            try (InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out))
            {
                in.transferTo(os);
            }
        }
    }

    /**
     * A project whose own .project file lacks the application's nature gets it, without the
     * nature laying out the project (its content is there already).
     */
    protected void ensureNature(IProject project) throws CoreException
    {
        // Checked on the created project because a .project read from the content may have
        // replaced the description's natures.
        if (!project.hasNature(getProjectNatureId()))
        {
            IProjectDescription desc = project.getDescription();
            addNature(desc);
            // AVOID_NATURE_CONFIG keeps the nature's configure step from laying out a project
            // whose content already exists.
            project.setDescription(desc, IResource.AVOID_NATURE_CONFIG, null);
        }
    }

    protected void addNature(IProjectDescription desc)
    {
        String nature = getProjectNatureId();
        String[] natures = desc.getNatureIds();
        // Adding an existing nature is a no-op.
        for (String n : natures)
        {
            if (n.equals(nature))
            {
                return;
            }
        }
        // The nature is appended: ["x"] becomes ["x", nature].
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[natures.length] = nature;
        desc.setNatureIds(newNatures);
    }

    /**
     * Links the folder at the location (a file: URL, or a jar: URI of a folder inside an
     * archive, which is unpacked into the runtime's state folder) into the workspace as the
     * project. A project of the name at another location is replaced.
     */
    public IProject addProjectWithLocation(String name, String locationUrl, IProgressMonitor pm,
        int options) throws IOException
    {
        checkClosed();
        try
        {
            // A jar: location is unpacked here, so from this point the location is a file URI.
            URI location = locationToFolderUri(name, locationUrl);
            // The location must resolve to an existing local folder; otherwise
            // FileNotFoundException is thrown before the workspace is touched.
            if (!new File(location).isDirectory())
            {
                throw new FileNotFoundException("Cannot add project " + name + " at " + locationUrl
                    + ": the folder does not exist");
            }
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IProject project = _root.getProject(name);
            if (project.exists())
            {
                URI current = project.getLocationURI();
                // The same project at the same folder is kept as it is, with its cached objects,
                // and only opened if it was closed.
                if (current != null && sameLocation(current, location))
                {
                    if (!project.isOpen())
                    {
                        project.open(pm);
                    }
                    return project;
                }
                // A different location replaces the project: its cached objects are dropped first.
                forgetProject(project);
                // Only the link is removed; the content stays where it is
                project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, pm);
            }
            IProjectDescription desc = workspace.newProjectDescription(name);
            File folder = new File(location);
            File dotProject = new File(folder, ".project");
            // A .project found in the folder supplies the description, renamed to the requested
            // name.
            if (dotProject.exists())
            {
                desc = workspace.loadProjectDescription(new Path(dotProject.getAbsolutePath()));
                desc.setName(name);
            }
            // The project points at the folder instead of living in the workspace folder.
            desc.setLocationURI(location);
            addNature(desc);
            project.create(desc, pm);
            project.open(pm);
            ensureNature(project);
            return project;
        }
        catch (CoreException ex)
        {
            // Platform errors are passed on as an IOException carrying the cause.
            throw new IOException("Cannot add project " + name + " at " + locationUrl + ": "
                + ex.getMessage(), ex);
        }
    }

    protected static boolean sameLocation(URI a, URI b)
    {
        try
        {
            // Canonical comparison, so "/a/./b" and "/a/b" are the same place.
            return new File(a).getCanonicalFile().equals(new File(b).getCanonicalFile());
        }
        catch (Exception ex)
        {
            // Falls back to plain URI equality when the URIs cannot be turned into files.
            return a.equals(b);
        }
    }

    /** The file: URI of the folder of the location, unpacking archive locations. */
    protected URI locationToFolderUri(String name, String locationUrl) throws IOException
    {
        if (locationUrl.startsWith("jar:"))
        {
            // Splits "jar:<archive>!/<inner>": "jar:file:/x/d.jar!/Shop" gives the archive
            // "file:/x/d.jar" and the inner folder "Shop/" (the trailing slash is added below).
            int sep = locationUrl.indexOf("!/");
            String archiveUrl = locationUrl.substring(4, sep);
            String inner = locationUrl.substring(sep + 2);
            if (!inner.endsWith("/"))
            {
                inner += "/";
            }
            File archive;
            try
            {
                archive = new File(new URI(archiveUrl));
            }
            catch (URISyntaxException ex)
            {
                throw new IOException("Bad archive location: " + locationUrl, ex);
            }
            // Each call unpacks the inner folder again into a state folder named after the
            // project, with the inner prefix removed.
            File target = getStateFolder("dataProjects/" + name);
            try (ZipFile zip = new ZipFile(archive))
            {
                unzip(zip, inner, inner, target);
            }
            return target.toURI();
        }
        try
        {
            // Blanks are escaped so file URLs containing spaces parse: "file:/a b/P" becomes
            // "file:/a%20b/P".
            URI uri = new URI(locationUrl.replace(" ", "%20"));
            if (uri.getScheme() == null)
            {
                // Without a scheme the text is a plain path, made absolute against the working
                // directory.
                return new File(locationUrl).getAbsoluteFile().toURI();
            }
            return uri;
        }
        catch (URISyntaxException ex)
        {
            throw new IOException("Bad project location: " + locationUrl, ex);
        }
    }

    /** A folder of the runtime's own below the workspace's metadata. */
    protected File getStateFolder(String path)
    {
        // The folder is <workspace>/.metadata/.plugins/<plugin id>/<path>, created when missing.
        File folder = _root.getLocation().append(".metadata").append(".plugins")
            .append(getPluginId()).append(path).toFile();
        folder.mkdirs();
        return folder;
    }

    /**
     * Adds the project held in the data bundle: the folder of the project's name in the bundle
     * (its name from the bundle's manifest when not given).
     */
    public IProject addDataPlugin(String symName, String projectName, boolean forceReload)
        throws CoreException, IOException
    {
        checkClosed();
        Bundle bundle = Platform.getBundle(symName);
        // A bundle that is not installed gives an IOException.
        if (bundle == null)
        {
            throw new IOException(NLS.bind(Messages.AppRuntimeImpl_MissingDataBundle, symName));
        }
        if (projectName == null)
        {
            // The bundle's headers are copied into Properties so the same header lookup as for
            // archives picks the name.
            Properties mf = new Properties();
            Dictionary<String, String> headers = bundle.getHeaders();
            for (Enumeration<String> keys = headers.keys(); keys.hasMoreElements();)
            {
                String key = keys.nextElement();
                mf.setProperty(key, headers.get(key));
            }
            projectName = getProjectNameFromManifestProperties(mf);
        }
        File bundleFile = FileLocator.getBundleFile(bundle);
        String location;
        // An unpacked bundle gives a file URL of its project subfolder; a jar bundle gives a jar:
        // URI, which addProjectWithLocation unpacks.
        if (bundleFile.isDirectory())
        {
            location = new File(bundleFile, projectName).toURI().toString();
        }
        else
        {
            location = makeZipUriFromFile(bundleFile, projectName);
        }
        IProject project = _root.getProject(projectName);
        // Forcing a reload removes only the link and the cached objects; otherwise
        // addProjectWithLocation would return the existing project unchanged whenever its location
        // matched.
        if (forceReload && project.exists())
        {
            forgetProject(project);
            project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
        }
        project = addProjectWithLocation(projectName, location, null, PROJECT_READ_ONLY);
        // Makes the workspace see the bundle's files.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        _infrequentLog.info("Data bundle " + symName + ": project " + projectName);
        return project;
    }

    /** Forgets every main object loaded from the project. */
    protected void forgetProject(IProject project)
    {
        synchronized (_mainNodes)
        {
            for (Iterator<IPath> it = _mainNodes.keySet().iterator(); it.hasNext();)
            {
                // Prefix match is by segment: "/Shop" removes "/Shop/Maps/a.xml" but not
                // "/ShopDb/x.xml".
                if (project.getFullPath().isPrefixOf(it.next()))
                {
                    it.remove();
                }
            }
        }
        // The project's stored properties are forgotten too.
        _projectProperties.forgetProject(project);
    }

    /** A resource of the bundle (the runtime's own resources), null when there is none. */
    public static URL getResourceStatic(String bundleId, String name)
    {
        // The bundle is tried first, as a plain entry and then through its class path; when the
        // platform is not running, or both fail, the resource is looked for on this class loader
        // under "bundles/<id>/<name>".
        Bundle bundle = Platform.isRunning() ? Platform.getBundle(bundleId) : null;
        URL url = null;
        if (bundle != null)
        {
            url = bundle.getEntry(name);
            if (url == null)
            {
                url = bundle.getResource(name);
            }
        }
        if (url == null)
        {
            url = AppRuntimeImpl.class.getClassLoader().getResource(
                "bundles/" + bundleId + "/" + name);
        }
        return url;
    }

    // ================================================================== main objects

    public BaseMainNode findMainNode(IFile file)
    {
        return findMainNode(file, null, 0);
    }

    public BaseMainNode findMainNode(IFile file, MultiStatus status, int options)
    {
        // A null file gives null even after close.
        if (file == null)
        {
            return null;
        }
        checkClosed();
        // Holding the lock across lookup and load keeps two threads from loading the same file
        // twice.
        lock();
        try
        {
            BaseMainNode node;
            synchronized (_mainNodes)
            {
                node = _mainNodes.get(file.getFullPath());
            }
            // A cached object is returned without checking its file again.
            if (node != null)
            {
                return node;
            }
            if (!file.exists())
            {
                // A name without the type extension is retried once with it added, when that file
                // exists.
                if (!BaseTypeNode.hasExtension(file.getName()))
                {
                    IFile withExt = file.getParent().getFile(
                        new Path(BaseTypeNode.addExtension(file.getName())));
                    if (withExt.exists())
                    {
                        return findMainNode(withExt, status, options);
                    }
                }
                return null;
            }
            BaseTypeNode type = getResourceType(file);
            // A file that holds no main object gives null.
            if (type == null)
            {
                return null;
            }
            return loadMainNode(file, type, status);
        }
        finally
        {
            // Released on every path, including the early returns.
            unlock();
        }
    }

    /**
     * Reads the main object of the file. A file in the stored form gives the object stored;
     * any other file (an object kept as its raw text) gives a new object of the type, which
     * reads its file itself.
     */
    protected BaseMainNode loadMainNode(IFile file, BaseTypeNode type, MultiStatus status)
    {
        ImportExportXml xml = new ImportExportXml(this, file.getProject());
        boolean stored = false;
        try (InputStream in = file.getContents(true))
        {
            InputSource source = new InputSource(in);
            // The system id lets the parser resolve relative references against the file's
            // location.
            source.setSystemId(file.getLocationURI() == null ? null
                : file.getLocationURI().toString());
            xml.setInput(source);
            // Decides between reading the stored form and creating a fresh object of the type.
            stored = xml.isStoredObject();
        }
        catch (IOException ex)
        {
            // Not XML: an object kept as its raw text
            stored = false;
        }
        catch (CoreException ex)
        {
            // Content that cannot be opened is reported, and nothing is cached.
            reportLoadError(file, status, ex);
            return null;
        }

        BaseMainNode node = null;
        try
        {
            // A stored file creates the object it declares; anything else creates an empty object
            // of the resource's type.
            Object obj = stored ? xml.createStoredObject() : type.createNode();
            if (!(obj instanceof BaseMainNode))
            {
                throw new IOException("Not a main object: " + obj);
            }
            node = (BaseMainNode)obj;
            // Ties the object to its file before anything is read into it.
            node.setReposDelegate(new ReposDelegate(file));
            synchronized (_mainNodes)
            {
                // Known before its content is read, so references back to it find it
                _mainNodes.put(file.getFullPath(), node);
            }
            if (stored)
            {
                // The content is read only after the object is registered.
                xml.importStoredObject(node);
            }
            MultiStatus problems = xml.getState().getStatus();
            // Reading problems do not fail the load: they go into the caller's status when given,
            // else into a warning, and the object is still returned.
            if (!problems.isOK())
            {
                if (status != null)
                {
                    status.merge(problems);
                }
                else
                {
                    _log.warn(NLS.bind(Messages.AppRuntimeImpl_ErrorReading, file.getFullPath())
                        + ": " + problems);
                }
            }
            return node;
        }
        catch (Exception ex)
        {
            // A failed load removes the half-built entry, so the next request tries the file
            // again.
            synchronized (_mainNodes)
            {
                _mainNodes.remove(file.getFullPath());
            }
            reportLoadError(file, status, ex);
            return null;
        }
    }

    protected void reportLoadError(IFile file, MultiStatus status, Throwable ex)
    {
        String msg = NLS.bind(Messages.AppRuntimeImpl_ErrorReading, file.getFullPath());
        // With a status the error is added to it; without one it goes through showError.
        if (status != null)
        {
            status.add(new Status(IStatus.ERROR, getPluginId(), 0, msg + ": " + ex, ex));
        }
        else
        {
            showError(msg, ex);
        }
    }

    public BaseMainNode findMainNode(IProject project, IPath path)
    {
        if (project == null)
        {
            // A null project means the current project; with neither, the result is null.
            project = _currentProject;
        }
        if (project == null || path == null)
        {
            return null;
        }
        IFile file = ResourceHelper.getProjectFile(project, path, this);
        // When the resolved file is missing, the plain project-relative file is used instead if it
        // exists and is a different file.
        if (!file.exists() && !project.getFile(path).equals(file) && project.getFile(path).exists())
        {
            file = project.getFile(path);
        }
        return findMainNode(file);
    }

    public BaseMainNode findMainNode(IProject project, BaseTypeNode type, String path)
    {
        // The type's repository type becomes the first segment: a type "Maps" with "a" looks at
        // "Maps/a".
        return findMainNode(project, new Path(type.getRepositoryType()).append(path));
    }

    public BaseMainNode findMainNode(IProject project, String path)
    {
        return path == null ? null : findMainNode(project, new Path(path));
    }

    public BaseMainNode findMainNode(String path)
    {
        if (path == null)
        {
            return null;
        }
        // A leading slash means a workspace path; anything else is relative to the current
        // project.
        if (path.startsWith("/"))
        {
            return findMainNodeFullPath(path);
        }
        return findMainNode((IProject)null, new Path(path));
    }

    public BaseMainNode findMainNodeFullPath(String path)
    {
        return path == null ? null : findMainNodeFullPath(new Path(path));
    }

    public BaseMainNode findMainNodeFullPath(IPath p)
    {
        // The path needs a project and at least one more segment: "/Shop" gives null, and
        // "/Shop/Maps/a" looks up "Maps/a" in Shop.
        if (p.segmentCount() < 2)
        {
            return null;
        }
        IProject project = findProject(p.segment(0));
        if (project == null)
        {
            return null;
        }
        return findMainNode(project, p.removeFirstSegments(1));
    }

    public void forgetMainNode(BaseMainNode node)
    {
        synchronized (_mainNodes)
        {
            // Removed by identity, under every path that maps to it.
            for (Iterator<BaseMainNode> it = _mainNodes.values().iterator(); it.hasNext();)
            {
                if (it.next() == node)
                {
                    it.remove();
                }
            }
        }
        // Dropped from the deferred sets too, so ending deferred saving does not write it.
        synchronized (_deferredSaveNodes)
        {
            _deferredSaveNodes.remove(node);
            _markedDeferredSaveNodes.remove(node);
        }
    }

    /** Makes the object the one of the file and writes it there. */
    public void setupMainNode(IFile file, BaseMainNode node, int order)
    {
        try
        {
            // The type's folders are created first; if that fails, the error is shown and the
            // object is neither registered nor written.
            ResourceHelper.createRequiredFolders(file, node.getBaseTypeNode());
        }
        catch (CoreException ex)
        {
            showError("Cannot create the folders of " + file.getFullPath(), ex);
            return;
        }
        node.setReposDelegate(new ReposDelegate(file));
        synchronized (_mainNodes)
        {
            // Registered before the save, so lookups during the save find it.
            _mainNodes.put(file.getFullPath(), node);
        }
        node.doSave(1);
        // Runs after doSave, so it sees the file as just written.
        node.getReposDelegate().recordStamp();
    }

    /** The main objects loaded so far. */
    public List<BaseMainNode> getLoadedMainNodes()
    {
        synchronized (_mainNodes)
        {
            // A copy, so callers may iterate while objects are loaded or forgotten.
            return new ArrayList<BaseMainNode>(_mainNodes.values());
        }
    }

    public NodeTypeManager getNodeTypeManager()
    {
        return _nodeTypeManager;
    }

    public BaseTypeNode getType(int typeNumber)
    {
        // Before init there is no manager and the result is null.
        return _nodeTypeManager == null ? null : _nodeTypeManager.getType(typeNumber);
    }

    public BaseTypeNode getOldType(String oldName)
    {
        return _nodeTypeManager == null ? null : _nodeTypeManager.getOldType(oldName);
    }

    // ================================================================== product

    public LicensedCode getCapabilities()
    {
        return _productCapabilities;
    }

    public boolean hasCapability(int category, int capability)
    {
        // Capabilities of any other class, or none, give false.
        if (_productCapabilities instanceof Cap)
        {
            return ((Cap)_productCapabilities).hasCapability(category, capability);
        }
        return false;
    }

    public void checkLicense() throws IllegalStateException
    {
        // Missing capabilities also fail; the message names the capabilities, or the plugin id
        // when there are none.
        if (_productCapabilities == null || !_productCapabilities.checkLicense(this))
        {
            throw new IllegalStateException(NLS.bind(Messages.AppRuntimeImpl_NoValidLicense,
                _productCapabilities == null ? getPluginId() : _productCapabilities.getName()));
        }
    }

    /** Without an editor the licence message is written to the log and the error stream. */
    public boolean showLicense(LicenseManager lm, License lic, String message,
        boolean showRegister, boolean failed)
    {
        // Without a message, a licence that expires produces an evaluation message with its
        // expiration date.
        if (message == null && lic != null && lic.getExpirationDate() != null)
        {
            message = NLS.bind(Messages.AppRuntimeImpl_EvaluationLicense,
                lic.getExpirationDate());
        }
        if (message != null)
        {
            _infrequentLog.info(message);
            System.err.println(message);
        }
        // Always false here.
        return false;
    }

    public String getVersion()
    {
        // Null when the platform is not running or the bundle is not installed.
        Bundle bundle = Platform.isRunning() ? Platform.getBundle(getPluginId()) : null;
        if (bundle == null)
        {
            return null;
        }
        return bundle.getHeaders().get("Bundle-Version");
    }

    public Class loadClass(String className) throws ClassNotFoundException
    {
        // The thread's context loader is tried first, then the loader of the concrete runtime
        // class.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null)
        {
            try
            {
                return Class.forName(className, true, cl);
            }
            catch (ClassNotFoundException ex)
            {
                // Tried below with the runtime's own loader
            }
        }
        return Class.forName(className, true, getClass().getClassLoader());
    }

    // ================================================================== editor

    public AppEditor getEditor()
    {
        return _editor;
    }

    public void setEditor(AppEditor editor)
    {
        _editor = editor;
    }

    public AppEditorApi getEditorApi()
    {
        return _editorApi;
    }

    public void setEditorApi(AppEditorApi editorApi)
    {
        _editorApi = editorApi;
    }

    public DirtyListener getDirtyListener()
    {
        return _dirtyListener;
    }

    public void setDirtyListener(DirtyListener dirtyListener)
    {
        _dirtyListener = dirtyListener;
    }

    public IProgressMonitor getModalProgressMonitor()
    {
        // A new monitor that discards progress, on each call.
        return new NullProgressMonitor();
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        _errorHandler = handler;
    }

    public void showError(String message)
    {
        showError(message, null);
    }

    public void showError(Throwable ex)
    {
        // The exception's message becomes the shown message.
        showError(ex.getMessage(), ex);
    }

    /** Shown by the editor, else given to the error handler, else logged. */
    public void showError(String message, Throwable ex)
    {
        if (_editor != null)
        {
            _editor.showError(message, ex);
        }
        else if (_errorHandler != null)
        {
            _errorHandler.showError(message, ex);
        }
        else
        {
            _log.error(message, ex);
        }
    }

    public boolean hasGui()
    {
        return _editor != null;
    }

    public void assertHasGui(String message)
    {
        if (_editor == null)
        {
            // Without an editor the message is only logged; nothing is thrown.
            _log.error(message);
        }
    }

    public boolean isSuppressGuiUpdate()
    {
        return _editor != null && _editor.isSuppressGuiUpdate();
    }

    public void showWaitCursorWhile(Runnable runnable, int options)
    {
        if (_editor != null)
        {
            _editor.showWaitCursorWhile(runnable, options);
        }
        else
        {
            // Without an editor the runnable runs at once on the calling thread.
            runnable.run();
        }
    }

    public void showWaitCursorWhileProgress(Runnable runnable, String taskName)
    {
        showWaitCursorWhileProgress(runnable, taskName, 0);
    }

    public void showWaitCursorWhileProgress(Runnable runnable, String taskName, int options)
    {
        if (_editor != null)
        {
            _editor.showWaitCursorWhileProgress(runnable, taskName, options);
        }
        else
        {
            // Without an editor the task name goes only to the frequent log at debug level.
            if (_frequentLog != null && _frequentLog.isDebugEnabled())
            {
                _frequentLog.debug(taskName);
            }
            runnable.run();
        }
    }

    /** A stored file that is not as it should be is reported; it is left as it is. */
    public void handleMessedUpFile(IFile file, String problem)
    {
        String msg = NLS.bind(Messages.AppRuntimeImpl_ErrorReading, file.getFullPath()) + ": "
            + problem;
        // Always logged; shown in the editor as well when there is one.
        _log.warn(msg);
        if (_editor != null)
        {
            _editor.showError(msg, null);
        }
    }

    public boolean showQuestion(String title, String question)
    {
        if (_editor != null)
        {
            return _editor.showQuestion(title, question);
        }
        // Without an editor every question is answered yes.
        return true;
    }

    // ================================================================== settings

    public ProjectProperties getProjectProperties()
    {
        return _projectProperties;
    }

    public List<String> getClasspathList()
    {
        return null;
    }

    public boolean isRuntimeOnly()
    {
        // Any runtime without an editor counts as running only.
        return _editor == null;
    }

    public boolean isCaching()
    {
        return false;
    }

    public Log getInfrequentLog()
    {
        return _infrequentLog;
    }

    public Log getFrequentLog()
    {
        return _frequentLog;
    }

    // ================================================================== threads, locks

    public void executeRunnable(final AppRuntimeRunnable runnable)
    {
        // New work is rejected after close.
        checkClosed();
        synchronized (_runnables)
        {
            // Listed before it is queued, so close and shutdownSource reach it even while it
            // waits.
            _runnables.add(runnable);
            if (_executor == null)
            {
                // A fixed-size pool with an unbounded queue: work beyond the thread count waits in
                // line instead of being rejected.
                _executor = new ThreadPoolExecutor(_threadCountMax, _threadCountMax, 60,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
                    {
                        int _count;

                        public Thread newThread(Runnable r)
                        {
                            Thread t = new Thread(r, getPluginId() + " worker " + (++_count));
                            // Daemon threads do not keep the process alive.
                            t.setDaemon(true);
                            return t;
                        }
                    });
                // Idle threads, core threads included, end after 60 seconds, so an unused pool
                // shrinks to none.
                _executor.allowCoreThreadTimeOut(true);
            }
        }
        _executor.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    runnable.run();
                }
                finally
                {
                    // The finally block removes the runnable even when it throws.
                    synchronized (_runnables)
                    {
                        _runnables.remove(runnable);
                    }
                }
            }
        });
    }

    public void shutdownSource(Object source, int options)
    {
        List<AppRuntimeRunnable> running;
        synchronized (_runnables)
        {
            running = new ArrayList<AppRuntimeRunnable>(_runnables);
        }
        for (AppRuntimeRunnable r : running)
        {
            // The source is matched by identity.
            if (r.getSource() == source)
            {
                r.shutdown(options);
            }
        }
    }

    public void setThreadCountMax(int max)
    {
        if (max < 1)
        {
            // A count below 1 is rejected before anything changes.
            throw new IllegalArgumentException("Thread count must be at least 1: " + max);
        }
        synchronized (_runnables)
        {
            _threadCountMax = max;
            if (_executor != null)
            {
                // The pool refuses a core size above its maximum, so growing raises the maximum
                // first (10 to 20: maximum 20, then core 20) and shrinking lowers the core first.
                if (max > _executor.getMaximumPoolSize())
                {
                    _executor.setMaximumPoolSize(max);
                    _executor.setCorePoolSize(max);
                }
                else
                {
                    _executor.setCorePoolSize(max);
                    _executor.setMaximumPoolSize(max);
                }
            }
        }
    }

    public int getThreadCountMax()
    {
        return _threadCountMax;
    }

    public void lock()
    {
        _lock.lock();
    }

    public void unlock()
    {
        _lock.unlock();
    }

    public boolean isLocked()
    {
        // True only for the thread holding the lock, not for other threads.
        return _lock.isHeldByCurrentThread();
    }

    public boolean isDisableLockCheck()
    {
        return _disableLockCheck;
    }

    public void setDisableLockCheck(boolean disable)
    {
        _disableLockCheck = disable;
    }

    // ================================================================== deferred save

    public void startDeferredSaveMode(int options)
    {
        synchronized (_deferredSaveNodes)
        {
            // Starts nest: each start must be matched by one end.
            _deferredSaveCount++;
        }
    }

    public boolean isDeferredSaveMode()
    {
        synchronized (_deferredSaveNodes)
        {
            return _deferredSaveCount > 0;
        }
    }

    /** A main object modified in deferred save mode; it is saved when the mode ends. */
    public void addDeferredSaveNode(BaseMainNode node)
    {
        synchronized (_deferredSaveNodes)
        {
            // A set, so an object modified repeatedly is saved once.
            _deferredSaveNodes.add(node);
        }
    }

    public boolean isDeferredSaveNode(BaseMainNode node)
    {
        synchronized (_deferredSaveNodes)
        {
            return _deferredSaveNodes.contains(node);
        }
    }

    public void removeDeferredSaveNode(BaseMainNode node)
    {
        synchronized (_deferredSaveNodes)
        {
            _deferredSaveNodes.remove(node);
            _markedDeferredSaveNodes.remove(node);
        }
    }

    public void markDeferredSaveObjects()
    {
        synchronized (_deferredSaveNodes)
        {
            // Marks the objects deferred so far; objects added later stay unmarked.
            _markedDeferredSaveNodes.addAll(_deferredSaveNodes);
        }
    }

    /** The objects modified since they were marked are forgotten: their files are unchanged. */
    public void discardAllButMarkedDeferredSaveObjects()
    {
        List<BaseMainNode> discard = new ArrayList<BaseMainNode>();
        synchronized (_deferredSaveNodes)
        {
            for (BaseMainNode node : _deferredSaveNodes)
            {
                // Example: A deferred and marked, B deferred afterwards: B is discarded and A
                // kept.
                if (!_markedDeferredSaveNodes.contains(node))
                {
                    discard.add(node);
                }
            }
            _deferredSaveNodes.removeAll(discard);
        }
        for (BaseMainNode node : discard)
        {
            // Forgotten objects are read again from their unchanged files when next asked for.
            forgetMainNode(node);
        }
    }

    public TreeAction createTreeAction(String label, int actionType)
    {
        // The subclass supplies the three-argument form.
        return createTreeAction(label, actionType, null);
    }

    public void endDeferredSaveMode(IProgressMonitor pm)
    {
        endDeferredSaveMode(pm, 0);
    }

    /** When the outermost deferred save mode ends, the objects kept are saved. */
    public void endDeferredSaveMode(IProgressMonitor pm, int workedPerNode)
    {
        List<BaseMainNode> save;
        synchronized (_deferredSaveNodes)
        {
            // An end without a matching start is ignored.
            if (_deferredSaveCount == 0)
            {
                return;
            }
            // Only the outermost end saves: after two starts, the first end takes the count from 2
            // to 1 and returns, the second from 1 to 0 and saves.
            if (--_deferredSaveCount > 0)
            {
                return;
            }
            // The objects are taken and both sets cleared under the monitor; saving then runs
            // outside it.
            save = new ArrayList<BaseMainNode>(_deferredSaveNodes);
            _deferredSaveNodes.clear();
            _markedDeferredSaveNodes.clear();
        }
        for (BaseMainNode node : save)
        {
            if (pm != null)
            {
                pm.subTask(String.valueOf(node));
            }
            node.doSave(0);
            if (pm != null && workedPerNode > 0)
            {
                // Progress counts only when workedPerNode is positive.
                pm.worked(workedPerNode);
            }
        }
    }

    public String toString()
    {
        // Example: "Runtime (closed) at file:/ws/", with the workspace part left out before init.
        return getClass().getSimpleName() + (_closed ? " (closed)" : "")
            + (_root != null ? " at " + _root.getLocationURI() : "");
    }
}
