package com.valtano.base;

import org.xml.sax.SAXException;

/**
 * Thrown from inside a SAX pipeline to stop the processing at once, after the reason has
 * already been reported (for example the first error of a run that stops on errors). Error
 * listeners recognise it and add no further item.
 */
public class SAXCanceledException extends SAXException
{
    private static final long serialVersionUID = 1L;

    /**
     * Used when the reason was already reported, so the message only marks the stop and carries no
     * detail.
     */
    public SAXCanceledException()
    {
        super("Processing canceled");
    }

    public SAXCanceledException(String message)
    {
        super(message);
    }
}
