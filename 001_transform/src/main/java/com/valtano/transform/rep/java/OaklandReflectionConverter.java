/*
 * The per-field hooks marshallField and unmarshallField receive only the context and the field, so
 * doMarshal and doUnmarshal first record the current writer or reader in thread-local slots. The
 * hooks then look up the field by its declaring class and its serialised name. When a field
 * converter handles the field, the hook hands it the recorded stream in place of the superclass
 * path. Each slot is restored on exit, so nested objects converted by this same converter leave
 * the outer stream in place.
 */
package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.valtano.transform.external.xstream.converters.FieldConverter;
import com.valtano.transform.external.xstream.converters.SupportsFieldConverter;

import java.lang.reflect.Field;

/**
 * XStream's reflection converter (objects written field by field) that hands the fields
 * registered with its field converters (a choice group or a flattened subclass of the struct) to
 * them: they write and read what is inside the field's element.
 */
public class OaklandReflectionConverter extends ReflectionConverter implements SupportsFieldConverter
{
    /**
     * Never null, since setFieldConverters turns null into an empty array; entries that are not
     * FieldConverterSupport are skipped in lookups.
     */
    private FieldConverter[]                 _fieldConverters = new FieldConverter[0];

    /** The writer and reader of the conversion running in this thread (fields get no stream) */
    private final ThreadLocal<HierarchicalStreamWriter> _writer = new ThreadLocal<HierarchicalStreamWriter>();
    private final ThreadLocal<HierarchicalStreamReader> _reader = new ThreadLocal<HierarchicalStreamReader>();

    public OaklandReflectionConverter(Mapper mapper, ReflectionProvider reflectionProvider)
    {
        super(mapper, reflectionProvider);
    }

    public void setFieldConverters(FieldConverter[] fieldConverters)
    {
        _fieldConverters = fieldConverters == null ? new FieldConverter[0] : fieldConverters;
    }

    private FieldConverterSupport findFieldConverter(Field field)
    {
        // The match uses the element name after any alias from the mapper, and the class that
        // declares the field, so an inherited field is matched under its superclass.
        String elemName = mapper.serializedMember(field.getDeclaringClass(), field.getName());
        for (int i = 0; i < _fieldConverters.length; i++) {
            if (_fieldConverters[i] instanceof FieldConverterSupport) {
                FieldConverterSupport fc = (FieldConverterSupport)_fieldConverters[i];
                if (fc.handles(field.getDeclaringClass(), elemName)) {
                    return fc;
                }
            }
        }
        return null;
    }

    @Override
    protected void doMarshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        // The outer writer is saved and put back in finally, so that after a nested object
        // finishes or fails, the enclosing object's remaining fields still go to their own writer.
        HierarchicalStreamWriter outer = _writer.get();
        _writer.set(writer);
        try {
            super.doMarshal(source, writer, context);
        }
        finally {
            _writer.set(outer);
        }
    }

    @Override
    protected void marshallField(MarshallingContext context, Object newObj, Field field)
    {
        FieldConverterSupport fc = findFieldConverter(field);
        // With no writer recorded, as when this hook is reached outside doMarshal, the field takes
        // the superclass path even when a converter handles it.
        if (fc == null || _writer.get() == null) {
            super.marshallField(context, newObj, field);
            return;
        }
        // Here newObj is the field's value; the converter writes it into the element the
        // superclass opened for the field.
        fc.marshal(field.getDeclaringClass(), mapper.serializedMember(field.getDeclaringClass(), field.getName()),
            newObj, _writer.get(), context, mapper);
    }

    @Override
    public Object doUnmarshal(Object result, HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // Saved and restored like the writer in doMarshal, for the same nesting reason.
        HierarchicalStreamReader outer = _reader.get();
        _reader.set(reader);
        try {
            return super.doUnmarshal(result, reader, context);
        }
        finally {
            _reader.set(outer);
        }
    }

    @Override
    protected Object unmarshallField(UnmarshallingContext context, Object result, Class type, Field field)
    {
        FieldConverterSupport fc = findFieldConverter(field);
        // As in marshallField, when no reader is recorded, the superclass reads the field.
        if (fc == null || _reader.get() == null) {
            return super.unmarshallField(context, result, type, field);
        }
        // The result passed in is the object being filled, given as the parent; the value returned
        // is what the superclass then stores in the field.
        return fc.unmarshal(field.getDeclaringClass(),
            mapper.serializedMember(field.getDeclaringClass(), field.getName()), result, _reader.get(), context,
            mapper);
    }
}
