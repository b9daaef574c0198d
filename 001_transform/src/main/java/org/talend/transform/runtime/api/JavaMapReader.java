package org.talend.transform.runtime.api;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;

/**
 * A reader that a calling map uses to parse the Java objects it passes to the map it calls.
 */
public interface JavaMapReader
{
    /**
     * Parses the input, sending its events to the content handler of the reader.
     */
    public void parse(final Source input) throws IOException, SAXException;
}
