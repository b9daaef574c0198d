package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Writer;

/**
 * Writes Java objects as XStream XML for output, not for reading by people: no indentation and no
 * line breaks inside an object, a line break between objects, so that several objects written
 * one after the other come out one per line. XStream reads it back like any of its XML.
 */
public class JavaDisplayWriter extends PrettyPrintWriter
{
    public JavaDisplayWriter(Writer writer)
    {
        // The empty indent string keeps nested elements unindented.
        super(writer, new char[0]);
    }

    /**
     * Ends a line only between objects (at depth 0).
     */
    @Override
    protected void endOfLine()
    {
        // Depth is 0 only once the outermost element has ended, so exactly one line break follows
        // each object.
        if (depth == 0) {
            super.endOfLine();
        }
    }
}
