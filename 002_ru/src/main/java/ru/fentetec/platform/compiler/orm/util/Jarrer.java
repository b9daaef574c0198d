package ru.fentetec.platform.compiler.orm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class Jarrer {

    /**
     * Static and overwritten by every call that reads a manifest, so concurrent jar calls share
     * it.
     */
    private static Properties jarManifestProperties;

    /**
     *
     * @param jarName
     *            name of the jar file, created in jarDir
     * @param jarDir
     *            destination directory for jar operation
     * @param files
     *            files that are subjected to JAR operation
     * @return returns true, if everything goes OK, otherwise returns false
     */

    public static boolean jar(final String jarName, final File jarDir, final File[] files) {
        return jar(new File(jarDir.getAbsoluteFile(), jarName), files);
    }

    /**
     *
     * @param jarName
     *            jar file to create
     * @param files
     *            files that are subjected to JAR operation
     * @return returns true, if everything goes OK, otherwise returns false
     */
    public static boolean jar(final File jarName, final File[] files) {

        return jar(jarName, null, files);
    }

    /**
     *
     * @param jarFile
     *            jar file to create
     * @param manifestFile
     *            manifest properties file, may be null
     * @param files
     *            files that are subjected to JAR operation
     * @param roots
     *            folders whose files are entered by their path below the folder (package folders)
     * @return returns true, if everything goes OK, otherwise returns false
     */
    public static boolean jar(final File jarFile, final File manifestFile, final File[] files, final File... roots) {

        Manifest manifest = null;

        JarOutputStream jarOut = null;

        try {

            if ((manifestFile != null) && manifestFile.exists()) {
                jarManifestProperties = new Properties();
                try (InputStream manifestIn = new FileInputStream(manifestFile)) {
                    jarManifestProperties.load(manifestIn);
                }
                String mainClassName = jarManifestProperties.getProperty("Main-Class");
                System.out.println("Manifest Main-Class: " + mainClassName);

                manifest = new Manifest();
                manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
                // Only Main-Class is copied from the properties file; other properties are
                // ignored.
                manifest.getMainAttributes().putValue("Main-Class", mainClassName);

            } else {
                System.out.println("Manifest file is null or does not exist!");
                System.out.println("Creating new manifest file...");
                manifest = new Manifest();
            }

            Attributes att = manifest.getMainAttributes();
            Set<Map.Entry<Object, Object>> entries = att.entrySet();

            Iterator<Map.Entry<Object, Object>> i = entries.iterator();

            while (i.hasNext()) {
                System.out.println("Manifest attribute:>> " + i.next().toString());
            }

            // Opened outside try-with-resources; on an IOException during writing the stream stays
            // open.
            OutputStream fileOut = new FileOutputStream(jarFile);

            jarOut = new JarOutputStream(fileOut, manifest);

            for (File file : files) {
                writeToJar(file, entryName(file, roots), jarOut);
            }

            jarOut.flush();
            jarOut.close();

            return true;

        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }

    }

    /**
     * Casts the length to int, so files of 2 GB or more break; a single read call may also fill
     * fewer bytes than the array holds.
     */
    private static byte[] getFileBytes(final File file) throws IOException,
            FileNotFoundException {
        long fileSize = file.length();
        byte[] arr = new byte[(int) fileSize];
        try (FileInputStream fileIn = new FileInputStream(file)) {
            fileIn.read(arr);
        }
        return arr;
    }

    /** The path of file below the first root that holds it, else its bare name. */
    private static String entryName(final File file, final File[] roots) {
        for (File root : roots) {
            String rootPath = root.getAbsolutePath() + File.separator;
            if (file.getAbsolutePath().startsWith(rootPath)) {
                return file.getAbsolutePath().substring(rootPath.length()).replace(File.separatorChar, '/');
            }
        }
        return file.getName();
    }

    private static void writeToJar(final File file, final String fileName, final JarOutputStream jarOut) throws IOException,
            FileNotFoundException {

        byte[] fileBytes = file.isDirectory() ? new byte[0] : getFileBytes(file);

        System.out.println("Adding file..." + fileName);

        JarEntry entry = new JarEntry(file.isDirectory() ? fileName + "/" : fileName);
        jarOut.putNextEntry(entry);
        jarOut.write(fileBytes);
        jarOut.flush();

        // Directories are recursed after their own entry is written; listFiles returns null on an
        // I/O error and would throw here.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                writeToJar(child, fileName + "/" + child.getName(), jarOut);
            }
        }
    }

    public static void main(final String[] args) {

        // args[0] - jar name
        // args[1] - jar source dir
        // args[2] - Manifest file
        // args[3...] - files to add

        if (args.length < 3) {
            System.out.println("Usage: % java Jarrer <JAR name> <JAR source dir> <Manifest file> < file> [< file>...]");
        } else {

            // getting jar name
            String jarName = args[0];

            // getting jar file source dir
            File jarDir = new File(args[1]);

            // Manifest file
            File manifestFile = new File(args[2]);

            // constructing collection of passed file names for JAR operation
            List<File> list = new ArrayList<File>();

            for (int i = 3; i < args.length; i++) {
                list.add(new File(args[i]));
            }

            // collection of files (constructed from file names)
            File[] files = new File[0];
            files = list.toArray(files);

            // JAR operation
            boolean opSuccessful = jar(new File(jarDir.getAbsoluteFile(), jarName), manifestFile, files);

            // output to the screen
            System.out.println("JAR operation for file \""
                    + jarDir.getName()
                    + "\" was "
                    + (opSuccessful ? "" : "not ")
                    + "successful");
        }
    }
}
