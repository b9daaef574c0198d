/*
 * Gives callers access to files and directories, with each path resolved against a root directory
 * and checked against that root and a list of permitted base directories before use. initialize
 * must run first, because it sets the separator character, the wildcard marker, the
 * parent-reference pattern and the permitted directories that every later call relies on. Open
 * files and directories are addressed by integer handles kept in two maps, one by handle and one
 * by resolved path; openFile, openDirectory, the close methods and remove keep both in step. read,
 * getLine, write, seek and flush act on a handle's RandomAccessFile, and getLine and seek share a
 * per-handle read-ahead buffer.
 */
package ru.fentetec.platform.business.runtime.fio;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.core.sc_mgr;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * The unqualified FileNotFoundException, IOException and InvalidOperationException resolve to this
 * package's own types, since no import names them, so the catch blocks name the java.io exceptions
 * in full and rethrow them as the package's types.
 */
public class FileManager {
    /**
     * openFile accepts only these six mode strings; any other non-empty mode is rejected there,
     * and a null or empty mode becomes READ_MODE.
     */
    public static final String READ_MODE = "r";
    public static final String READ_WRITE_MODE = "r+";
    public static final String WRITE_MODE = "w";
    public static final String REWRITE_MODE = "w+";
    public static final String APPEND_MODE = "a";
    public static final String APPEND_WRITE_MODE = "a+";
    public static final String LF = "\n";
    public static final String CR = "\r";

    /**
     * SELFDIR lets check_path strip a trailing separator-dot, and DRIVETAG makes makeName treat a
     * path such as "C:..." as absolute.
     */
    private static final char SELFDIR = '.';
    private static final char DRIVETAG = ':';
    /**
     * check_path splits baseDir on this to get the permitted directory entries.
     */
    private static final String SEPARATOR = ";";
    /**
     * When initialize finds this marker in baseDir it removes it and sets checkFlag, so check_path
     * accepts any path under rootDir even when the caller passes chkPath false.
     */
    private static final String CHECKDIR = "<CHECK_ROOT>";

    private static final ILogger log = Logger.getLogger(FileManager.class);

    /**
     * Both maps hold the same FileInfo objects; filesByPath keeps a list because one resolved path
     * can be open under several handles, which remove closes together.
     */
    private Map<Integer, FileInfo> filesByHandle = new HashMap<>();
    private Map<String, List<FileInfo>> filesByPath = new HashMap<>();

    private String rootDir = "";
    private String baseDir = "";
    /**
     * These defaults are replaced by initialize: maskStr is three separators marking where a
     * wildcard pattern starts in listFiles, and parentDir is the separator followed by "..".
     */
    private char slash = '/';
    private String maskStr = "///";
    private String parentDir = "";
    private boolean checkFlag;

    private int nextHandle = 1;

    /**
     * Per-handle state: raf stays null for directory handles and for a directory opened in read
     * mode, and buffer holds bytes getLine has read from the file but not yet returned.
     */
    private class FileInfo {
        public String filePath;

        public File file;
        public RandomAccessFile raf;
        public String mode;

        public int handle;

        public byte[] buffer;

        @Override
        public String toString() {
            return filePath;
        }
    }

    /**
     * Always returns 1; the last three parameters are ignored. Example with "<CHECK_ROOT>" as the
     * marker: baseDir "/a/;<CHECK_ROOT>;/b/" gives i = 4, bdir ";/b/", and after dropping the
     * separator that follows the marker baseDir becomes "/a/;/b/" with checkFlag true.
     */
    public Integer initialize(String rootDir, String baseDir, char slash, @SuppressWarnings("unused") String execcmd, @SuppressWarnings("unused") String logname, @SuppressWarnings("unused") Integer dlevel) {
        this.slash = slash;
        maskStr = new String(new char[]{slash, slash, slash});
        parentDir = slash + "..";

        this.rootDir = rootDir;

        int i = baseDir.indexOf(CHECKDIR);
        if (i >= 0) {
            String bdir = baseDir.substring(i + CHECKDIR.length());
            // A marker at the start keeps everything after it, including a leading separator;
            // check_path then skips the resulting empty entry, and a bare marker leaves baseDir as
            // ".".
            if (i == 0) {
                this.baseDir = bdir;
                if (this.baseDir.isEmpty()) {
                    this.baseDir = ".";
                }
            } else {
                this.baseDir = baseDir.substring(0, i);
                if (!bdir.isEmpty()) {
                    bdir = bdir.substring(1);
                    if (!bdir.isEmpty())
                        this.baseDir += bdir;
                }
            }
            checkFlag = true;
        } else {
            this.baseDir = baseDir;
            checkFlag = false;
        }
        return 1;
    }

