/*
 * Turns semicolon-separated, scheme-prefixed classpath entries into URLs and class loaders for
 * running maps; the entries come from a project property, with the runtime's own list placed ahead
 * of them. getClassPathFileUrls resolves workspace resources and file-system paths, and it expands
 * a directory into its direct .jar children plus the directory itself. getClassLoader stores the
 * loader it builds in the execution context as the test class loader, so later calls reuse it.
 * OurClassLoader lets callers release the jar files a loader holds open, and runWithClasspath
 * swaps the thread's context loader only while one Runnable runs.
 */
package com.valtano.transform;

import com.valtano.base.AppRuntime;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ClasspathModel {

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Used both to split the stored string and to join it again in saveClasspathList. The two are
     * therefore inverse, except that empty entries are dropped when reading.
     */
    protected static final String DELIM = ";";

    /**
     * Scheme for workspace entries. getClassPathFileUrls compares it case-sensitively, unlike the
     * file scheme, which matches in any case.
     */
    public static final String RESOURCE_URL = "resource";

    /**
     * Builds an entry from the resource's workspace full path, e.g. a jar at /proj/lib/a.jar
     * becomes resource:/proj/lib/a.jar.
     */
    public static String resourceToUrl(IResource res) {
        IPath path = res.getFullPath();
        // Append the protocol symbol to the name
        return RESOURCE_URL + ":" + path.toPortableString();
    }

    // The model is a series of URIs that we can convert to workspace paths
    // Each URI must start with a URI: protocol
    // file: - a file or directory in the file system
    // resource: - this is a workspace resource (e.g. a jar file)
    // Separated by ";"
    public static List<String> getClasspathList(String classpath) {

        // A null classpath gives an empty, modifiable list rather than null.
        List<String> classpathList = new ArrayList<String>();

        if (classpath != null) {
            // Split the classpath string into its entries

            StringTokenizer st = new StringTokenizer(classpath, DELIM);
            // StringTokenizer skips empty tokens, so "a;;b;" yields just [a, b].
            while (st.hasMoreElements()) {
                classpathList.add(st.nextToken());
            }
            return classpathList;
        }
        return classpathList;
    }

    // Note that the result includes the classpath from runtime
    // first followed by the classpath from the project
    public static List<String> getClasspathList(AppRuntime runtime, IProject project)
        throws CoreException {
        String classpath = null;
        classpath =
            runtime.getProjectProperties().getPersistentProperty(project,
                ResourceProperties.JAVA_CLASSPATH);

        // A null runtime list counts as empty. Copying it into a new ArrayList keeps addAll from
        // changing the runtime's own list.
        List<String> runtimeCPList = (runtime.getClasspathList() != null ? runtime
            .getClasspathList() : Collections.EMPTY_LIST);

        List<String> result = new ArrayList<String>(runtimeCPList);
        result.addAll(getClasspathList(classpath));
        return result;
    }

    // This should NOT write into the AppRuntime class path
    public static void saveClasspathList(AppRuntime runtime, IProject project,
        List<String> classpathList) {

        // Joins the entries with DELIM and adds no trailing separator, e.g. [file:/x,
        // resource:/p/a.jar] becomes "file:/x;resource:/p/a.jar".
        StringBuffer sb = new StringBuffer();
        for (int i = 0, len = classpathList.size(); i < len; i++) {
            if (i > 0) {
                sb.append(DELIM);
            }
            sb.append(classpathList.get(i).toString());
        }

        try {
            runtime.getProjectProperties().setPersistentProperty(project,
                ResourceProperties.JAVA_CLASSPATH, sb.toString());
        } catch (CoreException e) {
            Util.impossible(e);
        }
    }

    public static URLClassLoader getClassPathClassLoader(IProject project,
        List<String> classPathUris, ClassLoader parent) throws MalformedURLException,
        URISyntaxException, CoreException {
        // The URL order from getClassPathFileUrls is the order in which the new loader searches
        // its own URLs, so runtime entries are searched before project entries.
        return new OurClassLoader(getClassPathFileUrls(project, classPathUris), parent);
    }

    public static URL[] getClassPathFileUrls(IProject project, List<String> classPathUris)
        throws MalformedURLException, URISyntaxException, CoreException {
        List<URL> cpUrls = new ArrayList<URL>();

        if (classPathUris != null) {
            for (String uriStr : classPathUris) {

                // Each entry must contain a colon: with none, indexOf gives -1 and substring(0,
                // -1) throws. Only the first colon splits the entry, so resource:/p/a.jar gives
                // scheme resource and path /p/a.jar.
                int colon = uriStr.indexOf(':');
                String scheme = uriStr.substring(0, colon);
                String pathStr = uriStr.substring(colon + 1);
                // An entry counts as a single file only if it ends in .jar, in any case. Every
                // other entry is treated as a directory.
                boolean isFile = uriStr.toLowerCase().endsWith(".jar");

                URL url = null;

                if (scheme.equals(RESOURCE_URL)) {

                    IPath path = ResourceHelper.readPathInProject(project, pathStr);
                    IResource res;
                    // Jar entries are taken as file handles whether or not they exist. Other
                    // entries go through findMember, which returns null for a missing resource and
                    // so leads to the warning below.
                    if (isFile) {
                        res = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                    }
                    else {
                        res = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
                        if (res instanceof IFolder) {
                            // Only direct children whose names end in lowercase .jar are added,
                            // ahead of the folder itself; subfolders are not searched.
                            for (IResource member : ((IFolder) res).members()) {
                                if (member.getName().endsWith(".jar")) {
                                    URI memberUri = member.getLocationURI();
                                    if (memberUri != null) {
                                        cpUrls.add(memberUri.toURL());
                                    }
                                }
                            }
                        }
                    }

                    URI newUri = null;
                    if (res != null) {
                        newUri = res.getLocationURI();
                    }
                    // This skip happens after any jars from a folder were already added, so those
                    // jars stay on the classpath.
                    if (newUri == null) {
                        _log.warn("Classpath URI: "
                            + uriStr
                            + " refers to resource: "
                            + res
                            + " but has no location URI. Perhaps the referenced project does not exist?  Ignoring the classpath entry.");
                        continue;
                    }
                    url = newUri.toURL();
                }

                else if (scheme.equalsIgnoreCase("file")) {

                    // new File(URI) throws IllegalArgumentException for a URI it cannot map to a
                    // local path. For a directory, each direct child whose path ends in .jar is
                    // added ahead of the directory itself.
                    File f = new File(new URI(uriStr));
                    if (f.isDirectory()) {
                        for (File member : f.listFiles()) {
                            if (member.toString().endsWith(".jar")) {
                                cpUrls.add(member.toURI().toURL());
                            }
                        }
                    }
                    url = new URL(uriStr);
                }
                else {
                    // Any other scheme is used as given, and a protocol that URL does not know
                    // throws MalformedURLException.
                    url = new URL(uriStr);
                }

                // URLClassLoader treats a URL ending in / as a directory and anything else as a
                // jar, hence the added slash, e.g. file:/opt/classes becomes file:/opt/classes/.
                if (isFile) {
                    cpUrls.add(url);
                }
                else {
                    cpUrls.add(new URL(url.toExternalForm() + "/"));
                }
            }
        }

        return cpUrls.toArray(new URL[0]);
    }

    /*
     * Extends URLClassLoader so that the jar files it has opened can be closed.
     */
    public static class OurClassLoader extends URLClassLoader {

        public OurClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        /**
         * First tries URLClassLoader.close through reflection and returns on success. Only if the
         * lookup or the call throws does it fall back to reading private fields and closing the
         * JarFiles found there. All errors in the fallback are swallowed, so callers never see a
         * failure.
         */
        public void ourClose() {
            System.out.println(Thread.currentThread() + " close CL start");
            Class clazz = URLClassLoader.class;
            try {
                // Looked up on URLClassLoader itself, not on this subclass, and invoked on this
                // loader. Returning here skips the field-based fallback.
                Method close = clazz.getDeclaredMethod("close");
                close.invoke(this);
                System.out.println("close CL end 1");
                return;
            }
            catch (Exception e) {
                // No usable close method, close the jar files directly
            }

            try {
                // Fallback path: the loader's ucp field holds a loaders collection, and each entry
                // may hold an open JarFile in a field named jar.
                Field ucpField = clazz.getDeclaredField("ucp");
                ucpField.setAccessible(true);
                Object ucp = ucpField.get(this);
                Field loadersField = ucp.getClass().getDeclaredField("loaders");
                loadersField.setAccessible(true);
                Object loaders = loadersField.get(ucp);
                // The collection is copied with toArray before iterating. A loader with no jar
                // field, or with a null one, ends in the inner catch and is skipped.
                for (Object jarLoader : ((Collection) loaders).toArray()) {
                    try {
                        Field loaderField = jarLoader.getClass().getDeclaredField("jar");
                        loaderField.setAccessible(true);
                        final JarFile jarFile = (JarFile) loaderField.get(jarLoader);
                        jarFile.close();
                    }
                    catch (Throwable t) {
                        // Just skip the file, not all types of loaders have files
                    }
                }
                System.out.println("close CL end 2");
                return;
            }
            catch (Throwable t) {
            }
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public static void closeClassLoader(ClassLoader cl) {
        // Does nothing for loaders this class did not build, so callers can pass any loader,
        // including a parent returned by getClassLoader.
        if (!(cl instanceof OurClassLoader)) {
            return;
        }
        ((OurClassLoader) cl).ourClose();
    }

    public static boolean isOurClassLoader(ClassLoader cl) {
        return (cl instanceof OurClassLoader);
    }

    /**
     * Returns the parent unchanged in two cases: outside test runs when the runtime has no
     * classpath list, and when the parent already is the context's test loader, which keeps a
     * second loader from wrapping the first. Otherwise it reuses the context's test loader or
     * builds a new one, and stores the result back into the context.
     */
    public static ClassLoader getClassLoader(MapExecutionContextInternal ec, IProject project,
        ClassLoader parent) throws CoreException {

        List<String> classpathUris = ec.getRuntime().getClasspathList();

        if (!ec.isTestRun() && classpathUris == null) {
            return parent;
        }

        if (parent == ec.getTestClassLoader()) {
            return parent;
        }

        try {
            // Reached only in a test run whose runtime has no list, so the entries then come from
            // the project property alone.
            if (classpathUris == null) {
                classpathUris = ClasspathModel.getClasspathList(ec.getRuntime(), project);
            }
            URLClassLoader javaCl;
            // The cast requires any stored test loader to be a URLClassLoader; a loader of another
            // type throws ClassCastException.
            if (ec.getTestClassLoader() != null) {
                javaCl = (URLClassLoader) ec.getTestClassLoader();
            }
            else {
                javaCl = getClassPathClassLoader(project, classpathUris, parent);
            }

            if (_log.isDebugEnabled()) {
                _log.debug("Testing with URL class loader using: " + classpathUris);
            }

            ec.setTestClassLoader(javaCl);

            return javaCl;

        }
        catch (MalformedURLException e) {
            Util.impossible(e);
        }
        catch (URISyntaxException e) {
            Util.impossible(e);
        }
        // Shouldn't get here
        return parent;
    }

    /**
     * Builds a new loader over the runtime entries plus the project entries, with this class's own
     * loader as parent, and makes it the thread's context loader while runner runs.
     */
    public static void runWithClasspath(AppRuntime runtime, Runnable runner, IProject project)
        throws CoreException, MalformedURLException, URISyntaxException {

        List<String> classpathUris = getClasspathList(runtime, project);

        // Save the old class loader and restore it at the end
        ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
        URLClassLoader cl = null;
        try {
            cl =
                getClassPathClassLoader(project, classpathUris, ClasspathModel.class
                    .getClassLoader());
            Thread.currentThread().setContextClassLoader(cl);
            runner.run();
        }
        finally {
            // Restored in finally, so an exception from runner does not leave the thread on the
            // map classpath.
            Thread.currentThread().setContextClassLoader(saveClassLoader);
        }
    }

}
