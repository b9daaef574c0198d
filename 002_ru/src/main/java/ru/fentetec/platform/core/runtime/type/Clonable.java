/*
 * Declares one copy operation that returns a value of the type parameter.
 */
package ru.fentetec.platform.core.runtime.type;

public interface Clonable<T> {
    /**
     * Charary and Clob implement this by passing themselves to their own copy constructors.
     */
    T copy();
}
