/*
 * Emits a fixed string on _stream each time the _kicker stream ends a tuple. It sends a code 8
 * event holding _value, then an end-of-tuple at the same level, then the kicker event if
 * passThrough accepts it. Results wait in a three-slot array that is drained in index order, one
 * per call, before input is read again.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class Constant extends Iterator {

    /**
     * Slot 0 holds the value event or a forwarded kicker event, slot 1 the new end-of-tuple, and
     * slot 2 the kicker's own end-of-tuple.
     */
    Event[] _event_queue;

    final String _value;

    final short _kicker;

    public Constant(short stream, short kicker, String value, Iterator input) {
        super(stream, input);
        _kicker = kicker;
        _value = value;
    }

    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_kicker);
        context.kicker_clear(_stream); // don't respond to EOT on our stream
        context.stream_clear(_stream);
        super.setupSubclass(context);
    }

    protected boolean doSetStream() {
        // The constant operator doesn't forward its input stream
        return false;
    }

    public void open() {
        _event_queue = new Event[3];
        _input.open();
    }

    public Event next() {
        _context.next_calls++;
        Event t;
        while (true) {
            for (int i = 0; i < _event_queue.length; i++) {
                if (_event_queue[i] != null) {
                    t = _event_queue[i];
                    _event_queue[i] = null;
                    return t;
                }
            }

            t = _input.next();
            // Non-kicker events never produce output of their own; passThrough decides whether
            // they are returned or dropped.
            if (t._stream != _kicker) {
                if (passThrough(t))
                    return t;
                continue;
            }

            if (t._event == 25) {
                _event_queue[0] = new Event((byte) 8, _stream,
                    t._level);
                _event_queue[0].setChars(_value);
                _event_queue[1] = new Event((byte) 25, _stream,
                    t._level);
                if (passThrough(t)) {
                    _event_queue[2] = t;
                }
                continue;
            }

            // Any other kicker event that passThrough accepts is queued. For codes 20 and 21 it
            // follows the event rebuilt on _stream; otherwise the next loop pass returns it.
            if (passThrough(t)) {
                _event_queue[0] = t;
            }

            if (t._event == 20) {
                return new Event((byte) 20, _stream);
            } else if (t._event == 21) {
                return new Event((byte) 21, _stream);
            }
        }
    }

    public String toString() {
        // Newlines in the value become spaces, so the description stays on one line.
        return "Constant(" + _stream + "," + _kicker + ",\""
            + _value.replace('\n', ' ') + "\")";
    }
}
