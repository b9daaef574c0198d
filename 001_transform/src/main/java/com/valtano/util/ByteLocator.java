package com.valtano.util;

import org.xml.sax.Locator;

/**
 * A SAX locator that also knows the offset (in bytes or characters, counted from 0) of the place
 * it points to. Locators order by position in the input.
 */
@SuppressWarnings("rawtypes")
public interface ByteLocator extends Locator, Comparable
{
    /**
     * @return the offset from the start of the input
     */
    int getOffset();

    /**
     * Compares positions: by offset when both have one, else by line and then column.
     */
    int compareTo(Object other);
}
