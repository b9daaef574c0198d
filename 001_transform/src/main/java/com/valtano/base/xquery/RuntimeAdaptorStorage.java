package com.valtano.base.xquery;

import org.xml.sax.ContentHandler;

/**
 * Holds the input of a query as it is read: the input reader sends its SAX events to the
 * content handler, and the adaptor runs the query over what was stored.
 */
public interface RuntimeAdaptorStorage
{
    /** Where the input's events are sent to be stored. */
    public ContentHandler getContentHandler();
}
