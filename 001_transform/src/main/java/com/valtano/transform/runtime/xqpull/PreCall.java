/*
 * Renumbers streams for a call. Each input event is compared with every argument stream in order,
 * and each match is given out as a clone on stream index + 1. After the last argument, an event of
 * the kicker stream is given out as a clone on stream 0, and an event that matched nothing is
 * shifted up by _number_of_streams. One input event can thus yield several outputs, one per next()
 * call.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

final class PreCall extends Iterator
{
    public PreCall(short kicker, short argument_streams[],
        short number_of_streams, Iterator input)
    {
        super((short) 0, input);
        _kicker = kicker;
        _argument_streams = argument_streams;
        _number_of_streams = number_of_streams;
    }

    public void open()
    {
        _index = 0;
        _input.open();
        _found = false;
    }

    public Event next()
    {
        while (true)
        {
            if (_index == 0 && _argument_streams.length == 0)
            {
                _event = _input.next();
                _found = false;
            }
            if (_index == _argument_streams.length)
            {
                _index = 0;
                if (_event._stream == _kicker)
                {
                    Event e = (Event) _event.clone();
                    e._stream = 0;
                    _found = true;
                    return e;
                }
            }
            else if (_index < _argument_streams.length)
            {
                if (_index == 0)
                {
                    _event = _input.next();
                    _found = false;
                }
                if (_event._stream == _argument_streams[_index])
                {
                    Event e = (Event) _event.clone();
                    e._stream = (short) (_index + 1);
                    _index++;
                    _found = true;
                    return e;
                }
                _index++;
                continue;
            }
            _index = 0;
            if (!_found)
            {
                Event e = (Event) _event.clone();
                // With arguments {5, 7}, kicker 3 and _number_of_streams 4, an event on stream 9
                // comes out on 13, one on stream 7 comes out on 2, and one on stream 3 comes out
                // on 0.
                e._stream += _number_of_streams;
                return e;
            }
        }
    }

    public String toString()
    {
        String s = "[";
        for (int i = 0; i < _argument_streams.length; i++)
        {
            s += " " + _argument_streams[i];
        }
        return "PreCall(" + _kicker + "," + s + " ]," + _number_of_streams +
            ")";
    }

    final short _kicker;
    final short _argument_streams[];
    final short _number_of_streams;
    /**
     * Where the scan of the current _event resumes on the next call; 0 means a new event is
     * pulled.
     */
    short _index;

    Event _event;
    boolean _found;
}
