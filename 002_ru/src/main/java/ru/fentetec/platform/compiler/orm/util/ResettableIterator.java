package ru.fentetec.platform.compiler.orm.util;

import java.util.Iterator;

/**
 * Raw Iterator that can be restarted from its first element.
 */
public interface ResettableIterator extends Iterator {
    /**
     * Return the iterator to the start position.
     *
     */
    void reset();
}
