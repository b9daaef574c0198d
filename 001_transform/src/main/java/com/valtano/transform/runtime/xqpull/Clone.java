/*
 * Duplicates every event of _stream onto _new_stream, returning the original and then a clone with
 * its stream changed, one event per call. Events of other streams go out only when passThrough
 * accepts them.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class Clone extends Iterator {

    final short _new_stream;

    Event _last;

    boolean repeat;

    public Clone(short stream, short new_stream, Iterator input) {
        super(stream, input);
        _new_stream = new_stream;
    }

    /**
     * Clears _new_stream in the context's kicker and stream sets before the base setup runs.
     */
    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_clear(_new_stream);
        context.stream_clear(_new_stream);
        super.setupSubclass(context);
    }

    public void open() {
        repeat = false;
        _input.open();
    }

    public Event next() {
        _context.next_calls++;
        Event t, u;
        // A pending event from the previous call is returned before any input is read.
        if (repeat) {
            repeat = false;
            return _last;
        }
        while (true) {
            t = _input.next();
            if (t._stream == _stream)
                break;
            if (passThrough(t))
                return t;
        }
        u = (Event) t.clone();
        u._stream = _new_stream;
        // repeat makes the next call return _last without reading input.
        repeat = true;
        // On end of tuple the copy goes out first
        if (u._event == 25) {
            _last = t;
            return u;
        }
        _last = u;
        return t;
    }

    public String toString() {
        return "Clone(" + _stream + ",New" + _new_stream + ")";
    }
}
