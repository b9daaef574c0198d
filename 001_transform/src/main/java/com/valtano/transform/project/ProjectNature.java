/*
 * Sets up a project when this nature is configured. It records the properties-file version and,
 * when the ODT_ROOT_FOLDER system property is set, a root folder. It creates one folder for each
 * object type the capability set allows, then writes pom.xml and assembly.xml from bundled
 * prototype templates with the project name filled in. prependRoot is shared by folder and file
 * creation, so everything lands under the configured root. Every property write uses the no-save
 * variant, and a single saveProperties call at the end persists them. setProject must run before
 * configure, because every step uses _project.
 */
package com.valtano.transform.project;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseResourceProperties;
import com.valtano.base.ProjectProperties;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.TransformCapSet;
import com.valtano.transform.runtime.Messages;
import com.valtano.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.talend.transform.runtime.api.ObjectTypes;

public class ProjectNature implements IProjectNature
{
    public static final String ID = "com.valtano.transform.runtime.nature";

    public static final String TALEND_NATURE_ID = "org.talend.core.talendnature";

    protected static final String POM_FILE = "pom.xml";

    protected static final String POM_TEMPLATE_FILE = "newProject_pom.xml";

    // When running on the command line, this can be specified to place the
    // files in a different root
    public static final String ODT_ROOT_FOLDER = "ODT_ROOT_FOLDER";

    /**
     * Null until setProject is called; configure and both create methods resolve folders and files
     * against it.
     */
    protected IProject _project;

    /**
     * Shared properties instance; each use below is guarded, so a null instance only skips
     * property writes and root handling.
     */
    protected ProjectProperties _projectProperties = ProjectProperties.getInstance();

    /**
     * Prefixes the name with the project root folder, creating that folder if
     * needed.
     * 
     * @param name
     * @return the name below the project root
     * @throws CoreException
     */
    protected String prependRoot(String name) throws CoreException
    {
        // Without properties, or when the root path has zero segments, the name is returned
        // unchanged. With root "odt" and name "Maps" the result is "odt/Maps".
        if (_projectProperties != null)
        {
            IPath root = ResourceHelper.getProjectRootPath(_project, _projectProperties);
            if (root.segmentCount() > 0)
            {
                IFolder folder = _project.getFolder(root);
                // The root is created on demand, so later getFolder or getFile calls below it have
                // a parent to create into.
                if (!folder.isAccessible())
                {
                    ResourceHelper.createFolder(folder);
                }
                return root + "/" + name;
            }
        }
        return name;
    }

    /**
     * Create a root folder in the project. This is one of struct, doc sample,
     * map etc.
     * 
     * @param project
     * @param rootName
     *            - the name of the root
     * @throws CoreException
     */

    protected void createProjectRoot(IProject project,
                                     String rootName,
                                     int order)
        throws CoreException
    {
        // The ORDER value stays in memory until configure calls saveProperties.
        rootName = prependRoot(rootName);
        IFolder folder = project.getFolder(rootName);
        ResourceHelper.createFolder(folder);

        if (_projectProperties != null)
        {
            _projectProperties.setPersistentPropertyNoSave(folder,
                                                           BaseResourceProperties.ORDER,
                                                           Integer.valueOf(order)
                                                               .toString());
        }
    }

