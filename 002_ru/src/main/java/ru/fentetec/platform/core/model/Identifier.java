package ru.fentetec.platform.core.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Identity of a metamodel object: its type plus the key values that make it unique within that
 * type (a class id; a class id and a short name; ...). Two identifiers are equal when type and
 * every key are equal, so objects of different types with the same key never collide.
 *
 * @param <T> type of the identified object
 */
public class Identifier<T extends Identifiable> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<T> type;
    private final String[] keys;

    public Identifier(Class<T> type, String... keys) {
        this.type = Objects.requireNonNull(type, "type");
        // Cloning stops later edits to the caller's array from changing equality or the hash. A
        // null array becomes empty, so it equals an identifier built with no keys.
        this.keys = keys == null ? new String[0] : keys.clone();
    }

    public Class<T> getType() {
        return type;
    }

    public String[] getKeys() {
        // This returns a copy, so callers cannot change a key in place.
        return keys.clone();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Identifier)) return false;
        Identifier<?> that = (Identifier<?>) other;
        return type.equals(that.type) && Arrays.equals(keys, that.keys);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        // For type Foo and keys "A", "B" this gives "Foo[A, B]".
        return type.getSimpleName() + Arrays.toString(keys);
    }
}
