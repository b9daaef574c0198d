package com.valtano.transform.runtime.xqpull;

/**
 * Growable vector of shorts indexed by level. An index never set reads as the initial value, so
 * callers can index any level without sizing the vector first.
 */
public final class ShortVector
{
    /**
     * Slots below _size that were never set are read directly, so every slot must hold the initial
     * value until it is set.
     */
    private short[] _values;

    private int     _size;

    private final short _initial;

    public ShortVector(int initial)
    {
        _initial = (short)initial;
        // Filled so that set(5) followed by get(2) returns the initial value: _size becomes 6 and
        // slot 2 is then read from the array.
        _values = new short[8];
        java.util.Arrays.fill(_values, _initial);
    }

    /**
     * @return the value at the index, the initial value if it was never set
     */
    public short get(int index)
    {
        // Covers any index, however large, without growing the array.
        if (index >= _size)
            return _initial;
        return _values[index];
    }

    public void set(int index, short value)
    {
        ensure(index);
        _values[index] = value;
    }

    /**
     * Adds one to the value at the index.
     * 
     * @return the value before the increment (the nesting depth at which a start is met), so
     *         that it matches what {@link #decr(int)} returns for the matching end
     */
    public short incr(int index)
    {
        ensure(index);
        // Returns the value from before the increment. A start met at depth 0 returns 0, and decr
        // returns 0 again for the matching end.
        return _values[index]++;
    }

    /**
     * Subtracts one from the value at the index.
     * 
     * @return the new value
     */
    public short decr(int index)
    {
        ensure(index);
        return --_values[index];
    }

    /**
     * @return one more than the highest index set
     */
    public int size()
    {
        return _size;
    }

    private void ensure(int index)
    {
        if (index >= _values.length)
        {
            // Growth at least doubles the array. With length 8, index 9 gives 16 and index 20
            // gives 21.
            int len = Math.max(_values.length * 2, index + 1);
            short[] values = new short[len];
            System.arraycopy(_values, 0, values, 0, _values.length);
            // Only the new part needs filling, because the copied part already holds set or
            // initial values.
            java.util.Arrays.fill(values, _values.length, len, _initial);
            _values = values;
        }
        if (index >= _size)
            _size = index + 1;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < _size; i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append(_values[i]);
        }
        return sb.append("]").toString();
    }
}
