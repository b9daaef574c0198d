package com.valtano.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Helpers for the resources of the workspace: the layout of a project (an optional root folder,
 * see {@link BaseResourceProperties#ROOT}, holding one folder per object type: "Structures",
 * "Maps" ...), folders, natures, and input sources that name workspace resources with
 * {@link #RESOURCE_URL_PREFIX} URLs.
 */
public class ResourceHelper
{
    /** A URL naming a resource of the workspace by its full path: resource:/Project/a/b. */
    public static final String RESOURCE_URL_PREFIX = "resource:";

    /**
     * Static helpers only.
     */
    private ResourceHelper()
    {
    }

    // ------------------------------------------------------------------ project layout

    /** The project relative folder that holds the object folders; empty when there is none. */
    public static IPath getProjectRootPath(IProject project, ProjectProperties props)
    {
        String root = null;
        if (props != null && project != null)
        {
            // A root that cannot be read counts as no root folder.
            try
            {
                root = props.getPersistentProperty(project, BaseResourceProperties.ROOT);
            }
            catch (CoreException ex)
            {
                root = null;
            }
        }
        if (root == null || root.trim().length() == 0)
        {
            return Path.EMPTY;
        }
        // Trimmed and made relative: " /data " and "data" give the same root.
        return new Path(root.trim()).makeRelative();
    }

    protected static IPath getProjectRootPath(IProject project, AppRuntime runtime)
    {
        // Without a runtime, the shared ProjectProperties are used.
        ProjectProperties props = runtime == null ? ProjectProperties.getInstance()
            : runtime.getProjectProperties();
        return getProjectRootPath(project, props);
    }

    /** The folder of the path (e.g. "Maps" or "Maps/a") under the project's root folder. */
    public static IFolder getProjectFolder(IProject project, String path, AppRuntime runtime)
    {
        return getProjectFolder(project, new Path(path), runtime);
    }

    public static IFolder getProjectFolder(IProject project, IPath path, AppRuntime runtime)
    {
        // With root "data", path "Maps/a" gives the folder "data/Maps/a". With no root, it is
        // "Maps/a" directly in the project.
        return project.getFolder(getProjectRootPath(project, runtime).append(path));
    }

    /** The file of the path (e.g. "Functions/Math/abs.xml") under the project's root folder. */
    public static IFile getProjectFile(IProject project, String path, AppRuntime runtime)
    {
        return getProjectFile(project, new Path(path), runtime);
    }

    public static IFile getProjectFile(IProject project, IPath path, AppRuntime runtime)
    {
        return project.getFile(getProjectRootPath(project, runtime).append(path));
    }

    /** A project relative path without the project's root folder. */
    public static IPath getProjectRootRelativePath(IProject project, IPath projectRelativePath,
        AppRuntime runtime)
    {
        IPath root = getProjectRootPath(project, runtime);
        // A path outside the root folder comes back unchanged. With root "data", "data/Maps/a.xml"
        // gives "Maps/a.xml", but "other/x" stays "other/x".
        if (root.segmentCount() > 0 && root.isPrefixOf(projectRelativePath))
        {
            return projectRelativePath.removeFirstSegments(root.segmentCount());
        }
        return projectRelativePath;
    }

    /** The object type of the resource: the name of the object folder it is in ("Maps" ...). */
    public static String getResourceObjectType(IResource resource, AppRuntime runtime)
    {
        if (resource == null || resource.getProject() == null)
        {
            return null;
        }
        IPath path = getProjectRootRelativePath(resource.getProject(),
            resource.getProjectRelativePath(), runtime);
        // The project, or the root folder itself, has no object type.
        if (path.segmentCount() == 0)
        {
            return null;
        }
        return path.segment(0);
    }

    /** The path of the resource below its object folder ("Maps/a/b" gives "a/b"). */
    public static IPath getObjectTypeRelativePath(IResource resource, AppRuntime runtime)
    {
        // An object folder itself gives an empty path. The resource must belong to a project.
        IPath path = getProjectRootRelativePath(resource.getProject(),
            resource.getProjectRelativePath(), runtime);
        return path.removeFirstSegments(1);
    }

    /** The full workspace path of a path given in a project: relative paths are in the project. */
    public static IPath readPathInProject(IProject project, String pathStr)
    {
        IPath path = new Path(pathStr);
        // An absolute path is taken as a workspace path. Without a project, a relative path is
        // made absolute, so its first segment names a project. In project P, "Maps/a" gives
        // "/P/Maps/a".
        if (path.isAbsolute() || project == null)
        {
            return path.makeAbsolute();
        }
        return project.getFullPath().append(path);
    }

    /** True if the project cannot be changed: held in an archive or marked read only. */
    public static boolean isReadOnly(IProject project)
    {
        if (project == null || !project.exists())
        {
            return false;
        }
        URI location = project.getLocationURI();
        // Any location not on the local file system counts as read only. A null location falls
        // through to the attributes.
        if (location != null && !"file".equals(location.getScheme()))
        {
            return true;
        }
        ResourceAttributes attrs = project.getResourceAttributes();
        return attrs != null && attrs.isReadOnly();
    }

    public static boolean equals(IResource a, IResource b)
    {
        // Two nulls are equal. Full paths are compared, so different handles to one resource are
        // equal.
        if (a == null || b == null)
        {
            return a == b;
        }
        return a.getFullPath().equals(b.getFullPath());
    }

    // ------------------------------------------------------------------ folders, natures

    /** Creates the folder and the folders above it that do not exist. */
    public static void createFolder(IFolder folder) throws CoreException
    {
        // The recursion stops at the first existing folder or at the project; a missing project is
        // never created here.
        if (folder.exists())
        {
            return;
        }
        IContainer parent = folder.getParent();
        if (parent instanceof IFolder)
        {
            createFolder((IFolder)parent);
        }
        // force true accepts a folder already on disk; local true makes it on disk too.
        folder.create(true, true, null);
    }

    /** Creates the folder (and those above it) for objects of the type. */
    public static void createFolder(IFolder folder, BaseTypeNode type) throws CoreException
    {
        createFolder(folder);
    }

    /** Creates the folders above the resource that do not exist. */
    public static void createRequiredFolders(IResource resource, BaseTypeNode type)
        throws CoreException
    {
        IContainer parent = resource.getParent();
        if (parent instanceof IFolder)
        {
            createFolder((IFolder)parent, type);
        }
    }

    /** Copies the resource to the workspace path, making the folders needed. */
    public static void copy(IResource source, IPath destination, boolean force,
        IProgressMonitor pm) throws CoreException
    {
        // Any source that is not a file is treated as a folder. The copy fails when the folders
        // above the destination are missing, so they are made first.
        IResource target = source instanceof IFile
            ? (IResource)ResourcesPlugin.getWorkspace().getRoot().getFile(destination)
            : ResourcesPlugin.getWorkspace().getRoot().getFolder(destination);
        createRequiredFolders(target, null);
        source.copy(destination, force, pm);
    }

    public static void addProjectNature(IProject project, String natureId) throws CoreException
    {
        IProjectDescription desc = project.getDescription();
        String[] natures = desc.getNatureIds();
        // A nature already present leaves the description unwritten.
        for (String n : natures)
        {
            if (n.equals(natureId))
            {
                return;
            }
        }
        // The new nature goes last; the order of the others is kept.
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[natures.length] = natureId;
        desc.setNatureIds(newNatures);
        project.setDescription(desc, null);
    }

    // ------------------------------------------------------------------ resource URLs, input

    public static boolean isResourceUrl(String url)
    {
        return url != null && url.startsWith(RESOURCE_URL_PREFIX);
    }

    /** The workspace resource a resource URL names, null if it is not one or does not exist. */
    public static IResource resourceUrlToResource(String url)
    {
        if (!isResourceUrl(url))
        {
            return null;
        }
        String path = url.substring(RESOURCE_URL_PREFIX.length());
        try
        {
            // URLDecoder turns '+' into a space. Escaping it first keeps a literal plus:
            // "resource:/P/a+b%20c.xml" gives "/P/a+b c.xml".
            path = java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException ex)
        {
            throw new IllegalStateException(ex);
        }
        // findMember gives null for a path that does not exist.
        return ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(path));
    }

    /**
     * The bytes of the input source: its byte stream, else the resource or URL its system id
     * names.
     */
    public static InputStream inputStreamFromInputSource(InputSource is)
        throws IOException, CoreException
    {
        // The stream is returned as it is; the caller closes it.
        if (is.getByteStream() != null)
        {
            return is.getByteStream();
        }
        String systemId = is.getSystemId();
        if (systemId == null)
        {
            throw new IOException("Input source has neither stream nor system id");
        }
        if (isResourceUrl(systemId))
        {
            IResource res = resourceUrlToResource(systemId);
            if (!(res instanceof IFile))
            {
                throw new IOException("No such file: " + systemId);
            }
            return ((IFile)res).getContents(true);
        }
        if (systemId.indexOf(':') < 2)
        {
            // A plain file name (or a Windows drive)
            return new java.io.FileInputStream(systemId);
        }
        return new URL(systemId).openStream();
    }

    /**
     * A reader of the input source's characters: its character stream, else its bytes in its
     * encoding (UTF-8 when none is given); with mark, the reader supports mark and reset. A
     * SAXException tells that the encoding of the source is not known.
     */
    public static Reader bufferedReaderFromInputSource(InputSource is, boolean mark)
        throws IOException, SAXException, CoreException
    {
        Reader r = is.getCharacterStream();
        if (r == null)
        {
            Charset cs;
            try
            {
                // The encoding is used only when there is no character stream.
                cs = is.getEncoding() != null ? Charset.forName(is.getEncoding())
                    : StandardCharsets.UTF_8;
            }
            catch (IllegalArgumentException ex)
            {
                throw new SAXException("Unknown encoding " + is.getEncoding(), ex);
            }
            r = new InputStreamReader(inputStreamFromInputSource(is), cs);
        }
        if (r instanceof BufferedReader)
        {
            return r;
        }
        return new BufferedReader(r);
    }

    /**
     * Gives an input source that names a workspace resource its byte stream, so that parsers,
     * which do not know resource URLs, can read it.
     */
    public static void resolveInputSourceCharacterStream(InputSource is)
        throws IOException, CoreException
    {
        // Sources with their own stream, and ids that are not resource URLs, are left to the
        // parser.
        if (is.getByteStream() == null && is.getCharacterStream() == null
            && isResourceUrl(is.getSystemId()))
        {
            is.setByteStream(inputStreamFromInputSource(is));
        }
    }

    /** Lets the reader resolve entities (DTDs, included files) named by resource URLs. */
    public static void setupEntityResolver(XMLReader reader)
    {
        // The earlier resolver is kept for other system ids. A null result makes the parser open
        // the id itself.
        final EntityResolver previous = reader.getEntityResolver();
        reader.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException
            {
                if (isResourceUrl(systemId))
                {
                    InputSource is = new InputSource(systemId);
                    is.setPublicId(publicId);
                    try
                    {
                        resolveInputSourceCharacterStream(is);
                    }
                    catch (CoreException ex)
                    {
                        // resolveEntity may throw only SAXException or IOException, so the
                        // CoreException is wrapped.
                        throw new IOException(ex.getMessage(), ex);
                    }
                    return is;
                }
                if (previous != null)
                {
                    return previous.resolveEntity(publicId, systemId);
                }
                return null;
            }
        });
    }
}
