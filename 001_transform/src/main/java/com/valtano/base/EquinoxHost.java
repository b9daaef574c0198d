package com.valtano.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Eclipse's Equinox framework, with the resources plug-in and the program's own bundles,
 * in this JVM from a plain main, for code loaded by the application class loader.
 * <p>
 * Every jar of the class path that is a bundle is installed (org.eclipse.osgi itself is the
 * system bundle) and, with boot delegation, its classes are the ones of the class path, so the
 * program and the plug-ins share them. Lazy activation does not happen under boot delegation, so
 * the bundles with activators are started explicitly at start levels in dependency order.
 * Declarative Services (Felix SCR) runs first, as the content type manager needs it.
 * {@link EquinoxBundleHelper} maps classes to their bundles for FrameworkUtil.
 * <p>
 * The program's bundles ({@link #PROGRAM_BUNDLES}) are folders under "bundles/" of the class
 * path (unpacked to the configuration area when the class path entry is a jar).
 */
public class EquinoxHost
{
    /** Bundles of the program, as folders "bundles/&lt;name&gt;" of the class path. */
    public static final String[] PROGRAM_BUNDLES = { "com.valtano.transform.runtime",
        "com.valtano.data.transform.builtin" };

    /** Bundles with activators, with their start levels. */
    protected static final Map<String, Integer> START_LEVELS = new LinkedHashMap<String, Integer>();

    /**
     * Levels follow the dependencies, and the highest, 6, equals osgi.startLevel in
     * frameworkProperties, so every listed bundle is started; a level above that would never be
     * reached.
     */
    static
    {
        START_LEVELS.put("org.apache.felix.scr", 1);
        START_LEVELS.put("org.eclipse.equinox.common", 1);
        START_LEVELS.put("org.eclipse.core.jobs", 2);
        START_LEVELS.put("org.eclipse.equinox.registry", 2);
        START_LEVELS.put("org.eclipse.equinox.preferences", 2);
        START_LEVELS.put("org.eclipse.core.contenttype", 3);
        START_LEVELS.put("org.eclipse.equinox.app", 3);
        START_LEVELS.put("org.eclipse.core.runtime", 4);
        START_LEVELS.put("org.eclipse.core.resources", 5);
        START_LEVELS.put("com.valtano.transform.runtime", 6);
    }

    /** The jars and folders installed as bundles, with their symbolic names. */
    protected static final Map<File, String> _bundleFiles = new HashMap<File, String>();

    /**
     * Set by start after startup and by runApplication before run; shutdown clears it.
     */
    protected static boolean _startedHere;
    /**
     * The temporary folder made by frameworkProperties for each start; shutdown deletes it.
     */
    protected static File    _configurationArea;

    private EquinoxHost()
    {
    }

    public static boolean isRunning()
    {
        return EclipseStarter.isRunning();
    }

    /** True if the framework was started by this class (and is to be shut down by it). */
    public static boolean isStartedHere()
    {
        return _startedHere;
    }

