/*
 * Unchecked wrapper that StructWriter throws around SAXExceptions from its reader.
 */
package com.valtano.transform.rep;

public class StructWriterException extends RuntimeException
    {
    
    public StructWriterException(Throwable cause)
        {
        super(cause);
        }
    
    }
