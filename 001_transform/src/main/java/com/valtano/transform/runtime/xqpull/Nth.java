/*
 * Keeps only the _nth item of each tuple of stream _stream, per level. An item is a whole nested
 * element, from event 6 to its matching 7, or a single other event at nesting depth 0. Per level,
 * _nest tracks depth, _count numbers items since the last 25, and _pass marks whether the current
 * item is kept. Events 20 to 25 pass, as do the propagated events of other streams.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;

public class Nth extends Iterator
{
    public Nth(short stream, int nth, Iterator input)
    {
        super(stream, input);
        _nth = nth;
    }

    public void open()
    {
        _pass = new BitSet();
        _nest = new ShortVector(0);
        _count = new ShortVector(0);
        _input.open();
    }

    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            Event t = _input.next();
            if (t._stream != _stream)
            {
                if (passThrough(t))
                    return t;
            }
            else if (t._event == 21 ||
                t._event == 20 ||
                t._event == 22 ||
                t._event == 23 ||
                t._event == 24)
                return t;
            else if (t._event == 25)
            {
                // The count restarts at 0 after each tuple boundary, so _nth is counted within the
                // next tuple.
                _count.set(t._level, (short) 0);
                return t;
            }
            else if (t._event == 6)
            {
                // Only an open at depth 0 starts an item, and it is numbered only when the level
                // is not already passing. It is kept if the number that _count.incr returns equals
                // _nth - 1.
                if (_nest.incr(t._level) == 0 && !_pass.get(t._level))
                {
                    _pass.set(t._level, _count.incr(t._level) == _nth - 1);
                }
            }
            else if (t._event == 7)
            {
                if (_nest.decr(t._level) == 0 && _pass.get(t._level))
                {
                    _pass.set(t._level, false);
                    return t;
                }
            }
            else if (_nest.get(t._level) == 0)
            {
                _pass.set(t._level, _count.incr(t._level) == _nth - 1);
            }
            if (_pass.get(t._level))
                return t;
        }
    }

    public String toString()
    {
        return "Nth(" + _stream + "," + _nth + ")";
    }

    final int _nth;
    ShortVector _nest;
    ShortVector _count;
    BitSet _pass;
}
