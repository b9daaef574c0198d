package com.valtano.base;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * The fields and plain accessors of a product edition's capabilities; the subclass sets the
 * fields and decides on the capabilities.
 */
public abstract class CapImpl implements Cap
{
    public String _id;

    public String _name;

    public String _abbrevName;

    public String _description;

    public String _application;

    /**
     * The symbolic name of the bundle defining the product
     */
    public String _bundle;

    public Properties _properties;

    /**
     * The function bits, by category
     */
    public int[] _functions;

    public String _initialProject;

    public String _docPluginId;

    public String _helpBase;

    public String _helpHomePage;

    public String _helpTocFile;

    public String _categoryId;

    public String _categoryName;

    public String _companyName;

    /**
     * Starts empty, so getProvisioningRepositories gives an empty array, not null, while nothing
     * has been added.
     */
    public List _provisioningRepositories = new ArrayList();

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getAbbrevName()
    {
        return _abbrevName;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getApplication()
    {
        return _application;
    }

    /**
     * A product property, null if there are no properties or the key is not among them
     */
    public String getProperty(String key)
    {
        if (_properties == null)
            return null;
        return _properties.getProperty(key);
    }

    /**
     * The bundle defining the product, null when not running in a platform or the bundle is not
     * installed
     */
    public Bundle getDefiningBundle()
    {
        if (_bundle == null)
            return null;
        // A platform that is not running or whose classes are absent throws rather than answering;
        // both cases mean null here.
        try
        {
            return Platform.getBundle(_bundle);
        }
        catch (RuntimeException ex)
        {
            return null;
        }
        catch (LinkageError ex)
        {
            return null;
        }
    }

    public String getInitialProject()
    {
        return _initialProject;
    }

    public String getDocPluginId()
    {
        return _docPluginId;
    }

    public String getHelpHomePage()
    {
        return _helpHomePage;
    }

    public String getHelpTocFile()
    {
        return _helpTocFile;
    }

    /**
     * The topic id within the documentation plugin: "docPluginId.topicId" (an id that already
     * names a plugin is left as it is)
     */
    public String mangleHelpTopicId(String topicId)
    {
        // A dot marks an id already qualified by a plugin, e.g. with docPluginId "x.doc", "intro"
        // becomes "x.doc.intro" while "other.intro" is kept; a null id or no doc plugin also keeps
        // it.
        if (topicId == null || _docPluginId == null || topicId.indexOf('.') >= 0)
            return topicId;
        return _docPluginId + "." + topicId;
    }

    public URL[] getProvisioningRepositories()
    {
        // The list must hold only URLs, otherwise toArray throws ArrayStoreException.
        return (URL[])_provisioningRepositories.toArray(new URL[_provisioningRepositories.size()]);
    }

    public String getCategoryId()
    {
        return _categoryId;
    }

    public String getCategoryName()
    {
        // Falls back to the product name when no category name is set.
        return _categoryName != null ? _categoryName : _name;
    }

    public String getCompanyName()
    {
        return _companyName;
    }

    public String toString()
    {
        return _id + " (" + _name + ")";
    }
}
