package com.valtano.base;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Sends an {@link ImportExportObject} to a SAX content handler in its exported form, as a plain
 * copy (no class names or type numbers), for example to make an object the input document of a
 * map.
 */
public class ImportExportContentHandler
{
    private ImportExportContentHandler()
    {
    }

    /**
     * Sends the object as a whole document (start and end of document included) with the
     * given outermost element name.
     */
    public static void exportToContentHandler(AppRuntime runtime, ContentHandler ch,
        String name, ImportExportObject obj) throws IOException, SAXException
    {
        ch.startDocument();
        send(runtime, ch, name, obj);
        ch.endDocument();
    }

    /**
     * Sends the object as one element, named by the object, inside a document the caller has
     * started.
     */
    public static void exportToContentHandler(AppRuntime runtime, ContentHandler ch,
        ImportExportObject obj) throws IOException, SAXException
    {
        // The element takes the object's own name; starting and ending the document is left to the
        // caller.
        send(runtime, ch, obj.getName(), obj);
    }

    protected static void send(AppRuntime runtime, ContentHandler ch, String name,
        ImportExportObject obj) throws IOException, SAXException
    {
        // A new export context for each call, resolving references against the object's project.
        ImportExportXml context = new ImportExportXml(runtime, obj.getProjectNode());
        context.setExportAsCopy(true);
        context.exportObject(obj, name);
        // When the export made no root element nothing is sent, so the whole-document form may
        // hold no element.
        if (context.getRootElem() != null)
        {
            ImportExportXml.emit(context.getRootElem(), ch);
        }
    }
}
