/*
 * Filters one stream down to the children named _qname found at nesting count _target_level,
 * keeping each match's whole subtree. Events of other streams are returned only when passThrough
 * accepts them. For each input level, a nesting counter and a pass bit record whether the current
 * element at the target depth matched. open must run before next, because it creates both.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;

public final class Child extends Iterator {

    final String _qname;

    final short _target_level;

    ShortVector nest;

    BitSet pass;

    public Child(short stream, String qname, short target_level, Iterator input) {
        super(stream, input);
        _qname = qname;
        _target_level = target_level;
    }

    public void open() {
        pass = new BitSet();
        nest = new ShortVector(0);
        _input.open();
    }

    public Event next() {
        Event t;
        _context.next_calls++;
        while (true) {
            t = _input.next();
            if (t._stream != _stream) {
                if (passThrough(t))
                    return t;
                continue;
            }
            // These six codes are returned whatever the nesting, so they are never filtered out,
            // even outside a match.
            if (t._event == 25 ||
                t._event == 21 ||
                t._event == 20 ||
                t._event == 22 ||
                t._event == 23 ||
                t._event == 24) {
                return t;
            }
            if (t._event == 6) {
                // The pass bit is set or cleared only at the target depth. A non-matching element
                // there is dropped, and because its bit is now false, everything inside it is
                // dropped too.
                if (nest.incr(t._level) == _target_level) {
                    pass.set(t._level, _qname.equals(t.getQName()));
                    if (pass.get(t._level)) {
                        return t;
                    }
                    continue;
                }
            } else if (t._event == 7) {
                // Clearing the bit as the closing event is returned puts later events at this
                // level outside the match.
                if (nest.decr(t._level) == _target_level && pass.get(t._level)) {
                    pass.set(t._level, false);
                    return t;
                }
            }
            // Any other event, including deeper starts and closes, survives only inside a matched
            // child.
            if (pass.get(t._level)) {
                return t;
            }
        }
    }

    public String toString() {
        return "Child(" + _stream + "," + _qname + "," + _target_level + ")";
    }
}
