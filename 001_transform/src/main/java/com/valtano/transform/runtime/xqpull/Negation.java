/*
 * Turns each tuple of stream _stream into a single code 8 chars event per level. The event is
 * "true" when the tuple held no events, or only code 8 events with empty chars, and "" otherwise.
 * Events of other streams go through the propagation check, and _stream's 20 and 21 pass
 * unchanged.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;

final class Negation extends Iterator
{
    public Negation(short stream, Iterator input)
    {
        super(stream, input);
    }

    public void open()
    {
        is_false = new BitSet();
        data = null;
        _input.open();
    }

    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            if (data != null)
            {
                Event e = data;
                data = null;
                return e;
            }
            Event e = _input.next();
            if (e._stream != _stream)
            {
                if (passThrough(e))
                    return e;
            }
            else if (e._event == 21 ||
                e._event == 20)
                return e;
            else if (e._event == 25)
            {
                if (!is_false.get(e._level))
                {
                    // The 25 is held in data and given out on the next call, so the "true" event
                    // comes before it.
                    data = e;
                    Event c = new Event((byte) 8, _stream, e._level);
                    c.setChars("true");
                    return c;
                }
                else
                {
                    is_false.clear(e._level);
                    return e;
                }
            }
            else if (is_false.get(e._level) ||
                (e._event == 8 && e.getCharsAsString().equals("")))
            {}
            else
            {
                // The first non-empty event of the tuple at this level sets the flag and is
                // replaced by an empty-chars event. Later ones are dropped until the 25 clears the
                // flag.
                is_false.set(e._level);
                Event c = new Event((byte) 8, _stream, e._level);
                c.setChars("");
                return c;
            }
        }
    }

    public String toString()
    {
        return "Negation(" + _stream + ")";
    }

    BitSet is_false;
    Event data;

}
