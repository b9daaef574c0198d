/*
 * Concatenates, per input level, each tuple of the left stream (_stream) with the matching tuple
 * of _right. It emits the left content, then the right content, then one end-of-tuple on the left
 * stream. Both inputs are buffered in per-level EventQueues, with right events cloned onto
 * _stream. When a level has seen an end of tuple on both sides and neither queue is suspended, the
 * level is marked in from_queue and drained before more input is read. Code 21 is forwarded once,
 * after both inputs have sent it.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;
import java.util.Vector;

public final class Concat extends Iterator {

    final short _right;

    static final boolean trace = false;

    /**
     * Counts code 21 events from either side; only the second one is returned.
     */
    short eos;

    BitSet from_queue; // Controls which input stream to use

    /**
     * Set for a level once its left tuple is drained, so the following reads come from the right
     * queue.
     */
    BitSet from_right;

    /**
     * One bit per level, set on a left end of tuple and cleared once the left queue holds no more.
     */
    BitSet left_eot;

    BitSet right_eot;

    Vector<EventQueue> left_queue;

    Vector<EventQueue> right_queue;

    public Concat(short left, short right, Iterator input) {
        super(left, input);
        _right = right;
    }

    public void open() {
        eos = 0;
        from_queue = new BitSet();
        from_right = new BitSet();
        left_eot = new BitSet();
        right_eot = new BitSet();
        left_queue = new Vector<EventQueue>();
        right_queue = new Vector<EventQueue>();
        _input.open();
    }

    public Event next() {
        _context.next_calls++;
        Event t, u;
        scan:
        while (true) {
            // Levels are checked from 0 upward, so the lowest ready level drains first; each call
            // hands back one buffered event.
            for (short i = 0; i < from_queue.length(); i++) {
                if (from_queue.get(i)) {
                    if (!from_right.get(i)) {
                        t = left_queue.get(i).next();
                        if (t._event == 25) {
                            // The left end-of-tuple is consumed, not returned; only the single
                            // end-of-tuple built after the right side closes the joined tuple.
                            left_queue.get(i).pop_tuple();
                            if (left_queue.get(i).empty()) {
                                left_eot.clear(i);
                            }
                            from_right.set(i);
                            continue scan;
                        }
                        return t;
                    }
                    t = right_queue.get(i).next();
                    if (t._event == 25) {
                        right_queue.get(i).pop_tuple();
                        if (right_queue.get(i).empty()) {
                            right_eot.clear(i);
                        }
                        // Clearing both bits ends the replay of this level, so the next call reads
                        // input again.
                        from_queue.clear(i);
                        from_right.clear(i);
                        return new Event((byte) 25, _stream, i);
                    }
                    return t;
                }
            }
            t = _input.next();
            if ((t._stream == _stream) || (t._stream == _right)) {
                // Queues for both sides grow together up to the event's level, so a level seen on
                // only one side still has a partner queue.
                if (t._level >= left_queue.size()) {
                    for (int j = left_queue.size(); j <= t._level; j++) {
                        left_queue.add(new EventQueue(_context));
                        right_queue.add(new EventQueue(_context));
                    }
                }
            }
            if (t._stream == _stream) {
                // Code 20 from the left is returned at once; the right one is dropped.
                if (t._event == 20) {
                    return t;
                }

                if (t._event == 21) {
                    // Example: left sends 21 first, so eos goes from 0 to 1 and the event is
                    // swallowed. When right sends 21, eos was 1, so a fresh 21 on _stream is
                    // returned.
                    if (eos++ == 1) {
                        return t;
                    }
                } else if (t._event == 25) {
                    left_eot.set(t._level);
                    left_queue.get(t._level).enqueue(t);
                } else {
                    left_queue.get(t._level).enqueue(t);
                }
            } else if (t._stream == _right) {
                if (t._event == 25) {
                    right_eot.set(t._level);
                    u = (Event) t.clone();
                    u._stream = _stream;
                    right_queue.get(t._level).enqueue(u);
                } else if (t._event == 21) {
                    if (eos++ == 1) {
                        return new Event((byte) 21, _stream, (short) 0);
                    }
                } else if (t._event != 20) {
                    u = (Event) t.clone();
                    u._stream = _stream;
                    right_queue.get(t._level).enqueue(u);
                }
            }
            // If either side's tuple is empty, nothing is emitted for the level: both queues are
            // cleared and the end-of-tuple bits reset.
            if (left_eot.get(t._level) && right_eot.get(t._level)
                && !left_queue.get(t._level).suspended()
                && !right_queue.get(t._level).suspended()) {
                if (!left_queue.get(t._level).empty()
                    && !right_queue.get(t._level).empty()) {
                    left_queue.get(t._level).open();
                    right_queue.get(t._level).open();
                    from_queue.set(t._level);
                } else {
                    if (!right_queue.get(t._level).empty()) {
                        right_queue.get(t._level).clear();
                    }
                    if (!left_queue.get(t._level).empty()) {
                        left_queue.get(t._level).clear();
                    }
                    left_eot.clear(t._level);
                    right_eot.clear(t._level);
                }
            }
            // Events not on the left stream, the right stream included, are also returned when
            // passThrough accepts them.
            if ((t._stream != _stream) && passThrough(t))
                return t;
        }
    }

    public String toString() {
        return "Concat(" + _stream + "," + _right + ")";
    }
}
