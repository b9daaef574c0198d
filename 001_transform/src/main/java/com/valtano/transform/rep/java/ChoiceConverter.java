package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Writes and reads a field that is a choice group in the struct: the field's element holds one
 * child element, one of the alternatives of the choice, named after the class of the value (its
 * serialized class name); the alternative holds the value. Reading takes the class from the name
 * of the alternative found.
 */
public class ChoiceConverter extends FieldConverterSupport
{
    public ChoiceConverter()
    {
    }

    @Override
    public void marshal(Class definedIn, String fieldName, Object value,
        HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper)
    {
        // Writing nothing for null matches unmarshal, which reads an empty field back as null.
        if (value == null) {
            // No alternative is chosen
            return;
        }
        // The alternative element is named by the mapper, so an alias set for the class is used.
        writer.startNode(mapper.serializedClass(value.getClass()));
        context.convertAnother(value);
        writer.endNode();
    }

    @Override
    public Object unmarshal(Class definedIn, String fieldName, Object parent,
        HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper)
    {
        if (!reader.hasMoreChildren()) {
            return null;
        }
        // moveUp in finally leaves the reader at the field node again, even when the conversion
        // fails.
        reader.moveDown();
        try {
            Class type = mapper.realClass(reader.getNodeName());
            // Only the first child element is read as the alternative.
            return context.convertAnother(parent, type);
        }
        catch (RuntimeException e) {
            ConversionException ce = new ConversionException("Choice alternative not known", e);
            ce.add("field", fieldName);
            ce.add("class", definedIn.getName());
            throw ce;
        }
        finally {
            reader.moveUp();
        }
    }
}
