/*
 * An aggregate value of one of four kinds. zero() gives an empty value, unit() wraps one item, and
 * merge() combines two values into a new instance without changing either. toString() renders the
 * result. Sums and counts are int, so they wrap on overflow.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.util.Util;

public class Monoid
{
    Monoid(int type)
    {
        _type = type;
    }

    public Monoid zero()
    {
        return new Monoid(_type);
    }

    public Monoid unit(String s)
    {
        Monoid x = new Monoid(_type);
        switch (_type)
        {
        case AVERAGE:
            x._sum = Function.toInt(s);
            x._count = 1;
            break;
        case CONCAT:
            x._stateStr = s;
            break;
        case SUM:
            // SUM adds the item values.
            x._sum = Function.toInt(s);
            break;
        case COUNT:
            x._count = 1;
            break;
        }

        return x;
    }

    public Monoid merge(Monoid m)
    {
        Monoid x = new Monoid(_type);
        switch (_type)
        {
        case AVERAGE:
            x._sum = _sum + m._sum;
            x._count = _count + m._count;
            break;
        case CONCAT:
            // A null string stands for no items, so merging with zero() yields the other side, and
            // merging zero() with zero() stays null.
            x._stateStr = _stateStr == null ? m._stateStr
                    : m._stateStr == null ? _stateStr : _stateStr + m._stateStr;
            break;
        case SUM:
            x._sum = _sum + m._sum;
            break;
        case COUNT:
            x._count = _count + m._count;
            break;
        }

        return x;
    }

    public String toString()
    {
        switch (_type)
        {
        case AVERAGE:
            // A sum of 6 over a count of 4 gives "1.5", while a count of 0, as from zero(), gives
            // "NaN".
            return String.valueOf((double) _sum / (double) _count);
        case CONCAT:
            return _stateStr;
        case SUM:
            return Integer.toString(_sum);
        case COUNT:
            return Integer.toString(_count);
        }

        Util.impossible("Invalid type: " + _type);
        return null;
    }

    int _type;
    int _sum;
    int _count;
    String _stateStr;

    public static final int AVERAGE = 1;
    public static final int CONCAT = 2;
    public static final int SUM = 3;
    public static final int COUNT = 4;
}
