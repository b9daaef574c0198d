/*
 * Marker type with no members, used to pass sources to compilers through addSource.
 */
package ru.fentetec.platform.compiler.java.dynamic;

public interface Source {
}
