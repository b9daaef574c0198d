package com.valtano.base;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A SAX event source whose elements are nodes of a tree (structure or map elements), where
 * starting an element deep in the tree means starting every element between it and the last
 * one started. {@link SaxMultiLevelDelegate} works out which elements to start and end and
 * calls back these methods, which send the events to the source's content handler.
 */
public interface SaxMultiLevelEvents
{
    /** Sends the start of the element for the node. */
    public void doStartElem(BaseNode node) throws IOException, SAXException;

    /** Sends the end of the element for the node. */
    public void doEndElem(BaseNode node) throws IOException, SAXException;
}
