package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

/**
 * An object that can be written by an {@link ImportExportContext} and read back from it.
 * <p>
 * Export: {@link #doExport(ImportExportContext)} writes the object's versions, properties
 * and contained objects. Import is done in three steps on a new instance: first
 * {@link #doImportProperties(ImportExportContext)} (properties are read by name, in any
 * order), then {@link #doImportObjects(ImportExportContext)} (the contained objects, in the
 * order they were exported) and last {@link #doImportEnd(ImportExportContext)}, when the whole
 * object is in place.
 */
public interface ImportExportObject
{
    /**
     * Writes versions and properties before contained values; in the XML form a property is an
     * attribute of the object's own element.
     */
    public void doExport(ImportExportContext context) throws IOException;

    public void doImportProperties(ImportExportContext context) throws IOException;

    /**
     * Ask for contained values in the order they were exported; a value asked for out of order can
     * be missed.
     */
    public void doImportObjects(ImportExportContext context) throws IOException;

    /**
     * Runs only after every object of the same import has read its objects, so links between them
     * can be settled here.
     */
    public void doImportEnd(ImportExportContext context) throws IOException;

    /** The name of the object, used as the element name when exported as a child. */
    public String getName();

    /** Return the object for the given index, object must be non-property. */
    public ImportExportObject getChildAtIE(int i);

    /** Return the object for the given index, including the non-exported ones. */
    public ImportExportObject getAllChildAtIE(int i);

    public int getChildCount();

    public int getAllChildCount();

    /** True if the object is a main object stored in a file of its own. */
    public boolean isReposNode();

    /**
     * The node type of this object, which tells the importer which class to make again; null
     * when the object is not a node.
     */
    public BaseTypeNode getBaseTypeNode(ImportExportContext context);

    public IProject getProjectNode();

    public ReposDelegate getReposDelegate();

    public boolean isIgnoreSetDirty();

    /** Stop recording modifications while importing; returns the previous setting. */
    public boolean startIgnoreSetDirty();

    /**
     * Pass the value returned by the matching startIgnoreSetDirty, so a nested import restores the
     * outer setting instead of clearing it.
     */
    public void endIgnoreSetDirty(boolean prevIgnore);
}
