package com.valtano.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils
{
    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true if the file no longer exists
     */
    public static boolean deleteFile(File file)
    {
        // A null or missing file counts as already deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        // Children go first because a folder must be empty to be deleted, and a child that stays
        // makes the final delete return false. listFiles gives null on an I/O error; then only the
        // folder itself is tried.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * @return the file's contents read in the default encoding
     */
    public static String getStringFromFile(File file) throws IOException
    {
        return org.apache.commons.io.FileUtils.readFileToString(file, Util.getEncodingOrDefault(null));
    }

    /**
     * Writes the string to the file in the given encoding (default if null), replacing what was
     * there.
     */
    public static void putStringToFile(File file, String str, String encoding) throws IOException
    {
        org.apache.commons.io.FileUtils.writeStringToFile(file, str, Util.getEncodingOrDefault(encoding));
    }

    /**
     * Writes the bytes to the file, replacing what was there.
     */
    public static void putBytesToFile(File file, byte[] bytes) throws IOException
    {
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, bytes);
    }

    /**
     * @return the name without its last extension ("a.b.xml" gives "a.b"); a name that starts
     *         with its only dot is kept whole. Folders in the path are kept.
     */
    public static String removeExtension(String name)
    {
        if (name == null) {
            return null;
        }
        // Either separator counts, so Windows and Unix paths are handled alike.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        // A dot that is first in the last name part, or that sits in a folder name, is no
        // extension. "dir.x/file" and ".profile" come back unchanged, while "a/b.xml" gives "a/b".
        if (dot <= slash + 1) {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * Moves a file to a new name, replacing a file already there; works across file systems.
     *
     * @return true if the file was moved
     */
    public static boolean renameFileTo(File from, File to)
    {
        // A plain rename is tried first. Files.move then covers moves across file systems and an
        // existing target.
        if (from.renameTo(to)) {
            return true;
        }
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the file of a "file:" URL
     * @throws IllegalArgumentException if the URL is not a file URL
     */
    public static File urlToFile(URL url)
    {
        if (!"file".equalsIgnoreCase(url.getProtocol())) {
            throw new IllegalArgumentException("Not a file URL: " + url);
        }
        // toURI fails on unencoded spaces, and new File(URI) rejects a URI with an authority part.
        // The fallback decodes the path by hand, which leaves out any host.
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            // URLs with unencoded spaces or an authority part
            try {
                return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e1) {
                // UTF-8 is always supported, so this cannot happen.
                throw Util.impossible(e1);
            }
        }
    }

    /**
     * Opens the URL for reading; a file URL is opened directly so that no connection cache keeps
     * the file locked.
     */
    public static InputStream openStream(URL url) throws IOException
    {
        // Other URLs go through the URL's own stream handler.
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            return new FileInputStream(urlToFile(url));
        }
        return url.openStream();
    }
}
