/*
 * The marshal method goes through the map's entries in its own iteration order. For each key that
 * passes isElementName, it opens an element, lets a matching field converter or the default path
 * fill that element, and then closes it. The unmarshal method walks the children back and resolves
 * each one through the same lookup, so a converter must handle an entry both ways for the entry to
 * come back as it went out. Keys are always read back as Strings, whatever their type was when
 * they were written.
 */
package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.valtano.transform.external.xstream.converters.FieldConverter;
import com.valtano.transform.external.xstream.converters.SupportsFieldConverter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemInternal;

import java.util.Iterator;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

/**
 * Writes a java.util.Map flat, the way the Java representation shows it: each entry is an
 * element named after its key, holding the value; a value that is not a String carries a class
 * attribute naming its class. An entry registered with one of the field converters (choice or
 * flattened subclass, keyed by the map's class and the entry name) is written and read by that
 * converter. A key that cannot be an element name is reported and the entry left out.
 */
public class OaklandMapConverter extends MapConverter implements SupportsFieldConverter
{
    private final MapExecutionContextInternal _ec;

    /**
     * Never null, since setFieldConverters turns null into an empty array, so the lookup loops
     * need no check; it is held as given.
     */
    private FieldConverter[]                  _fieldConverters = new FieldConverter[0];

    public OaklandMapConverter(Mapper mapper, MapExecutionContextInternal ec)
    {
        super(mapper);
        _ec = ec;
    }

    public void setFieldConverters(FieldConverter[] fieldConverters)
    {
        _fieldConverters = fieldConverters == null ? new FieldConverter[0] : fieldConverters;
    }

    private FieldConverterSupport findFieldConverter(Class mapClass, String entryName)
    {
        // The first converter whose handles() accepts the pair wins, so the order of the array
        // decides between overlapping registrations; entries that are not FieldConverterSupport
        // are skipped.
        for (int i = 0; i < _fieldConverters.length; i++) {
            if (_fieldConverters[i] instanceof FieldConverterSupport
                && ((FieldConverterSupport)_fieldConverters[i]).handles(mapClass, entryName)) {
                return (FieldConverterSupport)_fieldConverters[i];
            }
        }
        return null;
    }

    private static boolean isElementName(String name)
    {
        // Takes a letter (Character.isLetter, so non-ASCII letters too) or '_' first, then
        // letters, digits, '_', '-' or '.': "line_1" and "a.b-c" pass, while "1st", "a b", "x:y"
        // and "" fail.
        if (name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        Map map = (Map)source;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            // String.valueOf turns a null key into "null", which passes the check, so it is
            // written and read back as the String key "null". An Integer key 42 gives "42", which
            // fails.
            String name = String.valueOf(entry.getKey());
            if (!isElementName(name)) {
                // With no execution context, the bad entry is dropped without a report.
                if (_ec != null) {
                    StatusItemInternal si = _ec.getExecutionStatusInternal().addItem(IStatus.WARNING, 1302);
                    si.setText("Map key " + name + " is not an element name; the entry is left out");
                }
                continue;
            }
            Object value = entry.getValue();
            // The element is started before the converter or the class attribute runs, since
            // attributes can be added only while its start tag is still open.
            writer.startNode(name);
            // The map's runtime class is the key of the lookup, so a converter registered for
            // another Map class does not match.
            FieldConverterSupport fc = findFieldConverter(map.getClass(), name);
            if (fc != null) {
                fc.marshal(map.getClass(), name, value, writer, context, mapper());
            }
            else if (value != null) {
                // Strings get no class attribute because unmarshal reads a missing attribute as
                // String; every other value needs one to be read back as its own type.
                if (!(value instanceof String)) {
                    writer.addAttribute(FieldConverterSupport.classAttribute(mapper()),
                        mapper().serializedClass(value.getClass()));
                }
                context.convertAnother(value);
            }
            else {
                // A null value still gets an element, marked with the name Mapper.Null serialises
                // to, so that it differs from a String, which has no attribute.
                writer.addAttribute(FieldConverterSupport.classAttribute(mapper()),
                    mapper().serializedClass(Mapper.Null.class));
            }
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // The Map class comes from the required type, and findFieldConverter then matches on that
        // class when reading.
        Map map = (Map)createCollection(context.getRequiredType());
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String name = reader.getNodeName();
            FieldConverterSupport fc = findFieldConverter(map.getClass(), name);
            Object value;
            if (fc != null) {
                value = fc.unmarshal(map.getClass(), name, map, reader, context, mapper());
            }
            else {
                String className = reader.getAttribute(FieldConverterSupport.classAttribute(mapper()));
                Class type = className == null ? String.class : mapper().realClass(className);
                value = context.convertAnother(map, type);
            }
            // The element name becomes the key, so every key read back is a String, and a repeated
            // name overwrites the earlier value.
            map.put(name, value);
            // This pairs with the moveDown above and must run for each entry, so that the next
            // hasMoreChildren looks at the map's own children.
            reader.moveUp();
        }
        return map;
    }
}
