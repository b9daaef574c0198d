package com.valtano.transform;

import java.util.List;

/**
 * A kind of map that the edition offers (standard input-to-output map, XSLT report, ...): its
 * display name, its description and the node class that implements it. An editor can register the
 * form class that edits maps of this kind in _formClass.
 */
public class MapType
{
    public String _name;

    public String _description;

    // The class of the map node (a MapNode implementation)
    public Class  _mapNodeClass;

    // The class of the editor form for this kind of map, null if none is registered
    public Class  _formClass;

    public MapType(String name, String description, Class mapNodeClass)
    {
        _name = name;
        _description = description;
        _mapNodeClass = mapNodeClass;
    }

    /**
     * Finds the map type whose node class is the given class. When no type names the class itself,
     * the type of its nearest registered superclass is used, so a subclass of a map node is edited
     * like its parent.
     *
     * @return the map type, or null if the capabilities have none for this class
     */
    public static MapType getMapType(TransformCap cap, Class mapNodeClass)
    {
        // A missing capability or class gives null rather than an exception.
        if (cap == null || mapNodeClass == null)
        {
            return null;
        }
        List<MapType> types = cap.getMapTypes();
        if (types == null)
        {
            return null;
        }
        // Walks from the class up to Object, so the nearest registered class wins over its
        // ancestors.
        for (Class cls = mapNodeClass; cls != null; cls = cls.getSuperclass())
        {
            for (MapType mt : types)
            {
                // Compares by identity, so an entry matches its exact class only. Subclasses are
                // found only through the superclass walk.
                if (mt._mapNodeClass == cls)
                {
                    return mt;
                }
            }
        }
        return null;
    }

    public String toString()
    {
        return _name;
    }
}
