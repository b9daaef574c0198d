package com.valtano.util;

import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

/**
 * A copy of a locator at one moment, with the offset when the original has one.
 */
public class ByteLocatorImpl extends LocatorImpl implements ByteLocator
{
    /**
     * -1 marks an unknown offset; compareTo and toString rely on it being negative.
     */
    private int _offset = -1;

    public ByteLocatorImpl()
    {
    }

    /**
     * Copies the locator's position (a null locator gives an empty position).
     */
    public ByteLocatorImpl(Locator locator)
    {
        if (locator != null) {
            setPublicId(locator.getPublicId());
            setSystemId(locator.getSystemId());
            setLineNumber(locator.getLineNumber());
            setColumnNumber(locator.getColumnNumber());
            // Only a ByteLocator has an offset; a plain locator leaves it at -1.
            if (locator instanceof ByteLocator) {
                _offset = ((ByteLocator)locator).getOffset();
            }
        }
    }

    /**
     * @return the offset, or -1 when unknown
     */
    public int getOffset()
    {
        return _offset;
    }

    public void setOffset(int offset)
    {
        _offset = offset;
    }

    public int compareTo(Object other)
    {
        // The other object must be a ByteLocator, else the cast throws ClassCastException.
        ByteLocator o = (ByteLocator)other;
        // Offsets decide only when both are known. If either is -1, the order falls back to line
        // and then column.
        if (_offset >= 0 && o.getOffset() >= 0) {
            return Integer.compare(_offset, o.getOffset());
        }
        int c = Integer.compare(getLineNumber(), o.getLineNumber());
        return c != 0 ? c : Integer.compare(getColumnNumber(), o.getColumnNumber());
    }

    @Override
    public String toString()
    {
        return "line: " + getLineNumber() + " col: " + getColumnNumber()
            + (_offset >= 0 ? " offset: " + _offset : "");
    }
}
