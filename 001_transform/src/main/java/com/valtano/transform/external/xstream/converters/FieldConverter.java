package com.valtano.transform.external.xstream.converters;

/**
 * Converts the values of particular fields in a special way (for example a choice, whose
 * element name depends on the value's class, or a subclass whose fields are written flat).
 * The fields it handles are registered with {@link #add}.
 */
public interface FieldConverter
{
    /**
     * Registers a field this converter handles.
     *
     * @param definedIn the class that declares the field
     * @param fieldName the field's (XML) name
     * @param qualifier what further identifies the handling, such as the class of a choice; may
     *            be null
     */
    void add(Class definedIn, String fieldName, String qualifier);
}
