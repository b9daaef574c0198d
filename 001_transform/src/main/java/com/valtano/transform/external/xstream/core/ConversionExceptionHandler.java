package com.valtano.transform.external.xstream.core;

import com.thoughtworks.xstream.converters.ConversionException;

/**
 * Receives the conversion failures of an unmarshalling run, so the run can record them and go
 * on with the rest of the input instead of stopping at the first one.
 */
public interface ConversionExceptionHandler
{
    /**
     * @param context the context given when the handler was installed
     * @param ce the failure
     */
    void handle(Object context, ConversionException ce);
}
