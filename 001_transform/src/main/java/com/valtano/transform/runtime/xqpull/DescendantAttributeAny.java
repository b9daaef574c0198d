/*
 * Emits, one per call to next, every attribute value of each event 6 whose nesting count reaches
 * target_level, as events 8 on this stream. The first value is returned while input is read; the
 * rest wait in attr_values and are handed out by later calls before any more input is pulled.
 * Other events are handled as in a plain filter: other streams via passThrough, events 20 to 25
 * returned unchanged, event 7 lowers the count, the rest dropped.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;

import org.xml.sax.Attributes;

/** Emit the values of all attributes of the elements
 * nested at least target_level deep.
 */
public final class DescendantAttributeAny extends Iterator {

    final short _target_level;
    ShortVector _nest;

    /**
     * Values of the element being drained; index is the next position to hand out, and 0 means
     * nothing is pending.
     */
    String[] attr_values;
    short index;

    // Level of the element whose attribute values are being emitted
    short level;

    public DescendantAttributeAny(short stream, short target_level, Iterator input) {
        super(stream, input);
        _target_level = target_level;
    }

    public void open() {

        index = 0;

        _nest = new ShortVector(0);

        _input.open();

    }

    public Event next() {

        Event t;

        _context.next_calls++;
        // For an element with three values, the reading call returns value 0, the next two calls
        // return values 1 and 2, and the fourth call finds index 3, resets it to 0 and reads input
        // again.
        if (index > 0) {
            if (index < attr_values.length) {
                Event c = new Event((byte) 8, _stream, level);
                c.setChars(attr_values[index++]);
                return c;
            } else {
                index = 0;
            }
        }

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
                t._event == 21 || t._event == 20 ||
                t._event == 22 || t._event == 23 ||
                t._event == 24) {

                return t;
            }

            if (t._event == 6) {
                if( _nest.incr(t._level) >= _target_level) {
                    Attributes att = SAXEventRecorder.attrsFromEvent(t);
                    attr_values = new String[att.getLength()];
                    int len = att.getLength();
                    for (int i = 0; i < len; i++) {
                        attr_values[i] = att.getValue(i);
                    }
                    // An element with no attributes emits nothing and leaves index at 0, so the
                    // loop just reads on.
                    if (attr_values.length > 0) {
                        index = 1;
                        level = t._level;
                        Event c = new Event((byte) 8, _stream, t._level);
                        c.setChars(attr_values[0]);
                        return c;
                    }
                }
                continue;
            }

            if (t._event == 7) {
                _nest.decr(t._level);
                continue;
            }
        }
    }

    public String toString() {
        return "DescendantAttributeAny("+ _stream + ")";
    }
}
