package com.valtano.transform.runtime.xqpull;

import java.util.ArrayList;

/**
 * Growable vector indexed by level. An index never set reads as null.
 */
public final class GVector<T>
{
    private final ArrayList<T> _values = new ArrayList<T>();

    /**
     * @return the element at the index, null if it was never set
     */
    public T get(int index)
    {
        // Reading past the end gives null rather than throwing; a negative index still throws.
        if (index >= _values.size())
            return null;
        return _values.get(index);
    }

    public void set(int index, T value)
    {
        // Pads with nulls so any index can be set. Setting index 1000 on an empty vector adds 1001
        // slots.
        while (_values.size() <= index)
            _values.add(null);
        _values.set(index, value);
    }

    public int size()
    {
        return _values.size();
    }

    public String toString()
    {
        return _values.toString();
    }
}
