/*
 * Wraps each tuple of _stream in an element named _tag. The first event of a tuple that is not
 * code 20, 21 or 25 is preceded by a start event, and an end of tuple on _stream or on _kicker is
 * preceded by a matching code 7 event. _outside records whether an element is open, and _first
 * holds the one event that must follow the generated one. A tuple with no content yields only an
 * end-of-tuple, with no element.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class Construction extends Iterator {

    public static final boolean ATTRIBUTE = true;

    short _kicker;

    final String _tag;

    boolean _attribute;

    Event _first;

    /**
     * True between elements; an end of tuple emits the closing event only when this is false.
     */
    boolean _outside;

    public Construction(short stream, short kicker, String tag, boolean attribute, Iterator input) {
        super(stream, input);
        _kicker = kicker;
        _tag = tag;
        _attribute = attribute;
    }
    
    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_kicker);
        super.setupSubclass(context);
    }

    public void open() {
        _input.open();
        _first = null;
        _outside = true;
    }

    public Event next() {
        _context.next_calls++;
        Event t;
        if (_first != null) {
            t = _first;
            _first = null;
            return t;
        }

        while (true) {
            t = _input.next();
            // Own-stream events are checked before kicker events, so if both streams share a
            // number, the own-stream branch handles the event.
            if (t._stream == _stream) {
                if (_outside
                    && t._event != 20
                    && t._event != 21
                    && t._event != 25) {
                    _first = t;
                    _outside = false;
                    t = new Event((byte) 6, _stream, t._level,
                        "", _tag, "", null);
                    t._attribute = _attribute;
                    return t;
                } else if (t._event == 25) {
                    if (_outside) {
                        // empty tuple
                        return new Event((byte) 25, _stream,
                            t._level);
                    }
                    _first = new Event((byte) 25, _stream, t._level);
                    _outside = true;
                    t = new Event((byte) 7, _stream, t._level, "",
                        _tag, "");
                    t._attribute = _attribute;
                    return t;
                } else {
                    return t;
                }
            }
            // Kicker events bypass passThrough and are handled after the loop.
            if (t._stream == _kicker) {
                break;
            }
            if (passThrough(t))
                return t;
        }

        // Kicker codes 20 and 21 are rebuilt as fresh events on the kicker stream instead of being
        // returned.
        if (t._event == 20) {
            return new Event((byte) 20, _kicker);
        } else if (t._event == 21) {
            return new Event((byte) 21, _kicker);
        } else if (t._event == 25) {
            if (_outside) {
                // empty tuple
                return new Event((byte) 25, _kicker, t._level);
            }

            // The rebuilt end-of-tuple stays on the kicker stream, while the closing event goes on
            // _stream.
            _first = new Event((byte) 25, _kicker, t._level);
            _outside = true;
            t = new Event((byte) 7, _stream, t._level, "",
                _tag, "");
            t._attribute = _attribute;
            return t;
        }
        // Any other kicker event is returned as it came.
        return t;
    }

    public String toString() {
        return "Construction(" + _stream + "," + _kicker + "," + _tag + ","
            + (_attribute ? "attr" : "") + ")";
    }
}
