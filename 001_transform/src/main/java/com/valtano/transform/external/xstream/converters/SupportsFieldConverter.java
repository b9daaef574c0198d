package com.valtano.transform.external.xstream.converters;

/**
 * A converter that hands the fields registered with its field converters to them, instead of
 * converting those fields itself.
 */
public interface SupportsFieldConverter
{
    /**
     * Sets the field converters to consult, in order, for each field.
     */
    void setFieldConverters(FieldConverter[] fieldConverters);
}
