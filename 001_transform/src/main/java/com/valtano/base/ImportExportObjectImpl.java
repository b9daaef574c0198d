package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

/**
 * Base of plain (non-node) objects written through an {@link ImportExportContext}. Such
 * objects have no node type, no project and no children of their own; a subclass writes its
 * content in {@link #doExport(ImportExportContext)} and, when it is read back, in the import
 * methods.
 */
public abstract class ImportExportObjectImpl implements ImportExportObject
{
    /**
     * Set only between startIgnoreSetDirty and endIgnoreSetDirty, which import wraps around each
     * step.
     */
    protected boolean _ignoreSetDirty;

    public abstract void doExport(ImportExportContext context) throws IOException;

    public void doImportProperties(ImportExportContext context) throws IOException
    {
    }

    public void doImportObjects(ImportExportContext context) throws IOException
    {
    }

    public void doImportEnd(ImportExportContext context) throws IOException
    {
    }

    public String getName()
    {
        // Only the simple name, so two classes with the same simple name in different packages get
        // the same element name.
        return getClass().getSimpleName();
    }

    public ImportExportObject getChildAtIE(int i)
    {
        return null;
    }

    public ImportExportObject getAllChildAtIE(int i)
    {
        // No hidden children here, so the full view is the exported one; a subclass overriding
        // getChildAtIE changes both.
        return getChildAtIE(i);
    }

    public int getChildCount()
    {
        return 0;
    }

    public int getAllChildCount()
    {
        return getChildCount();
    }

    public boolean isReposNode()
    {
        return false;
    }

    public BaseTypeNode getBaseTypeNode(ImportExportContext context)
    {
        return null;
    }

    public IProject getProjectNode()
    {
        return null;
    }

    public ReposDelegate getReposDelegate()
    {
        return null;
    }

    public boolean isIgnoreSetDirty()
    {
        return _ignoreSetDirty;
    }

    public boolean startIgnoreSetDirty()
    {
        // Returning the old value lets nested start/end pairs nest: after an inner end an outer
        // true stays true.
        boolean prev = _ignoreSetDirty;
        _ignoreSetDirty = true;
        return prev;
    }

    public void endIgnoreSetDirty(boolean prevIgnore)
    {
        _ignoreSetDirty = prevIgnore;
    }
}
