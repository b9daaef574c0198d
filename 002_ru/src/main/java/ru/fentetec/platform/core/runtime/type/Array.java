/*
 * Declares a collection of elements E addressed by comparable keys K and walked with first, last,
 * next and prior; assign and cloning produce the implementing type A.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;

import ru.fentetec.platform.core.runtime.exception.NotImplemented;

public interface Array<K extends Comparable<K>, E, A>
        extends Serializable, Nullable, Clonable<A> {

    static interface ElementCopier<E> {

        E copy(E element);
    }

    A assign(A other);

    Number count();

    K first();

    K last();

    K next(K index);

    K prior(K index);

    E get(K index);

    E get(K index, boolean nullable);

    E set(K index, E value);

    Boolean exists(K index);

    void delete(K index);

    void delete(K indexFrom, K indexTo);

    void delete();

    default Object[] toArray() {
        // Implementations that do not override this always throw NotImplemented.
        throw new NotImplemented("ru.fentetec.platform.core.runtime.type.Array.toArray()");
    }
}
