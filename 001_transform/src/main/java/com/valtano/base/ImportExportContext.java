package com.valtano.base;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Writes {@link ImportExportObject}s and reads them back.
 * <p>
 * Each object has <em>versions</em> (one per class level, keyed by the node type number of the
 * level), <em>properties</em> (simple values read back by name, in any order) and
 * <em>contained values</em> (strings, objects, lists, maps, arrays), read back in the order
 * they were written. A value that was not written (or written as null) reads back as null, 0 or
 * false; a version that was not written reads back as 0, the oldest form.
 * <p>
 * Main objects held in other files (structures, databases, namespace containers ...) are
 * written by reference, as the path of their file.
 */
public interface ImportExportContext
{
    // ------------------------------------------------------------------ export

    /** Writes the version of the given class level (node type number) of the current object. */
    public void exportVersion(int typeNumber, int version) throws IOException;

    /**
     * Properties are read back by name, so the order in which they are written does not matter.
     */
    public void exportPropString(String value, String name) throws IOException;

    public void exportPropInt(int value, String name) throws IOException;

    public void exportPropLong(long value, String name) throws IOException;

    public void exportPropBoolean(boolean value, String name) throws IOException;

    /** Writes a reference to a main object (by the path of its file); null writes nothing. */
    public void exportPropByRef(Object mainNode, String name) throws IOException;

    /**
     * Contained values are read back in the order written, so the matching importString must come
     * at the same place.
     */
    public void exportString(String value, String name) throws IOException;

    /**
     * Writes a contained value: an {@link ImportExportObject} (with its own content), a main
     * object held elsewhere (as a reference), a String, a boxed number or boolean, a List, a Map
     * or an array.
     */
    public void exportObject(Object obj, String name) throws IOException;

    public void exportList(List list, String name) throws IOException;

    public void exportListOfStrings(List<String> list, String name) throws IOException;

    public void exportArray(Object[] array, String name) throws IOException;

    public void exportMapOfStrings(Map<String, String> map, String name) throws IOException;

    /** Writes the exported children of the parent ({@link ImportExportObject#getChildAtIE(int)}) as a list. */
    public void exportChildren(ImportExportObject parent, String name) throws IOException;

    // ------------------------------------------------------------------ import

    /** Returns the stored version of the class level, 0 when none was stored. */
    public int importVersion(int typeNumber, int currentVersion) throws IOException;

    public String importPropString(String name) throws IOException;

    public int importPropInt(String name) throws IOException;

    public long importPropLong(String name) throws IOException;

    public boolean importPropBoolean(String name) throws IOException;

    /** Returns the main object referenced under the name, or null when it cannot be found. */
    public Object importPropByRef(String name, int typeNumber) throws IOException;

    /** Returns the file referenced under the name, whether or not it exists. */
    public IFile importPropByRefAsFile(String name) throws IOException;

    public String importString(String name) throws IOException;

    /**
     * Reads the next contained value in write order; one that was not written reads back as null.
     */
    public Object importObject(String name) throws IOException;

    public List importList(String name) throws IOException;

    public List<String> importListOfStrings(String name) throws IOException;

    /** Reads an array; the given array supplies the component type (and is filled when large enough). */
    public Object[] importArray(String name, Object[] array) throws IOException;

    /** Reads a map into the given map (returned); null is returned when none was stored. */
    public Map<String, String> importMapOfStrings(String name, Map<String, String> map)
        throws IOException;

    // ------------------------------------------------------------------ state

    public AppRuntime getRuntime();

    /** The project against which references are resolved. */
    public IProject getProjectNode();

    /** True when values are written for reading by people (names of codes, derived text). */
    public boolean isPrintable();

    /** Export as a plain copy: no class names or type numbers, only the content. */
    public void setExportAsCopy(boolean asCopy);

    /** Names written from now on start with an upper case character. */
    public void setMakeFirstCharUppercase(boolean uppercase);

    /** Where the exported form is written when the outermost object is complete. */
    public void setWriter(Writer writer);

    /** Storage that an object keeps between its import steps. */
    public Map createTempStorageMap(Object owner);

    public Map getTempStorageMap(Object owner);

    public void destroyTempStorageMap(Object owner);

    /** The state of the running import: problems found are collected in its status. */
    public State getState();

    public static class State
    {
        /**
         * Every problem of the import is added as a child status; the severity is the worst among
         * them.
         */
        protected MultiStatus _status;

        public State(String pluginId)
        {
            // Without a plug-in id the status is filed under "com.valtano.base".
            _status = new MultiStatus(pluginId == null ? "com.valtano.base" : pluginId, 0,
                "Import", null);
        }

        public MultiStatus getStatus()
        {
            return _status;
        }

        public boolean isOK()
        {
            // Warnings and infos still count as OK; only error or cancel severity makes this
            // false.
            return _status.getSeverity() < IStatus.ERROR;
        }
    }
}