    /**
     * Starts the framework with the workspace (instance area) in the folder, when it does not
     * run yet.
     */
    public static synchronized void start(File workspace) throws Exception
    {
        // A framework that already runs is kept as it is, and the workspace argument is then not
        // used.
        if (EclipseStarter.isRunning())
        {
            return;
        }
        EclipseStarter.setInitialProperties(frameworkProperties(workspace, true));
        EclipseStarter.startup(new String[0], null);
        _startedHere = true;
        // The resources plug-in opens the workspace in the background after it has started
        for (int i = 0; i < 600; i++)
        {
            // Up to 600 tries 50 ms apart, about 30 seconds; if the workspace is still not open,
            // start returns without an error.
            try
            {
                ResourcesPlugin.getWorkspace();
                break;
            }
            catch (IllegalStateException notYet)
            {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Runs the application (declared in a bundle's plugin.xml) in a new framework, with the
     * workspace in the folder, and returns what the application returns.
     */
    public static synchronized Object runApplication(File workspace, String applicationId,
        String[] args) throws Exception
    {
        // Unlike start, this does not reuse a running framework.
        if (EclipseStarter.isRunning())
        {
            throw new IllegalStateException("The framework runs already");
        }
        Map<String, String> props = frameworkProperties(workspace, false);
        props.put("eclipse.application", applicationId);
        EclipseStarter.setInitialProperties(props);
        // Set before run because run only returns when the application ends; the finally clears it
        // again, also on failure.
        _startedHere = true;
        try
        {
            return EclipseStarter.run(args, null);
        }
        finally
        {
            shutdown();
        }
    }

    public static synchronized void shutdown() throws Exception
    {
        if (EclipseStarter.isRunning())
        {
            EclipseStarter.shutdown();
        }
        _startedHere = false;
        // Cleared here as well as by the stop hook, so no context of a stopped framework stays
        // behind.
        EquinoxBundleHelper.setContext(null);
        // The configuration area is the framework's own, made for this start
        if (_configurationArea != null)
        {
            deleteTree(_configurationArea);
            _configurationArea = null;
        }
    }

    protected static void deleteTree(File f)
    {
        // listFiles gives null for a plain file or an unreadable folder; failed deletes are
        // ignored.
        File[] children = f.listFiles();
        if (children != null)
        {
            for (File c : children)
            {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** The framework properties for a start from the application class loader. */
    protected static Map<String, String> frameworkProperties(File workspace, boolean ignoreApp)
        throws IOException
    {
        Map<String, String> props = new HashMap<String, String>();
        // Boot delegation of every package makes bundles load classes from the application class
        // loader, so the program and the plug-ins share one copy of each class.
        props.put("org.osgi.framework.bootdelegation", "*");
        props.put("osgi.parentClassloader", "app");
        props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
        // A new temporary folder for each start, deleted again by shutdown.
        _configurationArea = Files.createTempDirectory("valtano-osgi-config").toFile();
        props.put("osgi.configuration.area", _configurationArea.toURI().toString());
        // osgi.clean drops any cached framework state, so the bundles of osgi.bundles are
        // installed afresh.
        props.put("osgi.clean", "true");
        props.put("osgi.noShutdown", "true");
        // Level 6 reaches every level of START_LEVELS; bundles without a level get level 4.
        props.put("osgi.startLevel", "6");
        props.put("osgi.bundles.defaultStartLevel", "4");
        // start passes true so that startup returns without running an application; runApplication
        // passes false.
        props.put("eclipse.ignoreApp", Boolean.toString(ignoreApp));
        // Makes Equinox load EquinoxBundleHelper as a hook configurator, so it gets the
        // framework's context.
        props.put("osgi.hook.configurators.include", EquinoxBundleHelper.class.getName());
        props.put("osgi.bundles", bundleList());
        return props;
    }

    /** The osgi.bundles value: every bundle of the class path and the program's bundles. */
    protected static String bundleList() throws IOException
    {
        List<String> entries = new ArrayList<String>();
        // A bundle is installed once, from the first jar of the class path that holds it (the
        // one whose classes the program gets); later, other versions would only conflict
        java.util.Set<String> seen = new java.util.HashSet<String>();
        for (File f : classPathFiles())
        {
            // Only jars of the class path are installed; folders there are not.
            if (!f.isFile() || !f.getName().endsWith(".jar"))
            {
                continue;
            }
            String bsn = symbolicName(f);
            // org.eclipse.osgi is the framework itself (the system bundle) and is not installed
            // again.
            if (bsn == null || bsn.equals("org.eclipse.osgi") || !seen.add(bsn))
            {
                continue;
            }
            entries.add(entry(f, bsn));
        }
        // Program bundles come after the class path bundles; a missing one is left out.
        for (String bsn : PROGRAM_BUNDLES)
        {
            File folder = programBundleFolder(bsn);
            if (folder != null)
            {
                entries.add(entry(folder, bsn));
            }
        }
        // E.g. "reference:file:/lib/a.jar@1:start,reference:file:/lib/b.jar".
        return String.join(",", entries);
    }

    /** The symbolic name of the bundle installed from the jar or folder, null if none. */
    public static String bundleNameOf(File location)
    {
        synchronized (_bundleFiles)
        {
            return _bundleFiles.get(location);
        }
    }

    /**
     * The entries of the class path; a jar that only names others in its manifest's Class-Path
     * (as test runners start the JVM) stands for those.
     */
    protected static List<File> classPathFiles()
    {
        List<File> files = new ArrayList<File>();
        // An empty class path gives one entry with an empty name, which is not a file and so is
        // never opened.
        for (String element : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            File f = new File(element);
            files.add(f);
            if (!f.isFile() || !f.getName().endsWith(".jar"))
            {
                continue;
            }
            try (JarFile jf = new JarFile(f))
            {
                Manifest mf = jf.getManifest();
                String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
                // A jar that is itself a bundle is kept as it is, even when it has a Class-Path.
                if (cp == null || mf.getMainAttributes().getValue("Bundle-SymbolicName") != null)
                {
                    continue;
                }
                // Class-Path entries are space separated URLs relative to the jar, e.g.
                // "lib/x.jar" next to /app/run.jar gives /app/lib/x.jar; the jars found there are
                // not expanded further.
                for (String ref : cp.trim().split("\\s+"))
                {
                    try
                    {
                        files.add(new File(new URL(f.toURI().toURL(), ref).toURI()));
                    }
                    catch (Exception ex)
                    {
                        // Not a file: left out
                    }
                }
            }
            catch (IOException ex)
            {
                // Not a readable jar: only the entry itself counts
            }
        }
        return files;
    }

    protected static String entry(File location, String bsn)
    {
        try
        {
            synchronized (_bundleFiles)
            {
                // Canonical keys, to match the canonical locations that
                // EquinoxBundleHelper.classLocation looks up.
                _bundleFiles.put(location.getCanonicalFile(), bsn);
            }
        }
        catch (IOException ex)
        {
            // Not found by EquinoxBundleHelper then; the bundle is installed all the same
        }
        // "reference:" installs the bundle in place, without copying it into the configuration
        // area.
        String e = "reference:" + location.getAbsoluteFile().toURI();
        Integer level = START_LEVELS.get(bsn);
        if (level != null)
        {
            // E.g. "reference:file:/lib/jobs.jar@2:start"; a bundle without a level is only
            // installed.
            e += "@" + level + ":start";
        }
        return e;
    }

    /** The Bundle-SymbolicName of a jar, null if it is not a bundle. */
    protected static String symbolicName(File jar)
    {
        try (JarFile jf = new JarFile(jar))
        {
            Manifest mf = jf.getManifest();
            if (mf == null)
            {
                return null;
            }
            String bsn = mf.getMainAttributes().getValue("Bundle-SymbolicName");
            if (bsn == null)
            {
                return null;
            }
            // Drops directives, e.g. "org.foo; singleton:=true" gives "org.foo".
            int semi = bsn.indexOf(';');
            return (semi < 0 ? bsn : bsn.substring(0, semi)).trim();
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /** The folder of a bundle of the program, unpacked when it is in a jar; null if absent. */
    public static File programBundleFolder(String bsn) throws IOException
    {
        String base = "bundles/" + bsn + "/";
        // Found by its manifest, so a folder without META-INF/MANIFEST.MF counts as absent.
        URL url = EquinoxHost.class.getClassLoader().getResource(base + "META-INF/MANIFEST.MF");
        if (url == null)
        {
            return null;
        }
        if ("file".equals(url.getProtocol()))
        {
            try
            {
                // Up from META-INF/MANIFEST.MF to the bundle folder.
                return new File(url.toURI()).getParentFile().getParentFile();
            }
            catch (URISyntaxException ex)
            {
                throw new IOException(ex);
            }
        }
        if ("jar".equals(url.getProtocol()))
        {
            // Unpacked into the configuration area when there is one, so that shutdown deletes it
            // too; otherwise into a new temporary folder.
            File target = new File(_configurationArea != null ? _configurationArea
                : Files.createTempDirectory("valtano-bundles").toFile(), "bundles/" + bsn);
            JarURLConnection conn = (JarURLConnection)url.openConnection();
            try (JarFile jf = conn.getJarFile())
            {
                for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();)
                {
                    JarEntry je = en.nextElement();
                    // Only files under this bundle's prefix; parent folders are made as the files
                    // need them.
                    if (!je.getName().startsWith(base) || je.isDirectory())
                    {
                        continue;
                    }
                    File out = new File(target, je.getName().substring(base.length()));
                    out.getParentFile().mkdirs();
                    try (InputStream in = jf.getInputStream(je);
                        OutputStream os = new FileOutputStream(out))
                    {
                        in.transferTo(os);
                    }
                }
            }
            return target;
        }
        return null;
    }

    /**
     * Runs a program's application inside Equinox: arguments are -application id, -data
     * folder and the application's own arguments.
     */
    public static void main(String[] args) throws Exception
    {
        String application = null;
        // Default workspace: the folder "workspace" under the working directory.
        File workspace = new File(System.getProperty("user.dir"), "workspace");
        List<String> appArgs = new ArrayList<String>();
        for (int i = 0; i < args.length; i++)
        {
            // -application or -data as the last argument, without a value, is passed on to the
            // application.
            if (args[i].equals("-application") && i + 1 < args.length)
            {
                application = args[++i];
            }
            else if (args[i].equals("-data") && i + 1 < args.length)
            {
                workspace = new File(args[++i]);
            }
            else
            {
                appArgs.add(args[i]);
            }
        }
        if (application == null)
        {
            System.err.println("usage: EquinoxHost -application <id> [-data <workspace>] [args]");
            // Exit code 2 on a usage error; no framework is started.
            System.exit(2);
        }
        // The command line application runs its work on the application thread with this
        // option, so the framework is shut down only when the work is done
        if (!appArgs.contains("-viaeclipse"))
        {
            appArgs.add("-viaeclipse");
        }
        Object result = runApplication(workspace, application, appArgs.toArray(new String[0]));
        // An Integer result becomes the exit code; any other result, null included, exits with 0.
        System.exit(result instanceof Integer ? (Integer)result : 0);
    }
}
