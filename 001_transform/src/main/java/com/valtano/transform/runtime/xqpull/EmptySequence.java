/*
 * Drops every event of its stream except 20, 21 and 25, so the stream keeps only those events and
 * no values; events of other streams go through passThrough.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class EmptySequence extends Iterator {

    public EmptySequence(short stream, Iterator input) {
        super(stream, input);
    }

    public void setupSubclass(XqpRuntimeContext context) {
        // Both flags for this stream are cleared before the base setup runs, and the base class is
        // told by doSetStream not to set the stream again.
        context.kicker_clear(_stream);
        context.stream_clear(_stream);
        super.setupSubclass(context);
    }


    protected boolean doSetStream() {
        return false;
    }

    public void open() {
        _input.open();
    }

    public Event next() {

        Event t;

        _context.next_calls++;
        while (true) {

            t = _input.next();
            if (t._stream != _stream) {
                if (passThrough(t)) {
                    return t;
                } else {
                    continue;
                }
            }

            if (t._event == 25 ||
                t._event == 20 ||
                t._event == 21) {
                return t;
            }
        }
    }

    public String toString() {
        return "EmptySequence(" + _stream + ")";
    }
}
