package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.valtano.transform.external.xstream.converters.FieldConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry shared by the field converters of the Java representation: which fields (a class
 * and a field name, or for a map the map's class and the entry's element name) a converter writes
 * and reads itself. A field is found through its class or any superclass of it.
 */
abstract class FieldConverterSupport implements FieldConverter
{
    /** "class name#field name" to qualifier ("" when there is none) */
    private final Map<String, String> _fields = new HashMap<String, String>();

    public void add(Class definedIn, String fieldName, String qualifier)
    {
        // A null qualifier is stored as "", so the field still counts as handled; adding the same
        // field again replaces its qualifier.
        _fields.put(key(definedIn, fieldName), qualifier == null ? "" : qualifier);
    }

    private static String key(Class definedIn, String fieldName)
    {
        // Keyed by class name, so classes of the same name from different class loaders share an
        // entry.
        return definedIn.getName() + "#" + fieldName;
    }

    /**
     * @return true if this converter writes and reads the field
     */
    public boolean handles(Class definedIn, String fieldName)
    {
        return getQualifier(definedIn, fieldName) != null;
    }

    /**
     * @return the qualifier given for the field ("" for none), null if the field is not handled
     */
    protected String getQualifier(Class definedIn, String fieldName)
    {
        // Walks up the superclasses: an entry for a base class covers its subclasses, and an entry
        // for a subclass is found first. Interfaces are not searched.
        for (Class cls = definedIn; cls != null; cls = cls.getSuperclass()) {
            String qualifier = _fields.get(key(cls, fieldName));
            if (qualifier != null) {
                return qualifier;
            }
        }
        return null;
    }

    /**
     * Writes the value of the field: the node of the field is already started (and ended by the
     * caller).
     */
    public abstract void marshal(Class definedIn, String fieldName, Object value,
        HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper);

    /**
     * Reads the value of the field; the reader is at the node of the field.
     */
    public abstract Object unmarshal(Class definedIn, String fieldName, Object parent,
        HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper);

    /**
     * The name of the class attribute in the current XStream configuration.
     */
    protected static String classAttribute(Mapper mapper)
    {
        // The mapper may rename the class attribute; null means the default name "class".
        String name = mapper.aliasForSystemAttribute("class");
        return name == null ? "class" : name;
    }
}
