package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Writes and reads a field whose value may be of several subclasses, flattened in the struct:
 * the fields of whichever subclass the value has are written straight into the field's element,
 * and its class attribute names the subclass. Reading makes an object of the class named by the
 * attribute.
 */
public class FlatSubclassConverter extends FieldConverterSupport
{
    public FlatSubclassConverter()
    {
    }

    @Override
    public void marshal(Class definedIn, String fieldName, Object value,
        HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper)
    {
        // A null value writes nothing, not even the class attribute, so reading such an element
        // fails below for want of it.
        if (value == null) {
            return;
        }
        // The attribute goes first: convertAnother writes the subclass's fields as children, and
        // attributes are accepted only while the start tag is open.
        writer.addAttribute(classAttribute(mapper), mapper.serializedClass(value.getClass()));
        context.convertAnother(value);
    }

    @Override
    public Object unmarshal(Class definedIn, String fieldName, Object parent,
        HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper)
    {
        String className = reader.getAttribute(classAttribute(mapper));
        if (className == null) {
            ConversionException ce = new ConversionException("The subclass is not given");
            ce.add("field", fieldName);
            ce.add("class", definedIn.getName());
            throw ce;
        }
        // The object is made as the named class, not the field's declared type, so the subclass's
        // fields are read.
        return context.convertAnother(parent, mapper.realClass(className));
    }
}
