package com.valtano.transform.runtime;

import com.valtano.util.FileUtils;
import com.valtano.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class for exporting a data structure and associated project files and inputs
 * and outputs to run that data structure.
 * 
 */
public class ProjectExporter {
    public static final boolean DATA_PROJECT = true;

    /**
     * Opens a stream on the file. The overload below closes it after copying.
     */
    protected void addToZipFile(File file, ZipOutputStream zos, String dir)
            throws IOException {
        FileInputStream fis = new FileInputStream(file);
        addToZipFile(fis, file.getName(), zos, dir);
    }

    /**
     * The entry name is dir + "/" + fileName. For example, "Proj/Maps" and "a.map" give
     * "Proj/Maps/a.map". The stream is closed after the entry is written.
     */
    protected void addToZipFile(InputStream stream, String fileName,
            ZipOutputStream zos, String dir) throws IOException {
        ZipEntry zipEntry = new ZipEntry(dir + "/" + fileName);
        zos.putNextEntry(zipEntry);

        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 only at the end of the stream. A read of 0 bytes writes nothing and the
        // loop keeps going.
        while ((len = stream.read(buffer)) >= 0) {
            zos.write(buffer, 0, len);
        }
        zos.closeEntry();
        stream.close();
    }

    /**
     * Unreadable files and folders are skipped without error. Each directory's name is appended to
     * dir. With dir null, META-INF/x becomes entry "META-INF/x".
     */
    protected void processFiles(File file, ZipOutputStream zos, String dir)
            throws IOException {
        if (!file.canRead())
            return;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File myFile : files) {
                processFiles(myFile, zos,
                        dir == null ? file.getName() : dir + "/"
                                + file.getName());
            }
            return;
        }
        addToZipFile(file, zos, dir);
    }

    /**
     * Creates a zip file from the given project. This is commonly seen when
     * exporting data projects, but can be used for other purposes where the
     * entire project is to be shipped in one step
     * 
     * @throws IOException
     */
    public URL createZipFile(URL projectUrl, String projectName,
            String originalProjectName, boolean dataProject) throws IOException {

        return createZipFile(projectUrl, projectName, originalProjectName,
                dataProject, null);
    }

    /**
     * Same as above this one allows a different name for the archive than the
     * project
     * 
     * @throws IOException
     */
    public URL createZipFile(URL projectUrl, String projectName,
            String originalProjectName, boolean dataProject, String archiveName)
            throws IOException {

        // Compute where we will put the temp zip file
        File temp = File.createTempFile("tdmtemp", null);
        // The temp file exists only to locate the temp directory and is deleted right away.
        File parent = temp.getParentFile();
        temp.delete();

        if (archiveName == null) {
            archiveName = projectName;
        }

        File datapackFile = new File(parent, archiveName + ".zip");
        // Any earlier archive with the same name in the temp directory is removed first.
        datapackFile.delete();

        FileOutputStream fos = new FileOutputStream(datapackFile);
        ZipOutputStream zos = new ZipOutputStream(fos);

        File projectDir = null;
        try {
            String projectUrlStr = projectUrl.toString();
            projectDir = new File(new URI(projectUrlStr));
        } catch (Exception ex) {
            Util.impossible("Problem with URL: " + projectUrl, ex);
        }

        // Entries for a data project sit at the archive root, with no project-name folder. Only
        // META-INF and the project-named folder are included.
        if (dataProject) {
            // For the data package, we skip the project files and trim the
            // top level
            // directory
            processFiles(new File(projectDir, "META-INF"), zos, null);
            processFiles(new File(projectDir, projectName), zos, null);
        } else {

            if (originalProjectName != null) {
                // Data pack (with a possibly different name) - we have to hack
                // .project file
                String projectContent = FileUtils.getStringFromFile(new File(
                        projectDir, ".project"));
                // Every occurrence of the old name in .project is replaced, not just the name
                // element. getBytes uses the platform default charset.
                projectContent = projectContent.replace(originalProjectName,
                        projectName);
                ByteArrayInputStream bas = new ByteArrayInputStream(
                        projectContent.getBytes());
                addToZipFile(bas, ".project", zos, projectName);
            } else {
                processFiles(new File(projectDir, ".project"), zos, projectName);
            }

            processFiles(new File(projectDir, "Structures"), zos, projectName);
            processFiles(new File(projectDir, "Maps"), zos, projectName);
            processFiles(new File(projectDir, "Namespace Containers"), zos,
                    projectName);
            processFiles(new File(projectDir, "Databases"), zos, projectName);
            processFiles(new File(projectDir, "Reports"), zos, projectName);
        }

        // Closing writes the zip directory, so the archive is complete only after this call.
        zos.close();

        // The archive is deleted when the JVM exits, so callers must copy it if they need it
        // longer.
        datapackFile.deleteOnExit();

        return datapackFile.toURI().toURL();
    }

}
