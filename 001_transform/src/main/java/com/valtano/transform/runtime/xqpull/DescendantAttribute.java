/*
 * Turns one stream into the values of a named attribute: each event 6 whose nesting count, as
 * returned by _nest.incr, reaches target_level yields one event 8 holding the value of the first
 * attribute with that local name. Events of other streams go through passThrough, events 20 to 25
 * are returned unchanged, event 7 only lowers the count, and any other event of the stream is
 * dropped.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;

import org.xml.sax.Attributes;

/** Pick out an attribute of the elements of level target_level
 */
final class DescendantAttribute extends Iterator {

    final String _attribute;
    final short _target_level;
    /**
     * Per-level nesting counter, raised on each event 6 and lowered on each event 7, so elements
     * below target_level never produce values.
     */
    ShortVector _nest;

    public DescendantAttribute(short stream, String attribute, short target_level, Iterator input) {
        super(stream, input);
        _attribute = attribute;
        _target_level = target_level;
    }

    public void open() {
        _nest = new ShortVector(0);
        _input.open();
    }

    public Event next() {
        Event t,c;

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
                t._event == 21 || t._event == 20 ||
                t._event == 22 || t._event == 23 ||
                t._event == 24) {

                return t;
            }

            if (t._event == 6) {
                if( _nest.incr(t._level) >= _target_level) {
                    Attributes att = SAXEventRecorder.attrsFromEvent(t);
                    int len = att.getLength();
                    for (int i = 0; i < len; i++) {
                        // Only the first matching attribute is emitted; the method returns at
                        // once, so a later attribute with the same local name is never read.
                        if(att.getLocalName(i).equals(_attribute)) {
                            c = new Event((byte) 8, _stream, t._level);
                            c.setChars(att.getValue(i));
                            return c;
                        }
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
        return "DescendantAttribute("+ _stream + "," + _attribute +")";
    }
}
