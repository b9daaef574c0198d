/*
 * Raw-typed Map contract that adds removeObject, taking both a key and a value, and redeclares the
 * usual lookup and update methods.
 */
package ru.fentetec.platform.compiler.orm.util;

import java.util.Collection;
import java.util.Map;

public interface MultiMap extends Map {
    Object removeObject(Object key, Object value);

    int size();

    Object get(Object key);

    boolean containsValue(Object value);

    Object put(Object key, Object value);

    Object remove(Object key);

    Collection values();
}
