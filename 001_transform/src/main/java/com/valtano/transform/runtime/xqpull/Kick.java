/*
 * Source iterator with no input: after open(), three next() calls give events 20, 25 and 21 on
 * _stream, and a fourth call reports an invalid state. Its setup clears _stream from the context's
 * kicker and stream sets, and by overriding doSetStream() it never marks that stream.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.util.Util;

public class Kick extends Iterator
{
    public Kick(short stream)
    {
        super(stream);
    }

    public void setupSubclass(XqpRuntimeContext context)
    {
        context.kicker_clear(_stream);
        context.stream_clear(_stream);
        super.setupSubclass(context);
    }

    /**
     * Suppress setting the stream
     */
    protected boolean doSetStream()
    {
        return false;
    }

    public void open()
    {
        // Resets the counter so that the next three next() calls repeat the sequence.
        _state = 0;
    }

    public void close()
    {

    }

    public Event next()
    {
        _context.next_calls++;
        _state++;
        switch (_state)
        {
            case 1:
                return new Event((byte) 20, _stream);
            case 2:
                return new Event((byte) 25, _stream, (short) 0);
            case 3:
                // Return immediate end of stream notification
                return new Event((byte) 21, _stream);
        }
        Util.impossible("Invalid kicker state (called too many times)");
        return null;
    }

    public String toString()
    {
        return "Kick(" + _stream + ")";
    }

    short _state;
}
