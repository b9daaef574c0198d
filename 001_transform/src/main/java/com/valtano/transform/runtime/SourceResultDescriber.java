package com.valtano.transform.runtime;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;

/**
 * Describes in words the kinds of Source and Result a map accepts, for the messages that tell the
 * caller it passed the wrong kind.
 */
public class SourceResultDescriber
{
    private SourceResultDescriber()
    {
    }

    /**
     * @param cls a Source or Result class
     * @return what an object of the class holds
     */
    public static String getDescription(Class cls)
    {
        // Null means no Source or Result was given.
        if (cls == null)
            return "nothing";
        // Subclasses get the description of their base class. The first matching check wins, so
        // the order of checks matters.
        if (StreamSource.class.isAssignableFrom(cls))
            return "a stream to read from: a file, URL, InputStream or Reader";
        if (StreamResult.class.isAssignableFrom(cls))
            return "a stream to write to: a file, URL, OutputStream or Writer";
        if (JavaObjectSource.class.isAssignableFrom(cls))
            return "a Java object to read from";
        if (JavaObjectResult.class.isAssignableFrom(cls))
            return "a Java object to write to, or an OutputStream or Writer";
        if (SAXSource.class.isAssignableFrom(cls))
            return "SAX events from an XMLReader";
        if (SAXResult.class.isAssignableFrom(cls))
            return "SAX events sent to a ContentHandler";
        if (DOMSource.class.isAssignableFrom(cls))
            return "a DOM node to read from";
        if (DOMResult.class.isAssignableFrom(cls))
            return "a DOM node to write to";
        // Any other class is described by its own name.
        return "unknown kind of " + cls.getName();
    }
}