    /**
     * Create a file in the project.
     * 
     * @param project
     * @param name
     *            - the name of the file
     * @throws CoreException
     * @throws IOException
     */
    protected void createFile(IProject project,
                              String name,
                              int order)
        throws CoreException,
            IOException
    {
        // The name of the file in the prototype project
        String prototypeName = "newProject_" + name;
        // The prototype name is built from the bare name before the root is prepended, so
        // "pom.xml" is looked up as "newProject_pom.xml" whatever root is configured.
        name = prependRoot(name);
        IFile outFile = project.getFile(name);

        // A missing template raises IllegalArgumentException rather than IOException, so
        // configure's catch does not wrap it.
        URL url = AppRuntimeImpl.getResourceStatic("com.valtano.transform.runtime",
                                                   prototypeName);
        if (url == null)
        {
            throw new IllegalArgumentException("Can't find prototype: "
                + prototypeName);
        }

        InputStream urlIn = url.openStream();
        String pomText = Util.getStringFromInputStream(urlIn);

        // Can't have spaces in artifact ids
        String projectNameNoSpace = project.getName().replace(" ", "_");
        // A project named "My Map" yields "My_Map" here and "My Map" for $project$.
        pomText = pomText.replace("$projectNoSpace$",
                                  projectNameNoSpace);
        pomText = pomText.replace("$project$", project.getName());

        // getBytes with no argument encodes with the platform default charset.
        InputStream in = new ByteArrayInputStream(pomText.getBytes());
        // force is true, so the file is created even if the workspace is out of sync with the file
        // system.
        outFile.create(in, true, null);

        if (_projectProperties != null)
        {
            _projectProperties.setPersistentPropertyNoSave(outFile,
                                                           BaseResourceProperties.ORDER,
                                                           Integer.valueOf(order)
                                                               .toString());
        }
    }

    @Override
    public void configure() throws CoreException
    {
        if (_projectProperties != null)
        {
            _projectProperties.setPersistentPropertyNoSave(_project,
                                                           BaseResourceProperties.VERSION,
                                                           Integer.toString(ProjectProperties.CURRENT_PROPS_FILE_VERSION));

            // ROOT is stored before any folder or file is created below.
            if (System.getProperty(ODT_ROOT_FOLDER) != null)
            {
                _projectProperties.setPersistentPropertyNoSave(_project,
                                                               BaseResourceProperties.ROOT,
                                                               System.getProperty(ODT_ROOT_FOLDER));
            }
        }

        TransformCapSet cap = TransformCapSet.getInstance();

        // order ends one past the index of the last root created. If the last created type sits at
        // index 4 in ObjectTypes.ALL, pom.xml gets order 5 and assembly.xml gets 6. If none is
        // created, they get 0 and 1.
        int order = 0;
        // Create project roots
        for (int i = 0; i < ObjectTypes.ALL.length; i++)
        {
            String rt = ObjectTypes.ALL[i];
            // "Structures" and "Sample Data" pass the same capability check, so they are created
            // together or not at all.
            if ((rt.equals("Structures") && cap.hasCapability(9, 1))
                || (rt.equals("Maps") && cap.hasCapability(11, 1))
                || (rt.equals("Map Sets") && cap.hasCapability(21, 1))
                || (rt.equals("Namespace Containers") && cap.hasCapability(15, 1))
                || (rt.equals("Databases") && cap.hasCapability(19, 1))
                || (rt.equals("Reports") && cap.hasCapability(20, 1))
                || (rt.equals("Sample Data") && cap.hasCapability(9, 1)))
            {
                // Each root's order is its index in ObjectTypes.ALL, so skipped types leave gaps
                // in the ordering.
                createProjectRoot(_project, rt, i);
                order = i + 1;
            }
        }

        try
        {
            // Create files in project
            createFile(_project, POM_FILE, order++);
            createFile(_project, "assembly.xml", order++);
        }
        catch (IOException e)
        {
            // Template read failures are wrapped so configure can report them through
            // CoreException.
            throw new CoreException(new Status(Status.OK,
                                               "com.valtano.transform.runtime",
                                               Messages.ProjectNature_ErrorCreatingPom,
                                               e));
        }

        if (_projectProperties != null)
        {
            // This one save persists the VERSION, ROOT and ORDER values written above.
            _projectProperties.saveProperties(_project);
        }
    }

    @Override
    public void deconfigure() throws CoreException
    {
    }

    @Override
    public IProject getProject()
    {
        return _project;
    }

    @Override
    public void setProject(IProject project)
    {
        this._project = project;
    }

}
