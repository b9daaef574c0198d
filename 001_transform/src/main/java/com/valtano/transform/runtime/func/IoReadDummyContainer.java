package com.valtano.transform.runtime.func;

/**
 * A dummy container element with its URI/LocalName/QName. The start indicates
 * whether it's the start or the end of the element.
 */
public class IoReadDummyContainer
{
    /**
     * Pass as the start argument to mark the opening of an element; false marks its end.
     */
    public static final boolean START = true;

    public String _localName;
    public String _qName;
    public String _uri;
    // True == starting node, false == ending node
    public boolean _start;

    /**
     * Stores the names as given; none of them is checked for null.
     */
    public IoReadDummyContainer(String uri, String localName, String qName, boolean start)
    {
        _localName = localName;
        _qName = qName;
        _uri = uri;
        _start = start;
    }

    public String toString()
    {
        return _uri + " " + _localName + " " + _qName + " start: " + _start;
    }
}