    /**
     * Returns the entry names of a directory sorted by name, optionally filtered by a wildcard
     * after the maskStr marker. flag 1 and 5 keep only files, 2 and 6 only directories, 0, 3, 4
     * and 7 keep everything, and any other value yields an empty list.
     */
    public List<String> listFiles(String dirPath, boolean chkPath, int flag)
            throws AccessDeniedException, FileNotFoundException,
            InvalidOperationException, IOException {

        if (log.isDebugEnabled()) log.debug("listFiles: " + dirPath);

        int indexOfMASKSTR = 0;
        String mask = "*";
        ArrayList<String> list = new ArrayList<>();

        try {
            dirPath = makeName(dirPath);
            // The path is checked while any wildcard suffix is still attached, and with scan false
            // so the whole path is matched against the base directories.
            check_path(dirPath, rootDir, chkPath, false);

            indexOfMASKSTR = dirPath.lastIndexOf(maskStr);
            if (indexOfMASKSTR > 0) {
                mask = dirPath.substring(indexOfMASKSTR + maskStr.length());
                dirPath = dirPath.substring(0, indexOfMASKSTR);

                if (log.isDebugEnabled())
                    log.debug("listFiles: Path has wildcards!!! Dir='" + dirPath + "' Wildcards='" + mask + "'");

                if (mask.length() <= 0) {
                    if (log.isDebugEnabled())
                        log.debug("listFiles: Wildcards is empty. Replace with '*'");
                    mask = "*";
                }
                // Only '*' and '?' are translated; every other character goes into the regular
                // expression as it stands, so "*.txt" becomes "^.*.txt$" and is matched against
                // the whole name.
                mask = "^" + mask.replace("*", ".*").replace("?", ".") + "$";

                if (log.isDebugEnabled())
                    log.debug("listFiles: Replace Wildcards with Regular Expresion ='" + mask + "'");
            }
            File dir = new File(dirPath);
            if (!dir.exists())
                throw new FileNotFoundException("Directory does not exist: " + dir.getName());
            if (!dir.isDirectory())
                throw new InvalidOperationException("'" + dir.getName() + "' is not a directory path");

            File[] sort_dir = dir.listFiles();
            // Sorting uses String.compareTo, so ordering is case-sensitive and by character code.
            Arrays.sort(sort_dir, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    return file1.getName().compareTo(file2.getName());
                }
            });
            for (File file : sort_dir) {
                String name = file.getName();
                if (indexOfMASKSTR > 0) {
                    if (!name.matches(mask))
                        continue;
                }
                switch (flag) {
                    case 1:
                        if (file.isFile()) list.add(name);
                        break;
                    case 2:
                        if (file.isDirectory()) list.add(name);
                        break;
                    case 5:
                        if (file.isFile()) list.add(name);
                        break;
                    case 6:
                        if (file.isDirectory()) list.add(name);
                        break;
                    case 0:
                    case 3:
                    case 4:
                    case 7:
                        list.add(name);
                        break;
                    default:
                        break;
                }
            }
        } catch (RuntimeException e) {
                log.error("listFiles: " + e.getMessage());
                throw new IOException(e);
        }
        if (log.isDebugEnabled()) log.debug("listFiles: \n" + list + "\n");

        return list;
    }

    /**
     * Copies a directory tree, a file into a directory under its own name, or a file onto a file
     * path. When the destination file exists and rewrite is false, the source bytes are appended
     * to it instead. Returns the source file's length for file copies and 0 for a directory copy.
     */
    public long copy(String srcPath, String dstPath, boolean rewrite, boolean pChk)
            throws AccessDeniedException, FileNotFoundException, IOException {

        if (log.isDebugEnabled()) {
            String mode = (rewrite ? "rewrite" : "append");
            log.debug("copy: '" + srcPath + "' to '" + dstPath + "' with " + mode);
        }
        try {
            srcPath = makeName(srcPath);
            dstPath = makeName(dstPath);

            File srcFile = new File(srcPath);
            File dstFile = new File(dstPath);
            // The source is checked with scan true, so for the base-directory match its last path
            // component is dropped; directory destinations are checked whole.
            check_path(srcPath, rootDir, pChk, true);

            if (srcFile.isDirectory()) {
                check_path(dstPath, rootDir, pChk, false);
                FileUtils.copyDirectory(srcFile, dstFile);
                return 0L;
            } else {
                if (dstFile.isDirectory()) {
                    check_path(dstPath, rootDir, pChk, false);
                    // Example: source "/root/in/a.txt" into directory "/root/out" gives
                    // destination "/root/out/a.txt".
                    int i = srcPath.lastIndexOf(slash);
                    String srcName;
                    if (i == -1)
                        srcName = srcPath;
                    else
                        srcName = srcPath.substring(i + 1);
                    dstPath += slash + srcName;

                    dstFile = new File(dstPath);
                    FileUtils.copyFile(srcFile, dstFile);
                } else {
                    check_path(dstPath, rootDir, pChk, true);
                    if (!dstFile.exists() || rewrite) {
                        FileUtils.copyFile(srcFile, dstFile);
                    } else {
                        // append transfer
                        FileChannel ic = new FileInputStream(srcFile)
                                .getChannel();
                        FileChannel oc = new FileOutputStream(dstFile, true)
                                .getChannel();
                        // Transfers the whole source starting at offset 0; the output stream was
                        // opened in append mode, so the bytes land after the destination's
                        // existing content.
                        ic.transferTo(0, ic.size(), oc);
                        ic.close();
                        oc.close();
                    }
                }
                return srcFile.length();
            }
        } catch (java.io.FileNotFoundException e) {
            log.error("copy: " + e.getMessage());
            throw new FileNotFoundException(e.getMessage());
        } catch (java.io.IOException e) {
            log.error("copy: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("copy: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Moves a file or directory. A directory may not be moved into its own subtree, a file moved
     * onto a directory keeps its name, and a file target must have an existing parent directory.
     * An existing target file is deleted first, because FileUtils.moveFile refuses an existing
     * destination.
     */
    public void rename(String oldPath, String newPath, boolean chkPath)
            throws AccessDeniedException, FileNotFoundException,
            InvalidOperationException, IOException {

        if (log.isDebugEnabled()) log.debug("rename: '" + oldPath + "' to '" + newPath);

        try {
            oldPath = makeName(oldPath);
            newPath = makeName(newPath);

            File oldFile = new File(oldPath);
            File newFile = new File(newPath);

            check_path(oldPath, rootDir, chkPath, true);

            if (!oldFile.exists())
                throw new FileNotFoundException("Directory does not exist: " + oldFile.getName());

            if (oldFile.isDirectory()) {
                check_path(oldPath, rootDir, chkPath, false);
                check_path(newPath, rootDir, chkPath, false);
                // Example: old "/r/a", new "/r/a/b/c"; checkNesting walks "/r/a/b" then "/r/a",
                // finds the old directory, and the move is refused.
                if (checkNesting(oldFile, newFile))
                    throw new InvalidOperationException("Unable to rename '" + oldPath + "' to '" + newPath);
                FileUtils.moveDirectory(oldFile, newFile);
                return;
            } else {
                if (newFile.isDirectory()) {
                    check_path(newPath, rootDir, chkPath, false);
                    int i = oldPath.lastIndexOf(slash);
                    String srcName;
                    if (i == -1)
                        srcName = oldPath;
                    else
                        srcName = oldPath.substring(i + 1);
                    newPath += slash + srcName;
                    newFile = new File(newPath);
                } else {
                    check_path(newPath, rootDir, chkPath, true);
                    File newDir = newFile.getParentFile();
                    if (newDir != null && !newDir.exists())
                        throw new FileNotFoundException("Directory does not exist: " + newDir.getName());
                }
                // Paths that differ only in letter case compare equal here, so such a rename
                // leaves the file untouched.
                if (!newFile.getPath().equalsIgnoreCase(oldFile.getPath())) {
                    if (newFile.isFile()) newFile.delete();
                    FileUtils.moveFile(oldFile, newFile);
                }
            }
        } catch (java.io.IOException e) {
            log.error("rename: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("rename: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Deletes a file or an empty directory and returns File.delete's result. Handles still open on
     * the path are closed first but stay registered in both maps, so later calls on them find a
     * null raf.
     */
    public boolean remove(String path, boolean chkPath)
            throws AccessDeniedException, FileNotFoundException,
            InvalidOperationException, IOException {

        if (log.isDebugEnabled()) log.debug("remove: " + path);

        try {
            if (path != null) {
                path = makeName(path);
                check_path(path, rootDir, chkPath, true);
            }
            // close files still open on this path
            if (filesByPath.containsKey(path)) {
                List<FileInfo> list = filesByPath.get(path);
                for (FileInfo fi : list) {
                    try {
                        closeFileOrDirectory(fi.handle, false);
                    } catch (InvalidFileHandleException e) {
                    		// ignore
                    }
                }
            }
            File file = new File(path);
            if (!file.exists())
                throw new FileNotFoundException("File does not exists: " + path);
            // A non-empty directory is refused rather than deleted recursively.
            if (file.isDirectory()
                    && file.listFiles().length > 0)
                throw new InvalidOperationException("Directory is not empty: " + path);
            return file.delete();
        } catch (java.io.IOException e) {
            log.error("remove: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("remove: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Creates the directory with any missing parents; File.mkdirs returns false when the directory
     * already exists or cannot be created.
     */
    public boolean makeDirectory(String path, boolean chkPath) throws AccessDeniedException, IOException {
        if (log.isDebugEnabled()) log.debug("makeDirectory: " + path);

        try {
            if (path != null) {
                path = makeName(path);
                check_path(path, rootDir, chkPath, true);
            }
            File file = new File(path);
            return file.mkdirs();
        } catch (RuntimeException e) {
            log.error("makeDirectory: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Resolves and checks a path without opening it; a path that is not an existing directory is
     * checked with scan true, so its last component is ignored in the base-directory match.
     */
    public File getFile(String path, boolean chkPath) throws AccessDeniedException, IOException {
        if (log.isDebugEnabled()) log.debug("getFile: " + path);

        try {
            File f = null;
            path = makeName(path);
            f = new File(path);
            if (log.isDebugEnabled()) {
                log.debug("getFile: [" + path + "] exists: " + f.exists());
                log.debug("getFile: [" + path + "] is directory: " + f.isDirectory());
            }
            check_path(path, rootDir, chkPath, !f.isDirectory());

            return f;
        } catch (RuntimeException e) {
            log.error("getFile: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Registers a directory handle with no RandomAccessFile; mask and flag are ignored, and read
     * or getLine on the handle fail because raf is null.
     */
    public int openDirectory(String path, @SuppressWarnings("unused") String mask, boolean chkPath, @SuppressWarnings("unused") int flag)
            throws AccessDeniedException, FileNotFoundException, IOException {

        if (log.isDebugEnabled()) log.debug("openDirectory: " + path);

        try {
            if (path != null) {
                path = makeName(path);
                check_path(path, rootDir, chkPath, false);
            }
            FileInfo fi = new FileInfo();
            fi.filePath = path;
            fi.file = new File(path);
            if (!fi.file.exists())
                throw new FileNotFoundException("Directory does not exist: " + fi.file.getName());
            return addFileInfo(fi);
        } catch (RuntimeException e) {
            log.error("openDirectory: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Closes the handle and removes it from both maps, the same as closeFile.
     */
    public void closeDirectory(int handle) throws InvalidFileHandleException, IOException {
        if (log.isDebugEnabled()) log.debug("closeDirectory: " + handle);

        try {
            closeFileOrDirectory(handle, true);
        } catch (java.io.IOException e) {
            log.error("closeDirectory: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("closeDirectory: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Returns false when the file already exists, as File.createNewFile does.
     */
    public boolean createFile(String path, boolean chkPath) throws AccessDeniedException, IOException {
        if (log.isDebugEnabled()) log.debug("createFile: " + path);

        try {
            if (path != null) {
                path = makeName(path);
                check_path(path, rootDir, chkPath, true);
            }
            File file = new File(path);
            return file.createNewFile();
        } catch (java.io.IOException e) {
            log.error("createFile: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("createFile: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Opens a file handle in one of the six modes. "r" needs an existing file; "r+" also needs one
     * but opens read-write; "w" and "w+" create or truncate; "a" creates and positions at the end
     * once at open; "a+" creates and starts at offset 0. Every non-read mode opens the file
     * read-write.
     */
    public int openFile(String path, String mode, boolean chkPath, boolean bufferedOutput)
            throws AccessDeniedException, FileNotFoundException,
            InvalidOperationException, IOException {

        if (log.isDebugEnabled()) log.debug("openFile: " + path + " mode: " + mode);

        try {
            if (path != null) {
                path = makeName(path);
                check_path(path, rootDir, chkPath, true);
            }
            FileInfo fi = new FileInfo();
            fi.filePath = path;
            fi.file = new File(path);

            if (mode != null && !mode.isEmpty()) {
                if (!READ_MODE.equals(mode)
                        && !READ_WRITE_MODE.equals(mode)
                        && !WRITE_MODE.equals(mode)
                        && !REWRITE_MODE.equals(mode)
                        && !APPEND_MODE.equals(mode)
                        && !APPEND_WRITE_MODE.equals(mode)) {
                    throw new InvalidOperationException("Invalid file mode [" + mode + "]");
                }
                fi.mode = mode;
            } else
                fi.mode = READ_MODE;

            if (!fi.file.exists()) {
                // A missing file whose ancestor path is a regular file is reported as a bad name
                // before the mode check.
                if (!checkParentDirectory(fi.file))
                    throw new IOException("Incorrect file name " + path);
                if (READ_MODE.equals(fi.mode)
                        || READ_WRITE_MODE.equals(fi.mode)) {
                    throw new FileNotFoundException(fi.filePath);
                }
            }

            // A directory opened in read mode gets a handle with no raf, like openDirectory.
            if (READ_MODE.equals(fi.mode)) {
                if (!fi.file.isDirectory())
                    fi.raf = new RandomAccessFile(fi.file, READ_MODE);
            } else {
                // Write modes refuse directories and any path ending in the separator; a path
                // ending in dot-separator is reported as a bad mode instead of a directory.
                if (fi.file.isDirectory() || path.endsWith(String.valueOf(slash))) {
                    if (!path.endsWith(String.valueOf("." + slash)))
                        throw new IOException("File is a directory " + path);
                    else
                        throw new InvalidOperationException("Invalid file mode [" + fi.mode + "]");
                }
                // With bufferedOutput the handle gets a BufferedRandomAccessFile built with 8192
                // as its second argument, and only such handles do anything on flush.
                if (bufferedOutput) {
                    fi.raf = new BufferedRandomAccessFile(fi.file, 8192);
                } else {
                    fi.raf = new RandomAccessFile(fi.file, "rw");
                }
                // The RandomAccessFile constructor has already created a missing file, so exists
                // is true here and "w" and "w+" always truncate to zero length.
                boolean clear = (WRITE_MODE.equals(fi.mode) || REWRITE_MODE.equals(fi.mode)) && fi.file.exists();
                if (clear)
                    fi.raf.setLength(0);
                // Only "a" moves to the end, and only once: later writes go to the current
                // position, which seek can move.
                if (APPEND_MODE.equals(fi.mode))
                    fi.raf.seek(fi.raf.length());
            }

            return addFileInfo(fi);

        } catch (java.io.FileNotFoundException e) {
            log.error("openFile: " + e.getMessage());
            throw new FileNotFoundException(e.getMessage());
        } catch (java.io.IOException e) {
            log.error("openFile: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("openFile: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Closes the handle's file and removes it from both maps; closing an unknown handle throws
     * InvalidFileHandleException.
     */
    public void closeFile(int handle) throws InvalidFileHandleException, IOException {
        if (log.isDebugEnabled()) log.debug("closeFile: " + handle);

        try {
            closeFileOrDirectory(handle, true);
        } catch (java.io.IOException e) {
            log.error("closeFile: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("closeFile: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Closes every registered handle, removing entries through the iterator, which is why
     * closeFileOrDirectory is called with false here. An unknown handle is still dropped from the
     * handle map, while an entry whose close throws an I/O error stays registered in both maps.
     */
    public void closeAllFiles() {
        if (log.isDebugEnabled()) log.debug("closeAllFiles");

        Iterator<FileInfo> itr = filesByHandle.values().iterator();
        while (itr.hasNext()) {
            try {
                FileInfo fi = itr.next();
                closeFileOrDirectory(fi.handle, false);
                itr.remove();
                List<FileInfo> fis = filesByPath.get(fi.filePath);
                fis.remove(fi);
                if (fis.isEmpty()) {
                    filesByPath.remove(fi.filePath);
                }
            } catch (InvalidFileHandleException e) {
                log.error("closeAllFiles: " + e.getMessage());
                itr.remove();
            } catch (java.io.IOException e) {
                log.error("closeAllFiles: " + e.getMessage());
            } catch (RuntimeException e) {
                log.error("closeAllFiles: " + e.getMessage());
            }
        }
    }

    /**
     * Reads up to length bytes from the current position with a single RandomAccessFile.read.
     * Length 0 means the file's total length, not the bytes remaining: with a 100-byte file and
     * the pointer at 40, the buffer is 100 bytes, read returns 60, and a 60-byte copy is returned.
     * End of file gives an empty array. Bytes held in fi.buffer by getLine are not returned here.
     */
    public byte[] read(int handle, int length) throws InvalidFileHandleException, InvalidOperationException, IOException {
        if (log.isDebugEnabled()) log.debug("read: " + handle + ", " + length);

        FileInfo fi = getFileInfo(handle);

        if (fi.raf == null)
            throw new InvalidOperationException("RandomAccessFile is null");

        try {
            RandomAccessFile raf = fi.raf;

            int length_ = length;
            if (length_ == 0)
                length_ = (int) raf.length();

            byte[] buffer = new byte[length_];
            int count = raf.read(buffer);

            byte[] result;
            if (count > 0) {
                if (count < length_) {
                    result = Arrays.copyOf(buffer, count);
                } else {
                    result = buffer;
                }
            } else {
                result = new byte[0];
            }
            return result;

        } catch (java.io.IOException e) {
            log.error("read: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("read: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Returns the next line including its trailing '\n', or the remaining bytes without one at end
     * of file, and an empty array once nothing is left. Because the file is read in 32767-byte
     * chunks, bytes past the returned line are kept in fi.buffer and consumed first on the next
     * call. Example for "ab\ncd": the first call returns "ab\n" and keeps "cd", the second returns
     * "cd", the third returns an empty array.
     */
    public byte[] getLine(int handle) throws InvalidFileHandleException, InvalidOperationException, IOException {
        if (log.isDebugEnabled()) log.debug("getLine: " + handle);

        FileInfo fi = getFileInfo(handle);

        if (fi.raf == null)
            throw new InvalidOperationException("RandomAccessFile is null");

        try {
            try {
                byte[] bfLeft = fi.buffer;
                //check buffer data for presence of <LF>
                if (bfLeft != null) {
                    int n = bfLeft.length;
                    int i = 0;
                    for (; i < n; i++) {
                        if (bfLeft[i] == '\n') {
                            if (i == 0) {
                                if (i + 1 < n)
                                    fi.buffer = Arrays.copyOfRange(bfLeft, i + 1, n);
                                else
                                    fi.buffer = null;
                                return Arrays.copyOfRange(bfLeft, i, i + 1);
                            }
                            if (i != n - 1)
                                fi.buffer = Arrays.copyOfRange(bfLeft, i + 1, n);
                            else
                                fi.buffer = null;
                            return Arrays.copyOfRange(bfLeft, 0, i + 1);
                        }
                    }
                }
                // read one chunk of file data and look for <LF>
                byte[] bf = new byte[32767];
                byte[] bfTemp = null;
                byte[] bfLarge = null;
                int n;
                while ((n = fi.raf.read(bf)) != -1) {
                    bfTemp = Arrays.copyOfRange(bf, 0, n);
                    int i = 0;
                    for (; i < n; i++) {
                        if (bf[i] == '\n') {
                            if (i == 0 && bfLarge == null) {
                                if (i + 1 < n)
                                    fi.buffer = Arrays.copyOfRange(bf, i + 1, n);
                                else
                                    fi.buffer = null;
                                if (bfLeft != null)
                                    return ArrayUtils.addAll(bfLeft, Arrays.copyOfRange(bf, 0, i + 1));
                                else
                                    return Arrays.copyOfRange(bf, i, i + 1);
                            }
                            if (i != n - 1)
                                fi.buffer = Arrays.copyOfRange(bf, i + 1, n);
                            else
                                fi.buffer = null;
                            if (bfLeft != null) {
                                if (bfLarge != null)
                                    return ArrayUtils.addAll(bfLeft, ArrayUtils.addAll(bfLarge, Arrays.copyOfRange(bf, 0, i + 1)));
                                else
                                    return ArrayUtils.addAll(bfLeft, Arrays.copyOfRange(bf, 0, i + 1));
                            } else {
                                if (bfLarge != null)
                                    return ArrayUtils.addAll(bfLarge, Arrays.copyOfRange(bf, 0, i + 1));
                                else
                                    return Arrays.copyOfRange(bf, 0, i + 1);
                            }
                        }
                    }
                    if (bfLarge != null)
                        bfLarge = ArrayUtils.addAll(bfLarge, bfTemp);
                    else
                        bfLarge = bfTemp;
                }
                // End of file reached without a '\n': whatever was accumulated, leftover bytes
                // first, is returned as the last line.
                if (bfLeft != null) {
                    if (bfLarge == null)
                        bfLarge = bfLeft;
                    else
                        bfLarge = ArrayUtils.addAll(bfLeft, bfLarge);
                }
                fi.buffer = null;
                if (bfLarge != null)
                    return bfLarge;
            } catch (EOFException e) {
                fi.buffer = null;
            }
            return new byte[0];
        } catch (java.io.IOException e) {
            log.error("getLine: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("getLine: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Writes length bytes from buffer at the current file position; a handle opened in read mode
     * is reported as an invalid handle.
     */
    public void write(int handle, byte[] buffer, int length) throws InvalidFileHandleException, IOException {
        if (log.isDebugEnabled()) log.debug("write: " + handle + ", " + buffer);

        FileInfo fi = getFileInfo(handle);

        if (fi.mode.equals(READ_MODE)) throw new InvalidFileHandleException();
        try {
            fi.raf.write(buffer, 0, length);
        } catch (java.io.IOException e) {
            log.error("write: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("write: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Only handles opened with bufferedOutput are flushed; for any other open handle this does
     * nothing.
     */
    public void flush(int handle) throws InvalidFileHandleException, IOException {
        if (log.isDebugEnabled()) log.debug("flush: " + handle);

        FileInfo fi = getFileInfo(handle);
        try {
            if (fi.raf != null && fi.raf instanceof BufferedRandomAccessFile) {
                ((BufferedRandomAccessFile) fi.raf).flush();
            }
        } catch (java.io.IOException e) {
            log.error("flush: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("flush: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Moves the file pointer and returns its new value, or -1 when the handle has no raf. Any
     * getLine read-ahead is discarded, so the next getLine reads from the new position. Origin
     * values outside 0, 1 and 2 seek to offset 0.
     */
    public long seek(int handle, long offset, int origin) throws InvalidFileHandleException, IOException {
        if (log.isDebugEnabled()) log.debug("seek: " + handle + ", " + offset + ", " + origin);

        FileInfo fi = getFileInfo(handle);

        try {
            RandomAccessFile raf = fi.raf;
            if (null != raf) {
                long pos = 0L;
                // origin: 0 - from start, 1 - from current position, 2 - from end
                switch (origin) {
                    case 0:
                        pos = offset;
                        break;
                    case 1:
                        // The raf pointer is ahead of what getLine has returned by the buffered
                        // byte count, so that count is subtracted: pointer 100, 30 bytes buffered,
                        // offset 5 gives 75.
                        pos = raf.getFilePointer() + offset;
                        if (fi.buffer != null)
                            pos -= fi.buffer.length;
                        break;
                    case 2:
                        // The offset counts backwards from the end: length 200 and offset 10 give
                        // 190.
                        pos = raf.length() - offset;
                        break;
                    default:
                        break;
                }
                raf.seek(pos);
                fi.buffer = null;
                return raf.getFilePointer();
            }
        } catch (java.io.IOException e) {
            log.error("seek: " + e.getMessage());
            throw new IOException(e);
        } catch (RuntimeException e) {
            log.error("seek: " + e.getMessage());
            throw new IOException(e);
        }
        return -1;
    }

    /**
     * A null or empty path resolves to rootDir; a path starting with the separator or with a drive
     * letter and colon is used as given; anything else is joined to rootDir. Example: rootDir
     * "/data" and "in/a.txt" give "/data/in/a.txt".
     */
    private String makeName(String path) {
        String name;

        if (path == null || path.isEmpty()) {
            name = rootDir;
        } else {
            if (path.charAt(0) == slash || (path.length() > 1 && path.charAt(1) == DRIVETAG))
                name = path;
            else
                name = rootDir + slash + path;
        }
        return name;
    }

    /**
     * Any ".." component is always refused. If flag or checkFlag is set, a path under rdir is
     * accepted at once; with flag set, any other path is refused. Otherwise the path must match a
     * base directory entry: entries ending in the separator match as a case-insensitive prefix,
     * other entries must equal the path ignoring case, and entries shorter than two characters are
     * skipped. Example: baseDir "/data/" and path "/data/a.txt" with scan true reduce to "/data",
     * and "/data/" prefixes "/data/", so the path is accepted.
     */
    private void check_path(String path, String rdir, boolean flag, boolean scan)
            throws AccessDeniedException {

        boolean b = false;
        int i, j;

        if (hasParentReference(path))
            throw new AccessDeniedException();

        if (flag || checkFlag) {
            if (isWithinDirectory(path, rdir))
                return;
            if (flag)
                throw new AccessDeniedException();
        }
        String name;

        // check base directories
        if (scan) {
            i = path.lastIndexOf(slash);
            if (i >= 0)
                path = path.substring(0, i);
        }
        // A trailing separator-dot or trailing separator is stripped, so "/a/b/." and "/a/b/" both
        // become "/a/b"; a separator right after a drive colon, as in "C:/", is kept.
        i = path.length() - 1;
        j = -1;
        if (i > 0) {
            if (path.charAt(i - 1) == slash && path.charAt(i) == SELFDIR) {
                j = i - 1;
            } else if (path.charAt(i) == slash && path.charAt(i - 1) != DRIVETAG) {
                j = i;
            }
        }
        if (j >= 0)
            path = path.substring(0, j);

        String[] base = baseDir.split(SEPARATOR);
        for (j = 0; j < base.length; j++) {
            name = base[j];
            i = name.length() - 1;
            if (i > 0) {
                if (name.charAt(i) == slash) {
                    if ((path + slash).toLowerCase().startsWith(name.toLowerCase())) {
                        b = true;
                        break;
                    }
                } else {
                    if (path.equalsIgnoreCase(name)) {
                        b = true;
                        break;
                    }
                }
            }
        }
        if (!b)
            throw new AccessDeniedException();
    }

    /**
     * Checks for ".." after the configured separator, after '/', and after the platform separator,
     * so any of these spellings is caught.
     */
    private boolean hasParentReference(String path) {
        return path.indexOf(parentDir) >= 0
                || path.indexOf("/..") >= 0
                || path.indexOf(File.separatorChar + "..") >= 0;
    }

    /**
     * Matches whole path components: dir "/root" contains "/root/a" and "/root" but not "/rootx",
     * and an empty dir contains every path.
     */
    private boolean isWithinDirectory(String path, String dir) {
        if (!path.startsWith(dir))
            return false;
        if (dir.isEmpty() || path.length() == dir.length())
            return true;
        char last = dir.charAt(dir.length() - 1);
        if (last == slash || last == File.separatorChar)
            return true;
        char next = path.charAt(dir.length());
        return next == slash || next == File.separatorChar;
    }

    private FileInfo getFileInfo(int handle) throws InvalidFileHandleException {
        if (!filesByHandle.containsKey(handle))
            throw new InvalidFileHandleException();
        return filesByHandle.get(handle);
    }

    /**
     * Walks up the child's parent chain and reports whether parent appears on it; a parent-less
     * child returns false.
     */
    private boolean checkNesting(File parent, File child) {
        File test = child.getParentFile();
        if (test == null)
            return false;
        if (parent.equals(test))
            return true;
        return checkNesting(parent, test);
    }

    /**
     * Returns false when any ancestor of the file exists as a regular file, and true when the
     * chain ends without one.
     */
    private boolean checkParentDirectory(File file) {
        if (file != null) {
            File parent = file.getParentFile();
            if (parent != null && parent.isFile())
                return false;
            return checkParentDirectory(parent);
        }
        return true;
    }

    /**
     * Numbering restarts at 1 only when no handle is registered; otherwise it keeps rising past
     * closed handles. Example: open 1 and 2, close 1, the next open gets 3; close everything and
     * the next open gets 1 again.
     */
    private int getNewHandleValue() {
        if (filesByHandle.size() == 0)
            nextHandle = 1;
        else
            nextHandle++;
        return nextHandle;
    }

    /**
     * Registers the FileInfo under a new handle in both maps and, for paths that are not
     * directories or separator-terminated, passes the handle, path and mode to the sc_mgr
     * package's log_open_file.
     */
    private int addFileInfo(FileInfo fi) {
        fi.handle = getNewHandleValue();
        filesByHandle.put(fi.handle, fi);
        List<FileInfo> fis = filesByPath.get(fi.filePath);
        if (fis == null) {
            fis = new ArrayList<>();
            filesByPath.put(fi.filePath, fis);
        }
        fis.add(fi);
        if (!fi.file.isDirectory()
                && !fi.filePath.endsWith(String.valueOf(slash)))
            Context.getPackage(sc_mgr.class)
                    .log_open_file(fi.handle, fi.filePath, fi.mode);
        return fi.handle;
    }

    /**
     * Closes the RandomAccessFile if present and sets raf to null, so a second close of a
     * still-registered handle only repeats the log call. With removeFromMap false the entry stays
     * in both maps for the caller to remove.
     */
    private void closeFileOrDirectory(int handle, boolean removeFromMap)
            throws InvalidFileHandleException, java.io.IOException {
        FileInfo fi = getFileInfo(handle);
        if (fi.raf != null) {
            fi.raf.close();
            fi.raf = null;
        }
        if (removeFromMap) {
            filesByHandle.remove(fi.handle);
            List<FileInfo> fis = filesByPath.get(fi.filePath);
            fis.remove(fi);
            if (fis.isEmpty()) {
                filesByPath.remove(fi.filePath);
            }
        }
        if (!fi.file.isDirectory() && !fi.filePath.endsWith(String.valueOf(slash)))
            Context.getPackage(sc_mgr.class)
                    .log_close_file(handle);
    }
}
