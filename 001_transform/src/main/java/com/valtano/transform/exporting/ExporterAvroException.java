/*
 * Unchecked exception the Avro exporter throws, such as when two union alternatives share a schema
 * type.
 */
package com.valtano.transform.exporting;

@SuppressWarnings("serial")
public class ExporterAvroException extends RuntimeException
{
    public ExporterAvroException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ExporterAvroException(String message)
    {
        super(message);
    }
}
