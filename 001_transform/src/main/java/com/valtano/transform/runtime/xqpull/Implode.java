/*
 * Passes its stream through but drops that stream's own events 25, and puts a new 25 at the same
 * level in front of each event 21. Events 25 of the kicker stream and events of other streams go
 * through passThrough, and setup marks the kicker in the context.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class Implode extends Iterator {

    final short _kicker;
    /**
     * Holds a 21 whose added 25 has just been returned; the next call returns it before reading
     * any input.
     */
    Event _data;

    public Implode(short stream, short kicker, Iterator input) {
        super(stream, input);
        _kicker = kicker;
    }

    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_kicker);
        super.setupSubclass(context);
    }

    public void open() {
        _data = null;
        _input.open();
    }

    public Event next() {

        Event t;

        _context.next_calls++;
        while (true) {

            if (_data != null) {
                final Event e = _data;
                _data = null;
                return e;
            }

            t = _input.next();

            // Checked before the stream test, so a kicker 25 is decided by passThrough even when
            // the kicker is this stream.
            if (t._stream == _kicker && t._event == 25) {
                if (passThrough(t)) {
                    return t;
                } else {
                    continue;
                }
            }

            if (t._stream != _stream) {
                if (passThrough(t)) {
                    return t;
                } else {
                    continue;
                }
            }

            if (t._event != 25) {
                break;
            }
        }

        // For a 21 at level 3 the caller gets a 25 at level 3 on this stream, then the 21 on the
        // following call.
        if (t._event == 21) {
            _data = t;
            return new Event((byte) 25, _stream, t._level);
        } else {
            return (t);
        }
    }

    public String toString() {
        return "Implode(" + _stream + "," + _kicker + ")";
    }
}
