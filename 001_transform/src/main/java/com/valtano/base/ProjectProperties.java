package com.valtano.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

/**
 * Persistent properties of the folders and files of a project (order, type of a document, class
 * path ...), kept in one file in the project, {@link #PROPS_FILE}, so that they travel with the
 * project (archives, data bundles, version control).
 * <p>
 * Each line of the file is <code>path|qualifier:name=value</code>, where path is project
 * relative (empty for the project itself). Properties are read from the file when first asked
 * for and written back by {@link #saveProperties(IProject)}.
 */
public class ProjectProperties
{
    public static final String PROPS_FILE = ".valtanoProperties";

    /** The version of the form of the file, kept in the project's VERSION property. */
    public static final int CURRENT_PROPS_FILE_VERSION = 1;

    /**
     * One shared instance. It caches per project name, so a project recreated under the same name
     * keeps the cached values until forgetProject.
     */
    protected static final ProjectProperties _instance = new ProjectProperties();

    /** Per project: the properties as read or set. */
    protected Map<String, Properties> _projects = new HashMap<String, Properties>();

    public static ProjectProperties getInstance()
    {
        return _instance;
    }

    /**
     * Portable, slash-separated project relative path. "Maps/a.xml" with qualifier q and name n
     * gives "Maps/a.xml|q:n"; the project itself gives "|q:n".
     */
    protected static String key(IResource resource, QualifiedName name)
    {
        return resource.getProjectRelativePath().toPortableString() + "|"
            + name.getQualifier() + ":" + name.getLocalName();
    }

    protected synchronized Properties getProperties(IProject project) throws CoreException
    {
        Properties props = _projects.get(project.getName());
        if (props == null)
        {
            props = new Properties();
            IFile file = project.getFile(PROPS_FILE);
            // A missing file gives empty properties, and they are cached too. The first save
            // creates the file.
            if (file.exists())
            {
                // force true reads the file even when the workspace is out of sync with the file
                // system.
                try (InputStream in = file.getContents(true))
                {
                    // Properties.load reads ISO 8859-1 with escapes, which matches the bytes
                    // saveProperties writes.
                    props.load(in);
                }
                catch (IOException ex)
                {
                    throw new CoreException(new Status(IStatus.ERROR, "com.valtano.base",
                        "Cannot read " + file.getFullPath(), ex));
                }
            }
            _projects.put(project.getName(), props);
        }
        return props;
    }

    public String getPersistentProperty(IResource resource, QualifiedName name)
        throws CoreException
    {
        IProject project = resource.getProject();
        // A closed or missing project reads as having no value rather than throwing. The setters
        // do not make this check.
        if (project == null || !project.isAccessible())
        {
            return null;
        }
        return getProperties(project).getProperty(key(resource, name));
    }

    /** Sets (null removes) the property and saves the project's properties. */
    public void setPersistentProperty(IResource resource, QualifiedName name, String value)
        throws CoreException
    {
        setPersistentPropertyNoSave(resource, name, value);
        saveProperties(resource.getProject());
    }

    /** Sets (null removes) the property; it is written with the next saveProperties. */
    public void setPersistentPropertyNoSave(IResource resource, QualifiedName name, String value)
        throws CoreException
    {
        Properties props = getProperties(resource.getProject());
        // getProperties locks on this on its own; this lock keeps the change apart from a save
        // copying the same Properties.
        synchronized (this)
        {
            if (value == null)
            {
                props.remove(key(resource, name));
            }
            else
            {
                props.setProperty(key(resource, name), value);
            }
        }
    }

    /** Writes the project's properties to its file, sorted, so that the file is stable. */
    public void saveProperties(IProject project) throws CoreException
    {
        Properties props = getProperties(project);
        StringBuilder sb = new StringBuilder();
        synchronized (this)
        {
            // The copy is taken under the lock, so a concurrent set does not change the entries
            // while they are written.
            Map<Object, Object> sorted = new TreeMap<Object, Object>(props);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Properties one = new Properties();
            for (Iterator<Map.Entry<Object, Object>> it = sorted.entrySet().iterator();
                it.hasNext();)
            {
                Map.Entry<Object, Object> e = it.next();
                one.clear();
                one.put(e.getKey(), e.getValue());
                bos.reset();
                try
                {
                    one.store(bos, null);
                }
                catch (IOException ex)
                {
                    throw new IllegalStateException(ex);
                }
                // Properties.store writes a date comment first; only the entry line is kept
                String text = new String(bos.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
                for (String line : text.split("\r?\n"))
                {
                    // store escapes '#' in a key, and a value cannot start a line, so only its own
                    // comment lines are skipped.
                    if (!line.startsWith("#") && line.length() > 0)
                    {
                        sb.append(line).append('\n');
                    }
                }
            }
        }
        // The file is written outside the lock; two saves at once may each write their own copy.
        byte[] bytes = sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        IFile file = project.getFile(PROPS_FILE);
        if (file.exists())
        {
            // force true overwrites a file that is out of sync; keepHistory false leaves no local
            // history entry.
            file.setContents(new ByteArrayInputStream(bytes), true, false, null);
        }
        else
        {
            file.create(new ByteArrayInputStream(bytes), true, null);
        }
    }

    /** Forgets what was read of the project, so that it is read again from its file. */
    public synchronized void forgetProject(IProject project)
    {
        // Changes not yet saved are lost; the next read loads the file again.
        _projects.remove(project.getName());
    }
}
