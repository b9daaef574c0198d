package com.valtano.transform.runtime;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * Lets a map read a dom4j document (DocumentSource) and write one (DocumentResult). A dom4j
 * source is read through its XML text; a dom4j result gets the SAX events of the output through
 * the handler that builds its document.
 */
public class Dom4jHelper
{
    public boolean isDom4jSource(Source source)
    {
        return source instanceof DocumentSource;
    }

    /**
     * @return the XML text of the document of the dom4j source, or null if it has no document
     */
    public String getXmlFromDocumentSource(Source source)
    {
        // The source must be a DocumentSource, or the cast throws. Check with isDom4jSource first.
        Document doc = ((DocumentSource)source).getDocument();
        if (doc == null)
            return null;
        // asXML builds the text of the whole document in memory.
        return doc.asXML();
    }

    public boolean isDom4jResult(Result result)
    {
        return result instanceof DocumentResult;
    }

    /**
     * @return the content handler that builds the document of the dom4j result
     */
    public Object setupContentHandler(Result result)
    {
        // The result must be a DocumentResult, or the cast throws. Check with isDom4jResult first.
        return ((DocumentResult)result).getHandler();
    }
}
