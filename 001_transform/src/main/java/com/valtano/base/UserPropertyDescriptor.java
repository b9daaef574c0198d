/*
 * Holds one user-defined property: its name, an optional display name, a description and a default
 * value, all as strings. doExport writes a format version and then the four values under fixed
 * keys, and doImportProperties reads the version and the same keys back in the same order. For
 * import and export it acts as a leaf with no children and no type node, project or repository
 * delegate.
 */
package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

/**
 * Describes a property that a user defined for a node (e.g. for the expressions made from a
 * user function): its name, a display name, a description and a default value. The values are
 * kept as strings on each node.
 */
public class UserPropertyDescriptor implements ImportExportObject
{
    // Version written to and expected in import/export
    private static final int CURRENT_VERSION = 1;

    /**
     * The key of the property; it is also shown when no display name is set.
     */
    protected String _name;

    protected String _displayName;

    protected String _description;

    protected String _defaultValue;

    public UserPropertyDescriptor()
    {
    }

    public UserPropertyDescriptor(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getDisplayName()
    {
        // Falls back to the name, so a property named "width" with no display name shows as
        // "width".
        return _displayName != null ? _displayName : _name;
    }

    public void setDisplayName(String displayName)
    {
        _displayName = displayName;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getDefaultValue()
    {
        return _defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        _defaultValue = defaultValue;
    }

    public void doExport(ImportExportContext context) throws IOException
    {
        // The version goes first, so doImportProperties can read it before the values.
        context.exportVersion(0, CURRENT_VERSION);
        context.exportPropString(_name, "name");
        context.exportPropString(_displayName, "displayName");
        context.exportPropString(_description, "description");
        context.exportPropString(_defaultValue, "defaultValue");
    }

    public void doImportProperties(ImportExportContext context) throws IOException
    {
        // The keys read here must match the ones doExport writes, or values are lost on the round
        // trip.
        context.importVersion(0, CURRENT_VERSION);
        _name = context.importPropString("name");
        _displayName = context.importPropString("displayName");
        _description = context.importPropString("description");
        _defaultValue = context.importPropString("defaultValue");
    }

    public void doImportObjects(ImportExportContext context) throws IOException
    {
    }

    public void doImportEnd(ImportExportContext context) throws IOException
    {
    }

    public ImportExportObject getChildAtIE(int i)
    {
        // With both child counts at zero, import and export never look for children of this
        // object.
        return null;
    }

    public ImportExportObject getAllChildAtIE(int i)
    {
        return null;
    }

    public int getChildCount()
    {
        return 0;
    }

    public int getAllChildCount()
    {
        return 0;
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
        return false;
    }

    public boolean startIgnoreSetDirty()
    {
        // Returns false as the previous state to pass back to endIgnoreSetDirty, which ignores it.
        return false;
    }

    public void endIgnoreSetDirty(boolean prevIgnore)
    {
    }

    public String toString()
    {
        // Name "width" with default "10" gives "width=10"; an unset default gives "width=null".
        return _name + "=" + _defaultValue;
    }
}
