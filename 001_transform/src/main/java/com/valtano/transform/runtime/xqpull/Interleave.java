/*
 * Merges the events of stream _other into stream _stream, one event per next() call. Each event
 * pulled from the input is passed on, relabelled or dropped. Events of _other other than 25 are
 * cloned with their stream set to _stream. Events 20 and 21 are kept to one each across both
 * streams by two flags that open() resets, so open() must run before next().
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class Interleave extends Iterator
{
    public Interleave(short stream, short other, Iterator input)
    {
        super(stream, input);
        _other = other;
    }

    public void setupSubclass(XqpRuntimeContext context)
    {
        // Marks _other in the context before the input chain is set up, so the setup of every
        // input below sees it.
        context.stream_set(_other);
        super.setupSubclass(context);
    }

    public void open()
    {
        _seenStart = false;
        _seenEnd = false;
        _input.open();
    }

    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            if (_last != null)
            {
                Event e = _last;
                _last = null;
                return e;
            }
            Event t = _input.next();
            if (t._stream == _stream && t._event == 20)
            {
                if (_seenStart)
                    continue;
                _seenStart = true;
            }
            if (t._stream == _stream && t._event == 21)
            {
                if (_seenEnd)
                    continue;
                _seenEnd = true;
            }

            // Events of any stream but _other, _stream included, go through the propagation check,
            // and those that fail it are dropped.
            if (t._stream != _other)
            {
                if (passThrough(t))
                    return t;
                continue;
            }
            if (t._event == 20)
            {
                if (_seenStart)
                    continue;
                _seenStart = true;
            }
            if (t._event == 21)
            {
                if (_seenEnd)
                    continue;
                _seenEnd = true;
            }
            if (t._event == 25)
            {
                continue;
            }
            else
            {
                Event e = (Event) t.clone();
                e._stream = _stream;
                return e;
            }
        }
    }

    public String toString()
    {
        return "Interleave(" + _stream + "," + _other + ")";
    }

    final short _other;
    Event _last;
    boolean _seenStart;
    boolean _seenEnd;

}
