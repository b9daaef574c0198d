/*
 * Pairs buffered tuples of the left stream (_stream) with those of _right, driven by an end of
 * tuple on the _kicker stream. On that signal, the level's left and right queues are replayed so
 * that left tuple content is followed by right tuple content and an end-of-tuple on _stream. Input
 * events are enqueued per level, with right events cloned onto _stream. Codes 20 and 21 of the
 * left stream are returned at once. While a level is marked in from_queue, each next call returns
 * one event from nested_loops.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

import java.util.BitSet;
import java.util.Vector;

public class Concatenate extends Iterator {

    /**
     * Because this is true, both queues of a level are printed on every kicker end of tuple.
     */
    static final boolean trace = true;

    final short _right;

    final short _kicker;

    Vector<EventQueue> left_queue;

    Vector<EventQueue> right_queue;

    BitSet from_queue; // Controls which input stream to use

    BitSet from_right;

    /**
     * A pass-through kicker event, held back until the replay it started has finished.
     */
    Event data;

    public Concatenate(short left, short right, short kicker, Iterator input) {
        super(left, input);
        _right = right;
        _kicker = kicker;
    }

    /**
     * Registers _kicker in the context before the base setup.
     */
    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_kicker);
        super.setupSubclass(context);
    }

    public void open() {
        data = null;
        from_queue = new BitSet();
        from_right = new BitSet();
        left_queue = new Vector<EventQueue>();
        right_queue = new Vector<EventQueue>();
        _input.open();
    }

    /**
     * Returns one event of the replay for level l: left tuple events while from_right is clear,
     * then right tuple events, then a fresh end-of-tuple. The level's queues and both bits are
     * cleared only when left and right are both at their end, which stops the replay for l.
     */
    private Event nested_loops(short l) {
        Event t;
        while (true) {
            if (!from_right.get(l)) {
                t = left_queue.get(l).next();
                // The left end-of-tuple is swallowed; it only switches reading to the right queue.
                if (t._event == 25) {
                    from_right.set(l);
                    continue;
                }
                return t;
            }
            // right loop
            if (right_queue.get(l).end()) {
                if (left_queue.get(l).end()) {
                    // end of last tuple
                    left_queue.get(l).clear();
                    right_queue.get(l).clear();
                    from_queue.clear(l);
                    from_right.clear(l);
                } else {
                    // reset to start of tuple
                    from_right.clear(l);
                }
                return new Event((byte) 25, _stream, l);
            }

            t = right_queue.get(l).next();
            if (t._event == 25) {
                if (right_queue.get(l).end()) {
                    if (left_queue.get(l).end()) {
                        // end of last tuple
                        left_queue.get(l).clear();
                        right_queue.get(l).clear();
                        from_queue.clear(l);
                        from_right.clear(l);
                        return new Event((byte) 25, _stream, l);
                    } else {
                        // reopen right and checkpoint left, then keep going
                        right_queue.get(l).open();
                        left_queue.get(l).checkpoint();
                        from_right.clear(l);
                        continue;
                    }
                } else {
                    // With right tuples still queued, left is backtracked and from_right is
                    // cleared, so the next call starts the left tuple again for the next right
                    // tuple.
                    left_queue.get(l).backtrack();
                }
                from_right.clear(l);
                // reset to start of tuple
                return new Event((byte) 25, _stream, l);
            }
            return t;
        }
    }

    public Event next() {
        _context.next_calls++;
        Event t, u;
        while (true) {
            // Only the lowest marked level is served. While any level is marked, no input is read
            // and any event held in data waits.
            for (short i = 0; i < from_queue.length(); i++) {
                if (from_queue.get(i)) {
                    return nested_loops(i);
                }
            }
            if (data != null) {
                t = data;
                data = null;
                return t;
            }

            t = _input.next();

            if ((t._stream == _stream) || (t._stream == _right)) {
                // Both queue vectors grow together up to the event's level.
                if (t._level >= left_queue.size()) {
                    for (int j = left_queue.size(); j <= t._level; j++) {
                        left_queue.add(new EventQueue(_context));
                        right_queue.add(new EventQueue(_context));
                    }
                }
            }
            if (t._stream == _stream) {
                if (t._event == 20) {
                    return t;
                }

                if (t._event == 21) {
                    return t;
                } else {
                    left_queue.get(t._level).enqueue(t);
                }
            } else if (t._stream == _right) {
                // Right-stream codes 20 and 21 are dropped; only the left ones are forwarded.
                if (t._event != 20
                    && t._event != 21) {
                    u = (Event) t.clone();
                    u._stream = _stream;
                    right_queue.get(t._level).enqueue(u);
                }
            }
            if (t._stream == _kicker && t._event == 25) {
                // EOT kicker
                // right append data to this level
                if (trace) {
                    left_queue.get(t._level).print();
                    right_queue.get(t._level).print();
                }
                // Both queues are opened and left is checkpointed before from_queue switches the
                // level on, so replay starts from the first tuples.
                left_queue.get(t._level).open();
                right_queue.get(t._level).open();
                left_queue.get(t._level).checkpoint();
                from_queue.set(t._level);
                // The kicker event is held in data rather than returned, so it comes out only
                // after the whole replay.
                if ((t._stream != _stream) && passThrough(t))
                    data = t;
            } else if ((t._stream != _stream) && passThrough(t)) {
                return t;
            }
        }
    }

    public String toString() {
        return "Concatenate(" + _stream + "," + _right + "," + _kicker + ")";
    }
}
