package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.base.AppEditorHelper;
import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseResourceProperties;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.DependencyManager;
import com.valtano.base.Environment;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ProjectProperties;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.license.License;
import com.valtano.license.LicenseManager;
import com.valtano.license.LicenseTarget;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.NodeTypes;
import com.valtano.transform.ResourceProperties;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCap;
import com.valtano.transform.TransformCapSet;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.codegen.CodeGenFactoryImpl;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.exporting.ExporterAvro;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.BuiltinFunctions;
import com.valtano.transform.importing.ImporterTypeFactory;
import com.valtano.transform.importing.ImporterTypesCreator;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.java.JavaRepNode;
import com.valtano.transform.report.ReportNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructRecordSizeCalculator;
import com.valtano.util.FileUtils;
import com.valtano.util.StringUtils;
import com.valtano.util.SystemUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.ObjectTypes;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.talend.transform.runtime.api.StructRuntime;

public class RuntimeEngineImpl extends AppRuntimeImpl
    implements RuntimeEngineInternal, IApplication
{

  private static final Log _log = LoggerSupport.makeLogger();

  public static final String HTTP_STATUS_HEADER = "Osdt-Status";

  protected static final String BUILTIN_PROJECT_NAME = "Builtin";
  protected static final String BUILTIN_PLUGIN_NAME = "com.valtano.data.transform.builtin";

  protected CodeGenFactory _codeGenFactory;

  protected Map _relativeFuncMap;

  protected static int _runtimeCount;
  protected static int _runtimeGcCount;

  protected ImporterTypeFactory _importerTypeFactory;

  protected int _options;

  protected int _editon;

  protected AppEditor _editorForProgress;

  protected boolean _singleSharedRuntime;

  protected Bundle _bundle;
  protected ServiceRegistration _runtimeService;

  // Execution status map
  protected MapRuntime _executionStatusMap;

  protected Map _prefixNameMap = new HashMap();

  protected List<String> _classPathList;

  protected Dom4jHelper _dom4jHelper;

  protected class CacheEntry
  {
    Object _value;
    long _timeStamp;

    boolean isValid()
    {
      // An entry stays valid while its age is under _cachingTimeout ms; with the default 600000
      // ms, an entry added at t=1000 is valid until just before t=601000.
      if (_timeStamp + _cachingTimeout > System.currentTimeMillis())
        return true;

      return false;
    }
  }

  /** True if caching enabled */
  protected boolean _caching;

  /** Caching timeout in ms */
  protected int _cachingTimeout;

  /** Default cache flush interval is 10 minutes */
  protected static final int CACHE_FLUSH_INTERVAL = 10 * 60 * 1000;
  protected long _cacheFlushInterval = CACHE_FLUSH_INTERVAL;

  // Weak cache; a soft reference cache might be a better choice
  protected Map<Object, CacheEntry> _cache;

  protected Timer _cacheFlushTimer;

  protected StringBuffer _projectDevLinkMessages;

  public static int getRuntimeCount()
  {
    return _runtimeCount;
  }

  public RuntimeEngineImpl()
  {
    _runtimeGcCount++;
    _runtimeCount++;

    _projectDevLinkMessages = new StringBuffer();

    _dom4jHelper = new Dom4jHelper();

    // Initialize the transform counters
    TransformCounters.getCurrentTransformCounters();
  }

  public RuntimeEngineImpl(AppEditor editor, int options)
  {
    this(editor, options, 0);
  }

  public RuntimeEngineImpl(AppEditor editor, int options, int editon)
  {
    this();
    _editon = editon;

    init(editor, options);
  }

  public void setLogging(String content, String dest)
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    LoggerSupport.setupLogging("logprops/dest/" + dest, "logprops/content/"
        + content, "logprops/format/debug", this);
  }

  public Log getLogger()
  {
    return _log;
  }

  @Override
  public Dom4jHelper getDom4jHelper()
  {
    return _dom4jHelper;
  }

  public void initBlueprint()
  {
    // If we are running at runtime level, set the edition to include it
    // since we aren't using a local install anyway
    _editon = 10;
    init(null, 0);
    RuntimeFactory.setRuntime(this);
  }

  public void initRuntimeApi(int options)
  {
    // If we are running at runtime level, set the edition to include it
    // since we aren't using a local install anyway
    _editon = 10;

    _singleSharedRuntime = true;

    init(null, options);
  }

  
  @Override
  public void setSingleSharedRuntime(boolean singleShared)
  {
    _singleSharedRuntime = singleShared;
  }

  /**
   * Generally called as a part of AppEditor initialization, but also available
   * for use without an editor (within a different application).
   */
  @Override
  protected void init(AppEditor editor, int options)
  {
    if (!SystemUtils.isJavaVersionAtLeast(1.5f)) {
      throw new RuntimeException(Messages.RuntimeEngineImpl_RequiresJRE15);
    }

    _projectMissLog = LoggerSupport.makeLogger("com.valtano.transformprojectMiss");
    _infrequentLog = LoggerSupport
        .makeLogger("com.valtano.transform.infrequent");
    _frequentLog = LoggerSupport.makeLogger("com.valtano.transform.frequent");
    
    super.init(editor, options);

    // Get the location where the code was started
    Location instanceLoc = Platform.getInstanceLocation();
    // The instance location must already be set by the platform; getReposOpen returns this URL.
    _reposOpen = instanceLoc.getURL();

    _options = options;
    
    // Start the caching
    initCaching();
    
    _relativeFuncMap = new HashMap();

    _productCapabilities = TransformCapSet.getInstance();

    // An edition of 0 means none was given by the caller, so it is worked out from the installed
    // capabilities; initBlueprint and initRuntimeApi pass 10.
    if (_editon == 0) {
      // Determine the edition
      _productCapabilities.figureOutEdition(this);
    }
    else {
      // As specified by the caller
      _productCapabilities.setEdition(_editon);
    }

    // Attach the editor and initialize its preferences
    if (editor != null) {
      setEditor(editor);
      editor.setRuntime(this);
      ((RuntimeEditor)editor).initializePrefs();
      setDirtyListener(editor);

      DependencyManager depMgr = editor.getDependencyManager();
      if (depMgr != null) {
        _projectProperties = depMgr.getProjectProperties();
      }
    }

    _infrequentLog.info(Messages.RuntimeEngineImpl_startingRuntime +
        toString());

    // Bit 8 marks dev mode; it is forced on by the ODT_DEV_WORKSPACE property or when a test
    // runner is on the call stack, and it skips the license check below.
    if (System.getProperty("ODT_DEV_WORKSPACE") != null || isInTest()) {
      options |= 8;
    }
    
    // The license is not checked in dev mode
    if ((options & 8) == 0) {
      // Throws IllegalStateException when no valid license is found, so init stops here before the
      // plugins are loaded.
      checkLicense();
      // A license type of 2 is only logged with its expiry date; it does not stop startup.
      if (_productCapabilities.getLicense() != null
          && _productCapabilities.getLicense().getLicenseType() == 2) {
        // Print warning if evaluation
        _infrequentLog.info(Messages.RuntimeEngineImpl_evalLicense +
            _productCapabilities.getLicense().getExpirationDate());
      }
    }

    if (_log.isDebugEnabled()) {
      _log.debug("init: - editor: " + editor);
      _log.debug("p2 data area: " + System.getProperty("eclipse.p2.data.area"));
      _log.debug("p2 profile: " + System.getProperty("eclipse.p2.profile"));
      _log.debug("instance area: " + System.getProperty("osgi.instance.area"));
      _log.debug("configuration area: "
          + System.getProperty("osgi.configuration.area"));
      _log.debug("install area: " + System.getProperty("osgi.install.area"));
    }

    // Get the bundle to use for loading classes
    _bundle = Platform.getBundle("com.valtano.transform.runtime");

    _codeGenFactory = new CodeGenFactoryImpl();

    // Node types must exist before plugins are loaded and before afterNodeTypesInit runs below, so
    // this line must stay ahead of them.
    new NodeTypes(this);

    // Load the product plugins so we can get to things like external libs.
    // If they are already loaded, loading them again has no effect.
    loadProductPlugins();
    loadDataPlugins();

    // Hide any resources that should be hidden
    processHiddenResources();

    // Does anything fancy that needs to be done after
    // the standard node types are created
    if (editor != null) {
      // The editor adds its own node types after the standard ones, and before afterNodeTypesInit,
      // so the editor types are included in the final type setup.
      editor.createEditorNodeTypes();
    }

    // Now we can set all the node type information
    _nodeTypeManager.afterNodeTypesInit();

    // Bit 1 asks for the importer expression node types.
    if ((options & 1) != 0) {
      // Load node types for importing expressions
      ImporterTypesCreator ith = new ImporterTypesCreator(this);
      ith.createImporterTypes();
    }

    try {
      // The lock is held while Builtin functions are read, and unlock runs in finally even when
      // reading fails.
      lock();
      // Find the predefined funcs
      if (_builtinProject != null) {
        loadBuiltinFuncs(ResourceHelper.getProjectFolder(_builtinProject,
            "Functions", this).members());
      }
    }
    catch (CoreException e) {
      // With an editor the error is shown and the runtime closed; without one a closed Builtin
      // project is treated as impossible.
      if (_editor != null) {
        _editor.showError(Messages.RuntimeEngineImpl_BuiltinClosed, e);
        close();
      }
      else {
        Util.impossible(e);
      }
    }
    finally {
      unlock();
    }

    // Only a shared runtime is published as an OSGi service, so unregister only has work to do in
    // that mode.
    if (_singleSharedRuntime) {
      _runtimeService = _bundle.getBundleContext().registerService(
          RuntimeEngine.class.getName(), this, new Hashtable());
    }

  }

  private static final String[] TEST_CLASSES = {
      "TestCase",
      "ClassRunner",
      "org.mule.tooling",
      "org.codehaus.mojo",
      "ExecJavaMojo"
  };

  protected static final boolean DEV_WORKSPACE = true;
  protected static final boolean DEV_INSTALL = false;

  /**
   * See whether we are running a JUnit test.
   */
  private boolean isInTest()
  {
    // Specifically set not to get "in test" license
    if (System.getProperty("com.valtano.transform.ignoreTestLicenseExemption") != null) {
      return false;
    }
    
    // The stack trace of a fresh Throwable lists every caller class; each one is loaded and
    // checked, together with its enclosing classes, against the TEST_CLASSES name fragments.
    Throwable t = new Throwable();
    StackTraceElement[] elements = t.getStackTrace();

    // Run through all the parts of the stack trace
    Class cls;
    for (int i = 0; i < elements.length; i++) {

      try {
        // Classes the context loader cannot see are skipped, so a test frame outside that class
        // path is not found.
        cls = Thread.currentThread().getContextClassLoader().loadClass(
            elements[i].getClassName());

        // Now run through all the classes starting with the known class
        // and finding a test class
        while (cls != null) {
          String className = cls.getName();

          for (int j = 0; j < TEST_CLASSES.length; j++) {
            if (className.indexOf(TEST_CLASSES[j]) >= 0) {
              return true;
            }

          }

          // Check the next enclosing class
          cls = cls.getEnclosingClass();
        }

      }
      catch (ClassNotFoundException cnfe) {
        // Ignore, if we couldn't load the class, it is most likely not in the
        // standard class path
      }

    }

    return false;
  }

  @Override
  public void checkLicense()
    throws IllegalStateException
  {
    // Shortcut - if it is already valid it is valid
    if (_productCapabilities.checkLicense(this) == false) {
      LicenseManager lm = _productCapabilities.getLicenseManager();
      License lic = _productCapabilities.getLicense();
      if (lic != null) {
        int reason = lic.validate((LicenseTarget)_productCapabilities);
        String msg = lm.reasonToMessage(reason, lic);
        throw new IllegalStateException(Messages.RuntimeEngineImpl_LicenseCheckFailed + ": " + msg);
      }
      throw new IllegalStateException(Messages.RuntimeEngineImpl_LicenseRequiredAndNotFound);
    }
  }

  @Override
  public TreeAction createTreeAction(String label,
    int actionType,
    IBaseTree tree)
  {
    return new TransformTreeAction(label, actionType, tree, getEditor());
  }

  @Override
  public BaseExecutionStatus createExecutionStatus()
  {
    return new ExecutionStatusImpl(this);
  }

  public void setCaching(boolean cache)
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    // _cache is created in initCaching, so these cache methods need init to have run first, or
    // _cache is null.
    synchronized (_cache) {
      _caching = cache;
    }

  }

  @Override
  public boolean isCaching()
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    synchronized (_cache) {
      return _caching;
    }

  }

  public void setCachingTimeout(int seconds)
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    synchronized (_cache) {
      // Stored in milliseconds; 30 seconds becomes 30000, and the getter divides by 1000 again.
      _cachingTimeout = seconds * 1000;
    }

  }

  public int getCachingTimeout()
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    synchronized (_cache) {
      return _cachingTimeout / 1000;
    }

  }

  @Override
  public Object getCachedItem(Object key)
  {
    // An entry found expired is removed on read, so every later lookup of that key misses until it
    // is added again.
    synchronized (_cache) {

      CacheEntry entry = _cache.get(key);
      if (entry == null) {
        return null;
      }

      if (entry.isValid()) {
        return entry._value;
      }

      // Remove invalid entry
      if (_log.isDebugEnabled()) {
        _log.debug("Cache - removing timed out item: " + key);
      }
      _cache.remove(key);

    }

    return null;
  }

  @Override
  public void addCachedItem(Object key, Object value)
  {
    synchronized (_cache) {
      CacheEntry entry = new CacheEntry();
      entry._value = value;
      entry._timeStamp = System.currentTimeMillis();
      if (_log.isDebugEnabled()) {
        _log.debug("Cache - adding item: " + key + " value: " + value);
      }
      // _cache is a WeakHashMap, so an entry can vanish once its key is no longer strongly
      // referenced, whatever its timestamp.
      _cache.put(key, entry);
    }

  }

  @Override
  public void setCacheFlushInterval(long interval)
  {
    synchronized (_cache) {
      _cacheFlushInterval = interval;
      // Resubmit a new task to adjust the interval
      if (_cacheFlushTimer != null) {
        _cacheFlushTimer.cancel();
        _cacheFlushTimer.purge();
      }
      startCacheFlushTimer();
    }

  }

  protected void initCaching()
  {
    _cache = new WeakHashMap<Object, CacheEntry>();

    _caching = true;
    // Default is 10 minutes (conservative)
    _cachingTimeout = 10 * 60 * 1000;

    startCacheFlushTimer();
  }

  protected void shutdownCaching()
  {
    synchronized (_cache) {
      // Kill the timer
      if (_cacheFlushTimer != null) {
        _cacheFlushTimer.cancel();
        _cacheFlushTimer.purge();
      }
      _cacheFlushTimer = null;
    }

  }

  protected void startCacheFlushTimer()
  {

  }

  @Override
  public void setClasspathList(List<String> classPath)
  {
    _classPathList = classPath;
  }

  @Override
  public List<String> getClasspathList()
  {
    return _classPathList;
  }

  @Override
  public Map getCache()
  {
    synchronized (_cache) {
      // The live map is returned; the lock only covers the return, so callers that change it must
      // lock it themselves.
      return _cache;
    }

  }

  @Override
  public Class loadClass(String className)
    throws ClassNotFoundException
  {

    try {
      // Classes are looked up in the runtime bundle first and the inherited loader second.
      return _bundle.loadClass(className);
    }
    catch (ClassNotFoundException e) {
      return super.loadClass(className);
    }

  }

  public void addSampleData(String path, Object sampleData, String encoding)
    throws IOException, URISyntaxException
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    // Sample data always goes under ODT_DEV_WORKSPACE; an existing file is never overwritten.
    File file = getWorkspace(path, true);

    if (file.exists()) {
      throw new IllegalArgumentException(NLS.bind(
          Messages.RuntimeEngineImpl_ThereIsSampleData, file));
    }

    file.getParentFile().mkdirs();

    if (sampleData instanceof String) {
      FileUtils.putStringToFile(file, (String)sampleData, encoding);

    }
    else if (sampleData instanceof byte[]) {
      FileUtils.putBytesToFile(file, (byte[])sampleData);

    }
    else {
      // Assume it is an object that we can write as XML
      StringWriter sw = new StringWriter();
      // Anything that is neither a String nor a byte[] is written as XML in UTF-8, whatever
      // encoding was passed.
      JavaRepNode.objectToStream(sampleData, sw, true);
      FileUtils.putStringToFile(file, sw.toString(), "UTF-8");
    }

    if (_infrequentLog.isInfoEnabled()) {
      _infrequentLog.info("Created sample data file: " + file);
    }
  }

  /**
   * Get the directory which will be written to if the project is included as a
   * linked project.
   * 
   * @param path
   */
  protected File getWorkspace(String path, boolean dev)
  {
    String property;
    String message;
    String problemMessage;

    if (dev) {
      property = "ODT_DEV_WORKSPACE";
      message = Messages.RuntimeEngineImpl_DevWorkspaceNotSpecified;
      problemMessage = Messages.RuntimeEngineImpl_DevWorkspaceProblem;
    }
    else {
      property = "ODT_DEV_INSTALL";
      message = Messages.RuntimeEngineImpl_DevInstallationNotSpecified;
      problemMessage = Messages.RuntimeEngineImpl_DevInstallationProblem;
    }

    String workspacePath = System.getProperty(property);

    if (workspacePath == null) {
      throw new IllegalArgumentException(NLS.bind(message, property));
    }

    if (_log.isDebugEnabled()) {
      _log.debug("getWorkspace: " + workspacePath + " path: " + path
          + " property: " + property);
    }

    // The ODT_DEV_WORKSPACE path might have an URL or a regular path

    boolean isUrl = workspacePath.toLowerCase().startsWith("file:");

    // Use this separator to assemble the path to the workspace with
    // the name of the project.
    String sep = isUrl ? "/" : File.separator;

    if (path != null) {
      // Strip off a trailing separator
      if (workspacePath.endsWith(sep)) {
        workspacePath = workspacePath.substring(0, workspacePath.length() - 1);
      }

      if (path.startsWith(sep)) {
        path = path.substring(1);
      }

      // In a URL a space of the path is written as %20, as addProjectLink does
      workspacePath += sep + (isUrl ? path.replace(" ", "%20") : path);
    }

    // A URL is resolved through the URI, otherwise it is a plain path
    File file;

    if (isUrl) {
      try {
        file = Util.fileFromURIString(workspacePath);
      }
      catch (URISyntaxException e) {
        throw new IllegalArgumentException(NLS.bind(problemMessage, property,
            workspacePath), e);
      }

    }
    else {
      file = new File(workspacePath);
    }
    return file;
  }

  protected String getAdditionalNotFoundInfo()
  {
    if (_projectDevLinkMessages.length() > 0) {

      return "\n" + _projectDevLinkMessages.toString();
    }
    else {
      return "";
    }

  }

  public void addProjectDevLink(String projectName)
    throws IOException
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    IProject project = null;
    Exception workspaceEx = null;

    // Try to add a workspace based project, if that works, it takes precedence
    try {
      // A workspace project is tried first and wins; its failure is kept and thrown again only
      // when ODT_DEV_INSTALL is not set.
      project = addProjectLink(projectName, true);
      if (project != null) {
        String message = "Dev project: " + projectName + " added. "
            + " DEV_INSTALL: " + System.getProperty("ODT_DEV_INSTALL")
            + " DEV_WORKSPACE: " + System.getProperty("ODT_DEV_WORKSPACE")
            + "\n";
        // Remember this for messages in the future
        _projectDevLinkMessages.append(message);
        return;
      }

    }
    catch (Exception ex) {
      workspaceEx = ex;
    }

    // If we got here, we couldn't add it, if there is an installation
    // defined, check there
    if (System.getProperty("ODT_DEV_INSTALL") != null) {
      // The install lookup returns null when the project is not found, which becomes an
      // IllegalArgumentException naming both locations.
      project = addProjectLink(projectName, false);
      if (project == null) {
        throw new IllegalArgumentException(NLS.bind(
            Messages.RuntimeEngineImpl_CantAccessProject, new String[]
            { projectName, getWorkspace(null, false).toString(),
                getWorkspace(null, true).toString() }));
      }

      return;

    }

    // When both lookups fail, workspaceEx is rethrown; it is null if the workspace lookup returned
    // null without throwing.
    if (workspaceEx instanceof IOException) {
      throw (IOException)workspaceEx;
    }
    else {
      throw (RuntimeException)workspaceEx;
    }

  }

  protected boolean isPluginProject(File plugin, String projectName)
  {
    try {
      String pluginName = null;
      // A plugin file is read as an archive and a plugin directory through its MANIFEST.MF; an
      // archive that cannot be read just counts as no match.
      if (plugin.isFile()) {
        // Look inside the zip or jar file to figure out what it is
        try {
          pluginName = projectNameFromArchive(plugin);
        }
        // If it didn't open it, it isn't a plugin
        catch (IOException e) {
          return false;
        }

      }
      else {
        // Read the manifest and get the bundle name
        File manifest = new File(plugin, "META-INF" + File.separator
            + "MANIFEST.MF");
        if (!manifest.exists()) {
          return false;
        }

        Properties mf = new Properties();
        try (FileInputStream in = new FileInputStream(manifest)) {
          mf.load(in);
        }

        pluginName = getProjectNameFromManifestProperties(mf);
      }

      if (StringUtils.equals(pluginName, projectName)) {
        return true;
      }

    }
    catch (IOException ex) {
      throw new IllegalArgumentException(NLS.bind(
          Messages.RuntimeEngineImpl_CantAccessProject, new String[]
          { plugin.getAbsolutePath(), getWorkspace(null, false).toString(),
              getWorkspace(null, true).toString() }), ex);
    }

    return false;
  }

  protected String findInstalledProject(File installFile, String projectName)
    throws IOException
  {

    File pluginFile = new File(installFile, "plugins");
    // Without a plugins subfolder the install folder itself is scanned for plugin jars and
    // directories.
    if (!pluginFile.exists()) {
      // Allow just the plugins to be around the directory, this
      // is what is used in Eclipse
      pluginFile = installFile;
    }

    File[] plugins = pluginFile.listFiles();
    for (File plugin : plugins) {
      // Quick filter check
      if (!isAllowedDataBundle(plugin.getName())) {
        continue;
      }
      if (isPluginProject(plugin, projectName)) {

        if (plugin.isFile()) {
          // An archive plugin is reached through a zip URI; a directory plugin gets projectName
          // appended to its file URL with exactly one "/" between them.
          return makeZipUriFromFile(plugin, projectName);
        }
        else {

          // Use the URL of this plugin directory directly
          String pluginUrl = plugin.toURI().toURL().toString();
          if (pluginUrl.endsWith("/")) {
            return pluginUrl + projectName + "/";
          }

          return pluginUrl + "/" + projectName;
        }
      }
    }

    // Didn't find the project
    return null;
  }

  protected IProject addProjectLink(String projectName, boolean dev)
    throws IOException
  {
    File projFile = getWorkspace(null, dev);

    if (!projFile.exists()) {
      throw new IllegalArgumentException(NLS.bind(
          Messages.RuntimeEngineImpl_ProjectNotExist, projFile.toString()));
    }

    try {
      String projectUrl;
      String workspaceUrl = projFile.toURI().toURL().toString();
      
      // Spaces are encoded as %20 so the string parses as a URL; other reserved characters are
      // left as they are.
      workspaceUrl = workspaceUrl.replace(" ", "%20");
      
      if (workspaceUrl.endsWith("/")) {
        // Get rid of trailing separator
        workspaceUrl = workspaceUrl.substring(0, workspaceUrl.length() - 1);
      }

      if (dev) {
        projectUrl = workspaceUrl + "/" + projectName.replace(" ", "%20");
      }
      else {
        projectUrl = findInstalledProject(projFile, projectName);

        // Didn't find the project
        if (projectUrl == null) {
          return null;
        }
      }


      // A name containing a path keeps only its last segment; for example "a/b/Proj" links as
      // "Proj".
      projectName = extractProjectNameOnLinkedProject(projectName);
      IProject project = addProjectWithLocation(projectName, projectUrl,
          null, 2);
      // If we get an error, the project isn't accessible
      if (!project.isAccessible()) {
        return null;
      }
      _infrequentLog.info(NLS.bind(
          Messages.RuntimeEngineImpl_LoadedProject, projectName, projectUrl));
      return project;
    }
    catch (MalformedURLException e) {
      // Not possible
      Util.impossible(e);
      return null;
    }

  }

  private String extractProjectNameOnLinkedProject(String projectName)
  {

    // "/" is checked before "\\"; for "x\\y/z" the result is "z", because the "/" branch returns
    // first.
    if (projectName.contains("/")) {
      int i = projectName.indexOf("/");
      int last = -1;

      while (i != -1) {
        last = i;
        i = projectName.indexOf("/", i + 1);
      }

      if (last != -1) {
        projectName = projectName.substring(last + 1, projectName.length());
        return projectName;
      }
    }

    if (projectName.contains("\\")) {
      int i = projectName.indexOf("\\");
      int last = -1;

      while (i != -1) {
        last = i;
        i = projectName.indexOf("\\", i + 1);
      }
      if (last != -1) {
        projectName = projectName.substring(last + 1, projectName.length());
        return projectName;
      }
      else {
        return projectName;
      }
    }

    return projectName;
  }

  protected void loadProductPlugins()
  {
    List productPlugins = getCapabilities().getProductPlugins();
    int len = productPlugins.size();
    for (int i = 0; i < len; i++) {
      String symName = (String)productPlugins.get(i);
      // Don't load quickbooks plugin if it is not windows
      if (SystemUtils.IS_OS_WINDOWS || symName.indexOf("quickbooks") <= 0) {
        _infrequentLog.info(Messages.RuntimeEngineImpl_LoadingPlugin + symName);
        Bundle bundle = Platform.getBundle(symName);
        if (bundle == null) {
          Util.impossible("Missing product plugin: " + symName);
        }
        try {
          // Starting an already started bundle has no effect, so calling this again is harmless.
          bundle.start();
        }
        catch (BundleException e) {
          Util.impossible("Starting: " + symName, e);
        }
      }
    }
  }

  /**
   * Uninstall plugins
   */
  protected void uninstallPlugins(List plugins)
  {
    int len = plugins.size();
    for (int i = 0; i < len; i++) {
      String symName = (String)plugins.get(i);
      Bundle bundle = Platform.getBundle(symName);
      if (bundle != null) {
        try {
          bundle.stop();
          bundle.uninstall();
        }
        catch (BundleException e) {
          Util.impossible("Starting: " + symName, e);
        }
      }
    }
  }

  protected void loadDataPlugins()
  {
    // If disabled for some reason
    if ((_options & 4) != 0) {
      return;
    }

    List dataPlugins = getCapabilities().getToLoadDataPlugins();
    int len = dataPlugins.size();
    for (int i = 0; i < len; i++) {
      final String symName = (String)dataPlugins.get(i);
      final boolean builtIn = symName.equals(BUILTIN_PLUGIN_NAME);

      // We might have launched the runtime specifying no Builtins
      if (!builtIn || (_options & 2) == 0) {

        Runnable addData = new Runnable()
        {
          @Override
          public void run()
          {
            try {
              addDataPlugin(symName, null, builtIn);
            }
            catch (CoreException e) {
              Util.impossible(e);
            }
            catch (IOException e) {
              Util.impossible(e);
            }
          }
        };

        // Without dependency notifications if there is an editor
        AppEditor editor = AppEditorHelper.getEditor();
        if (editor == null || editor.getDependencyManager() == null) {
          addData.run();
        }
        else {
          editor.getDependencyManager().ignoreNotifications(addData);
        }
      }
    }
  }

  /**
   * Hide any resources that should be hidden
   */
  protected void processHiddenResources()
  {
    List toHide = ((TransformCap)getCapabilities()).getResourcesToHide();
    int len = toHide.size();
    for (int i = 0; i < len; i++) {
      Path path = new Path((toHide.get(i)).toString());
      IResource res = getWorkspaceRoot().findMember(path);
      // Every path listed must exist in the workspace, or findMember returns null and this line
      // fails.
      ResourceAttributes attrs = res.getResourceAttributes();
      attrs.setHidden(true);
      try {
        res.setResourceAttributes(attrs);
      }
      catch (CoreException e) {
        Util.impossible(e);
      }
    }
  }

  @Override
  public synchronized IProject addDataPlugin(String symName,
    String projectName,
    boolean forceReload)
    throws CoreException, IOException
  {
    IProject project = super.addDataPlugin(symName, projectName, forceReload);
    // Remembers the Builtin project so function lookups and type overrides can find it.
    if (symName.equals(BUILTIN_PLUGIN_NAME)) {
      _builtinProject = project;
    }

    return project;
  }

  protected void loadBuiltinFuncs(IResource[] members)
    throws CoreException
  {
    for (int i = 0; i < members.length; i++) {
      if (members[i] instanceof IFile) {
        findMainNode((IFile)members[i]);
      }
      else if (members[i] instanceof IFolder) {
        // Walks nested folders, reading every file as a main node so Builtin functions are
        // registered.
        loadBuiltinFuncs(((IFolder)members[i]).members());
      }
    }
  }

  @Override
  public void assignDefaultPersistentProps(IProject project,
    IProgressMonitor pm)
    throws CoreException
  {
    // Set the default properties
    // Anything we haven't handled we assign default properties

    for (int i = 0; i < ObjectTypes.ALL.length; i++) {
      BaseTypeNode type = _nodeTypeManager.getNodeTypeForRepType(ObjectTypes.ALL[i]);

      IFolder folder = ResourceHelper.getProjectFolder(project,
          ObjectTypes.ALL[i], this);
      if (folder.exists()) {
        getProjectProperties().setPersistentPropertyNoSave(folder,
            BaseResourceProperties.ORDER,
            // Order property is based on the index of the object type
            Integer.valueOf(i).toString());

        if (type != null) {
          assignDefaultProps(type, folder.members(), pm);
        }
      }
    }

    // Save the properties
    getProjectProperties().saveProperties(project);
  }

  protected void assignDefaultProps(BaseTypeNode type,
    IResource[] members,
    IProgressMonitor pm)
    throws CoreException
  {
    for (int i = 0; i < members.length; i++) {
      if (members[i] instanceof IFolder) {
        // Source-control folders are skipped so their files get no properties.
        if (!Util.isSourceControlDir(members[i].getName())) {
          assignDefaultProps(type, ((IFolder)members[i]).members(), pm);

        }
      }
      else {
        // Store the properties
        pm.subTask(members[i].getFullPath().toString());
        type.setupPersistentProps(members[i], false);
      }
    }
  }

  public void calculateAndSavePersistentProps(IProject project,
    IProgressMonitor pm,
    String taskName)
  {
    try {
      if (taskName != null) {
        // Set the name of the activity
        pm.setTaskName(taskName);
      }

      // Calculate values for persistent properties in the project and save them
      getProjectProperties().setPersistentPropertyNoSave(project,
          BaseResourceProperties.VERSION,
          Integer.toString(ProjectProperties.CURRENT_PROPS_FILE_VERSION));
      assignDefaultPersistentProps(project, pm);
      pm.subTask(null);
      pm.setTaskName(Messages.RuntimeEngineImpl_1);
      getProjectProperties().saveProperties(project);
    }
    catch (Exception e) {
      // Any failure, including from the progress monitor, is reported here and is not rethrown.
      showError(Messages.RuntimeEngineImpl_2 + project, e);
    }

  }

  public QualifiedName[] getSavedPeristentProps()
  {
    return ResourceProperties.ALL;
  }

  @Override
  public ImporterTypeFactory getImporterTypeFactory()
  {
    if (_importerTypeFactory == null) {
      _importerTypeFactory = new ImporterTypeFactory();
    }
    return _importerTypeFactory;
  }

  @Override
  public boolean isUsedForEditing()
  {
    return !isRuntimeOnly() || getEditorApi() != null;
  }

  public void setImporterTypeFactory(ImporterTypeFactory importerTypeFactory)
  {
    _importerTypeFactory = importerTypeFactory;
  }

  public boolean isProjectDeletable(IProject project)
  {
    // The Builtin project should not be deleted
    if (project.getName().equals(BUILTIN_PROJECT_NAME)) {
      return false;
    }
    else {
      return true;
    }
  }

  public boolean isProjectSupported(IProject project)
  {
    try {
      // It is possible to hit the following condition if we aren't certain that
      // the project is open
      if (!project.isAccessible()) {
        return false;
      }

      // Check for either our nature or the talend nature
      if ((!project.hasNature("com.valtano.transform.runtime.nature"))
          && (!project.hasNature("org.talend.core.talendnature"))) {
        return false;
      }

      return true;
    }
    catch (CoreException e) {
      // Not likely
      Util.impossible(e);
      return false;
    }
  }

  @Override
  public String getPluginId()
  {
    return "com.valtano.transform.runtime";
  }

  @Override
  public String getVersion()
  {
    Bundle bundle = Platform.getBundle(getPluginId());
    if (bundle == null) {
      return "<runtime closed>";
    }
    Dictionary headers = bundle.getHeaders();
    return (String)headers.get("Bundle-Version");
  }

  @Override
  public void runSansEditor(Runnable runnable, MapExecutionContext ec)
  {
    // Unless the execution context saves objects, deferred save mode is used
    // while running with an editor, and the changed objects are discarded
    // afterwards, except for the marked ones.

    MapExecutionContextInternal ecInt = (MapExecutionContextInternal)ec;
    AppEditor editor = getEditor();
    // Deferred save with discard is used only when there is an editor and the context does not
    // save objects.
    boolean deferredDiscard = editor != null && !ecInt.isSavesObjects();
    boolean notDisabled = !isDisableLockCheck();
    if (notDisabled) {
      // Lock checking is counted up for the run and back down in finally, so nested runs balance.
      _checkLocks++;
    }
    try {
      if (deferredDiscard) {
        startDeferredSaveMode(0);
        markDeferredSaveObjects();
      }

      runnable.run();
    }
    finally {
      if (deferredDiscard) {
        // Discard runs before endDeferredSaveMode so that only the marked objects survive the
        // restore.
        discardAllButMarkedDeferredSaveObjects();
        // Bring back the saved info
        endDeferredSaveMode(null);
      }

      if (notDisabled) {
        _checkLocks--;
      }

      if (editor != null) {
        // The editor held at entry is put back after the run; _editorForProgress is cleared, so
        // the modal monitor falls back to the editor again.
        setEditor(editor);
        _editorForProgress = null;
      }
    }
  }

  @Override
  public boolean checkingAndUnlocked()
  {
    // True while a run checks locks (see runSansEditor) and this thread does not hold the lock
    return _checkLocks > 0 && !isLocked();
  }

  @Override
  public IProgressMonitor getModalProgressMonitor()
  {
    if (_editor != null) {
      return _editor.getModalProgressMonitor();
    }

    // We come here if we previously had an editor in scope.
    // This will let us provide progress information
    if (_editorForProgress != null) {
      return _editorForProgress.getModalProgressMonitor();
    }

    return super.getModalProgressMonitor();
  }

  @Override
  public IProject getBuiltinProject()
  {
    return _builtinProject;
  }

  @Override
  public URL getReposOpen()
  {
    return _reposOpen;
  }

  @Override
  public MapRuntime getMapRuntime(String path)
  {
    return getMapRuntime(path, null);

  }

  protected void throwNotFound(String type,
    String inProject,
    String path,
    String what)
  {
    IProject project = null;
    if (inProject != null) {
      project = findProject(inProject);
    }
    String projectStr = "<not specified>";
    // The named project wins; if it is not found, the current project is reported instead.
    if (project == null && getCurrentProject() != null) {
      projectStr = getCurrentProject().toString();
    }
    else if (project != null) {
      projectStr = project.toString();
    }
    throw new IllegalArgumentException(type + " '" + path + "' " + what +
        Messages.RuntimeEngineImpl_project + projectStr);
  }

  @Override
  public MapRuntime getMapRuntime(String path, RuntimeAdaptor adaptor)
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    // A leading "/" means a full workspace path whose first segment is the project; otherwise the
    // map is looked up under Maps.
    if (path.startsWith("/")) {
      BaseMainNode node = findMainNodeFullPath(path);
      return finishFind(node, new Path(path).segment(0), path, adaptor);
    }

    // Note, the map might be in a different project than this one
    BaseMainNode node = findMainNode(null, new Path("Maps")
        .append(path));
    return finishFind(node, _currentProject != null ? _currentProject.getName()
        : null, path, adaptor);
  }

  protected MapRuntime finishFind(BaseMainNode node,
    String project,
    String path,
    RuntimeAdaptor adaptor)
  {
    if (node == null) {
      throwNotFound(Messages.RuntimeEngineImpl_Map, project, path, Messages.RuntimeEngineImpl_notFound);
    }

    if (!(node instanceof MapNode)) {
      throwNotFound(Messages.RuntimeEngineImpl_Map, project, path, Messages.RuntimeEngineImpl_objectNotMap);
    }

    // Only standard maps take the adaptor; other map nodes ignore it.
    if (node instanceof StandardMapNode) {
      return ((StandardMapNode)node).getMapRuntime(this, adaptor);
    }

    return ((MapNode)node).getMapRuntime(this);

  }

  @Override
  public MapExecutionContext getMapExecutionContext()
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    return new MapExecutionContextImpl(this);
  }

  @Override
  public ExecutionStatus validateStruct(String path)
  {
    StructNode node = findStructFullPath(path);
    if (node == null) {
      throwNotFound(Messages.RuntimeEngineImpl_Structure, null, path, Messages.RuntimeEngineImpl_notFound);
    }

    ExecutionStatusImpl results = new ExecutionStatusImpl(this);
    // Throws earlier if the structure is missing, so node is never null here.
    node.validate(results);

    return results;
  }

  public void startDependencyValidation()
  {
    ElemNode.startValidateGroup(ElemNode.VAL_GROUP_PARENTS_ONLY);
  }

  public void endDependencyValidation()
  {
    ElemNode.endValidateGroup();
  }

  @Override
  public IFolder findDir(IProject project, String dirName)
  {
    // Default to the current project
    if (project == null) {
      project = getCurrentProject();
    }

    return project.getFolder(dirName);
  }

  @Override
  @SuppressWarnings("deprecation")
  public StructNode findStruct(IProject project, String structName)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.STRUCT),
        structName);
    if (node instanceof StructNode) {
      return (StructNode)node;
    }
    return null;
  }

  @Override
  public StructNode findStruct(String structName)
  {
    return findStruct(null, structName);
  }

  @Override
  public StructNode findStructFullPath(String structPath)
  {
    BaseNode node = findMainNodeFullPath(structPath);
    if (node instanceof StructNode) {
      return (StructNode)node;
    }

    return null;
  }

  @Override
  @SuppressWarnings("deprecation")
  public MapNode findMap(IProject project, String mapPath)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.MAP), mapPath);
    if (node instanceof MapNode) {
      return (MapNode)node;
    }
    return null;
  }

  @Override
  public MapNode findMap(String mapName)
  {
    return findMap(null, mapName);
  }

  @Override
  public MapNode findMapFullPath(String mapPath)
  {
    BaseNode node = findMainNodeFullPath(mapPath);
    if (node instanceof MapNode) {
      return (MapNode)node;
    }

    return null;
  }

  @Override
  public void forgetMap(String mapPath)
  {
    BaseMainNode node = findMainNode(mapPath);
    if (node == null) {
      return;
    }
    forgetMainNode(node);
  }

  @Override
  @SuppressWarnings("deprecation")
  public FuncNode findFuncUser(IProject project, String path)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.FUNC), path);
    if (node instanceof FuncNode) {
      return (FuncNode)node;
    }
    return null;
  }

  @Override
  public FuncNode findFunc(String funcName)
  {
    return findFuncUser(_builtinProject, funcName);

  }

  @Override
  public FuncNode findFuncUserRelative(IProject project, String funcName)
  {
    try {
      lock();

      // These can never change so we can cache them for faster results
      FuncNode node = (FuncNode)_relativeFuncMap.get(funcName);
      if (node != null) {
        return node;
      }

      // Not found in the cache, look it up
      String[] searchPath = BuiltinFunctions.getSearchPath();
      // Search path entries are tried in order and the first hit wins; for example entries "a/"
      // and "b/" with "f" try "a/f" before "b/f".
      for (int i = 0; i < searchPath.length; i++) {
        node = findFuncUser(project, searchPath[i] + funcName);
        if (node != null) {
          // Found, cache it
          _relativeFuncMap.put(funcName, node);
          return node;
        }
      }

      // Not found
      return null;

    }
    finally {
      unlock();
    }

  }

  /**
   * Finds a function in the Builtin project using the function search path.
   */
  @Override
  public FuncNode findFuncRelative(String funcName)
  {
    return findFuncUserRelative(_builtinProject, funcName);
  }

  @Override
  public NamespaceContainerNode findNamespaceContainer(IProject project,
    String nscPath)
  {
    BaseNode node = findMainNode(project,
        getType(NodeTypeNumbers.NAMESPACE_CONTAINER), nscPath);
    if (node instanceof NamespaceContainerNode) {
      return (NamespaceContainerNode)node;
    }
    return null;
  }

  @Override
  public NamespaceContainerNode findNamespaceContainer(String nscPath)
  {
    return findNamespaceContainer(null, nscPath);
  }

  @Override
  public DatabaseNode findDatabase(IProject project, String dbName)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.DATABASE), dbName);
    if (node instanceof DatabaseNode) {
      return (DatabaseNode)node;
    }
    return null;
  }

  @Override
  public DatabaseNode findDatabase(String dbName)
  {
    return findDatabase(null, dbName);
  }

  @Override
  public ReportNode findReport(IProject project, String name)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.REPORT), name);
    if (node instanceof ReportNode) {
      return (ReportNode)node;
    }
    return null;
  }

  @Override
  public ReportNode findReport(String name)
  {
    return findReport(null, name);
  }

  protected void findMainNodeErrors(MultiStatus status, IFile file)
  {
    ExecutionStatusInternal es = new ExecutionStatusImpl(this);
    es.add(status);

    if (_editor != null) {
      es.setTitle(Messages.RuntimeEngineImpl_ErrorsInReading +
          file.getFullPath());
      ((RuntimeEditor)_editor).showResultsViewAsync(es);
    }
  }

  @Override
  public CodeGenFactory getCodeGenFactory()
  {
    return _codeGenFactory;
  }

  @Override
  public BaseTypeNode getResourceType(IResource resource)
  {
    // For a resource that cannot be opened and has no extension, the sibling with the extension
    // added is tried once in its place.
    if (!resource.isAccessible()) {
      // This might be an unknown extension in the resources which
      // isn't a big problem
      if (!BaseTypeNode.hasExtension(resource.getName())) {
        // It might not be an error, for example the .java versions of these
        // objects might not exist yet.
        IContainer parent = resource.getParent();
        resource = parent.findMember(new Path(BaseTypeNode
            .addExtension(resource.getName())));
        if (resource == null) {
          // If the .obj doesn't exist, probably the .java doesn't exist either
          return null;
        }
        // Now carry on with the new resource
        return getResourceType(resource);

      }
      // Not accessible, but it already has an extension
      return null;
    }
    else {
      // Do a quick check to see if it is possibly a repository object
      // this avoids a lot of unnecessary searching
      if (resource instanceof IFile) {
        if (!BaseTypeNode.possibleReposObject(resource.getName())) {
          return null;
        }
      }
    }

    IProject project = resource.getProject();
    if (project == null) {
      return null;
    }

    // Only projects with a supported nature
    if (!isProjectSupported(project)) {
      return null;
    }

    String repType = ResourceHelper.getResourceObjectType(resource, this);
    if (_log.isDebugEnabled()) {
      _log.debug("getResourceType: " + resource + " repType: " + repType);
    }

    BaseTypeNode type = getNodeTypeManager().getNodeTypeForRepType(repType);
    // The Builtin project overrides the function types
    if (type != null && type.getTypeNumber() == NodeTypeNumbers.FUNC_USER) {
      // Convert to a user func if we are in the Builtin repository
      if (project == _builtinProject) {
        // Change to user func
        type = getNodeTypeManager().getType(NodeTypeNumbers.FUNC);
      }
    }

    return type;
  }

  @Override
  public void close()
  {
    if (_log.isDebugEnabled()) {
      _log.debug("Close request for RuntimeEngine");
    }

    if (isClosed()) {
      return;
    }

    // A shared runtime only shuts down when RuntimeFactory reports zero remaining users; otherwise
    // close does nothing else here.
    if (_singleSharedRuntime) {
      if (RuntimeFactory.closeRuntime() == 0) {
        unregister();
        shutdownEclipse();
      }

    }
    else {
      unregister();
      shutdownCaching();
      // Only unshared runtimes lower the live count; shared ones leave it as it is.
      _runtimeCount--;
      super.close();
    }
  }

  private void unregister()
  {
    // We're closing the OSGI services
    if (_log.isDebugEnabled()) {
      _log.debug("Request to unregister RuntimeService");
    }

    // _runtimeService can be null if there was an error init
    // which caused a close.
    if (_runtimeService != null) {
      // Cleared after unregistering so a second call does nothing.
      _runtimeService.unregister();
      _runtimeService = null;
    }

  }

  public void shutdownRuntimeApi()
  {
    unregister();
    // Eclipse is no longer needed
    shutdownEclipse();
  }

  protected void maybeDeleteWorkspace()
  {
    // Useful in test mode for erasing the whole test workspace when testing is
    // complete.
    // Not all errors are reported if this fails, but we did our best.
    if (System.getProperty("valtano.resetWorkspace") != null) {
      File wsFile;
      String instanceArea = System.getProperty("valtano.resetWorkspace");
      if (instanceArea.startsWith("file:")) {
        URL url = null;
        try {
          url = new URL(instanceArea);
        }
        catch (MalformedURLException e1) {
          System.out.println("Bad URL from valtano.resetWorkspace: "
              + instanceArea);
          e1.printStackTrace(System.out);
          return;
        }
        try {
          wsFile = new File(url.toURI());
        }
        catch (URISyntaxException e) {
          wsFile = new File(url.getPath());
        }

      }
      else {
        wsFile = new File(instanceArea);
      }
      try {
        // Hopefully by the time we get here, nobody needs to create anything
        _log.debug("Attempting to clear workspace at: " + wsFile);
        wsFile.deleteOnExit();
        // Actually deletes it so we don't leave small files around
        if (!FileUtils.deleteFile(wsFile)) {
          System.out
              .println("Problem (return false) deleting workspace at: "
                  + wsFile);
        }

      }
      catch (Exception e) {
        _log.error("Problem clearing workspace at: " + wsFile, e);
      }
      // Remove the property so this doesn't happen again (for another
      // runtime)
      System.getProperties().remove("valtano.resetWorkspace");
    }
  }

  protected void shutdownEclipse()
  {
    if (_log.isDebugEnabled()) {
      _log.debug("Shutting down Eclipse");
    }

    // The runtime is closed first; the platform is left running while other runtimes still use it.
    super.close();

    // If there is another runtime around, we really can't shut things down
    // and bad things will happen if we try.
    if (RuntimeFactory.getRuntimeUses() > 0) {
      return;
    }

    try {
      // Uninstall the plugins. If the plugins are not uninstalled they
      // will still be running during the shutdown of the OSGI
      // framework and have to deal with (sometime surly) artifacts of the
      // framework.
      uninstallPlugins(getCapabilities().getToLoadDataPlugins());
      uninstallPlugins(getCapabilities().getProductPlugins());
      saveWorkspace();
      // Stop everything
      RuntimeFactory.shutdownEclipse();
    }
    catch (Exception e) {
      _log.error("Problem shutting down workspace", e);
    }

    if (!Environment.isBatchTestMode()) {
      maybeDeleteWorkspace();
    }

  }

  @Override
  protected void finalize()
  {
    // The GC count drops only when the object is collected, while _runtimeCount drops on close.
    _runtimeGcCount--;
    if (_singleSharedRuntime) {
      shutdownEclipse();
    }
  }

  public void run(Object obj)
  {
  }

  /**
   * Return the name of the current execution status
   * map.
   */
  public String getExecutionStatusMap()
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    if (_executionStatusMap != null) {
      return _executionStatusMap.getName();
    }
    else {
      return null;
    }

  }

  @Override
  public MapRuntime getExecutionStatusMapRuntime()
  {
    return _executionStatusMap;
  }

  /**
   * Assign a value for the execution status map.
   * 
   * @param path Path of the status map, or null to unassign a value.
   */
  public void setExecutionStatusMap(String path)
  {
    if (_closed) {
      throw new IllegalStateException(com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    if (path != null) {
      _executionStatusMap = getMapRuntime(path);
    }
    else {
      _executionStatusMap = null;
    }

  }

  @Override
  public String getPrefixedName(String prefix, String name)
  {
    // An empty prefix returns the name unchanged; otherwise "p" and "n" give "p:n", built once and
    // reused for later calls.
    if (prefix.equals("")) {
      return name;
    }

    synchronized (_prefixNameMap) {
      Map m = (Map)(_prefixNameMap.get(prefix));
      if (m == null) {
        m = new HashMap();
        _prefixNameMap.put(prefix, m);
      }

      String prefixedName = (String)m.get(name);
      if (prefixedName == null) {
        prefixedName = prefix + ":" + name;
        m.put(name, prefixedName);
      }
      return prefixedName;
    }

  }

  @Override
  public String toString()
  {
    // Before init has set the capabilities and root, the default toString is used.
    if (_productCapabilities == null || _root == null) {
      // Very early in initialization this can happen
      return super.toString();
    }

    if (_closed) {
      return "(CLOSED) " + _productCapabilities.getStartBanner() + " ("
          + Util.id(this) + ")";
    }

    return _productCapabilities.getStartBanner() +
        Messages.RuntimeEngineImpl_version + getVersion() +
        Messages.RuntimeEngineImpl_at
        + _root.getLocationURI() + " (" + Util.id(this) + ") started: " +
        _startTimestamp;
  }

  public Object start(IApplicationContext context)
    throws Exception
  {
    return this;
  }

  public void stop()
  {

  }

  public StructRuntime getStructRuntime(String structName, String srcRep, String destRep){
    return new StructRuntimeImpl(structName, srcRep, destRep, this);
  }

  public String getStructAvroSchema(String structName){
    ExporterAvro exporter = new ExporterAvro();
    StructNode structNode = getStructure(structName);
    return exporter.exportStructure(structNode);
  }
  
  public long[] getStructRecordSizes(String structure){
    StructNode structNode = getStructure(structure);
    StructRecordSizeCalculator calc = new StructRecordSizeCalculator(structNode);
    // Index 0 is the minimum record size and index 1 the maximum.
    long[] sizes = {calc.getMin(), calc.getMax()};
    return sizes;
  }
  
  public StructNode getStructure(String structName) {
    BaseMainNode node = getStructNode(structName);
    checkStructNode(node, structName);
    return (StructNode) node;
  }
  
  private BaseMainNode getStructNode(String structName) {
    BaseMainNode node;
    // As with maps, a leading "/" is a full path; otherwise the name is looked up under
    // Structures.
    if (structName.startsWith("/")) {
      node = findMainNodeFullPath(structName);
    }
    else {
      node = findMainNode(null, new Path("Structures").append(structName));
    }
    return node;
  }
  
  private void checkStructNode(BaseMainNode node, String structName) {
    String projectName = getCurrentProject() == null ? null : getCurrentProjectName();
    if (node == null) {
      // throwNotFound always throws, so the cast in getStructure only runs for a StructNode.
      throwNotFound(Messages.RuntimeEngineImpl_Structure, projectName, structName, Messages.RuntimeEngineImpl_notFound);
    }
    if (!(node instanceof StructNode)) {
      throwNotFound(Messages.RuntimeEngineImpl_Structure, projectName, structName, Messages.RuntimeEngineImpl_objectNotStructure);
    }
  }

  public Set<String> getAvailableRepNames(){
    RepTypeNode repType = (RepTypeNode)getType(NodeTypeNumbers.REP_XML);
    java.util.Collection availableReps = repType.getAvailableReps();
    Iterator iterator = availableReps.iterator();
    // TreeSet returns the representation names sorted and without duplicates.
    Set<String> repNames = new TreeSet<String>();
    while (iterator.hasNext()){
      BaseTypeNode repTypeNode = (BaseTypeNode)iterator.next();
      repNames.add(repTypeNode.getName());
    }
    return repNames;
  }

  @Override
  public RepTypeNode getRepTypeNode(String sourceRep){
    RepTypeNode repType = (RepTypeNode)getType(NodeTypeNumbers.REP_XML);
    Iterator iterator = repType.getAvailableReps().iterator();
    while (iterator.hasNext()){
      BaseTypeNode repTypeNode = (BaseTypeNode) iterator.next();
      // Returns the first representation whose name equals sourceRep exactly, or null if none
      // does.
      if (repTypeNode.getName().equals(sourceRep))
        return (RepTypeNode)repTypeNode;
    }
    return null;
  }



}
