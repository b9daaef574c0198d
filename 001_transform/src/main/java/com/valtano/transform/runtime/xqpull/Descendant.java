/*
 * Selects elements named _tag at nesting count _target_level or deeper on _stream and spreads them
 * over output levels, so that matches nested inside matches each get their own level. _major and
 * _minor map each output level to an input level and a copy number; new_level fills that map, and
 * next clones events _repeat times through it. Codes 22 to 25 are fanned out to every output level
 * mapped to the event's input level. Events outside any match are dropped.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.LinkedList;
import java.util.Queue;

final class Descendant extends Iterator {

    final String _tag;

    final short _target_level;

    ShortVector _nest;

    /**
     * For each output level, the input level it serves; a negative entry marks a free slot.
     */
    ShortVector _major;

    ShortVector _minor;

    /**
     * For each input level, the count of 22 events minus those of 23 and 24, used to bring new
     * output levels to the same depth.
     */
    ShortVector _suspends;

    ShortVector _recursive_level;

    /**
     * How many clones of _last are still to be made; each clone gets its own copy number.
     */
    short _repeat;

    Queue<Event> _event_queue;

    Event _last;

    public Descendant(short stream, String tag, short target_level,
        Iterator input) {
        super(stream, input);
        _tag = tag;
        _target_level = target_level;
    }

    public void open() {
        _repeat = 0;
        _nest = new ShortVector(0);
        _major = new ShortVector(-1);
        _minor = new ShortVector(0);
        _recursive_level = new ShortVector(0);
        _suspends = new ShortVector(0);
        _event_queue = new LinkedList<Event>();
        _input.open();
    }

    // Finds or allocates the output level for (level, repeat)
    private short new_level(short level, short repeat) {
        short i;
        // Scans until the first negative _major entry. Example: with _major {3, 3, -1} and _minor
        // {1, 2}, asking for (3, 2) returns 1, while asking for (5, 1) takes slot 2.
        for (i = 0; _major.get(i) >= 0; i++) {
            if (_major.get(i) == level && _minor.get(i) == repeat)
                break;
        }
        if (_major.get(i) < 0) {
            _major.set(i, level);
            _minor.set(i, repeat);
            // A new output level first receives one code 22 event for each count held in _suspends
            // for its input level.
            for (int j = _suspends.get(level); j > 0; j--) {
                _event_queue.offer(new Event((byte) 22,
                    _stream, i));
            }
            return i;
        }
        return i;
    }

    public Event next() {
        _context.next_calls++;
        Event t, u;
        while (_event_queue.peek() == null) {
            // Clones for copy numbers _repeat down to 1 are queued, one per loop pass, before more
            // input is read.
            if (_repeat > 0) {
                u = (Event) _last.clone();
                u._level = new_level(u._level, _repeat);
                _repeat--;
                _event_queue.offer(u);
                continue;
            }
            t = _input.next();
            if (t._stream != _stream) {
                if (passThrough(t))
                    return t;
                continue;
            }
            if (t._event == 21
                || t._event == 20)
                return t;

            if (t._event == 25) {
                // Code 25 is copied to every output level mapped to this input level; the original
                // event is never returned.
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer(new Event(
                            (byte) 25, t._stream, i));
                    }
                }
                continue;
            }

            else if (t._event == 22) {
                _suspends.incr(t._level);
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer(new Event(
                            (byte) 22, t._stream, i));
                    }
                }
                continue;
            } else if (t._event == 23) {
                _suspends.decr(t._level);
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer(new Event(
                            (byte) 23, t._stream, i));
                    }
                }
                continue;
            } else if (t._event == 24) {
                _suspends.decr(t._level);
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer(new Event(
                            (byte) 24, t._stream, i));
                    }
                }
                continue;
            }

            if (t._event == 6) {
                // The >= test accepts a match at any depth from the target down.
                if (_nest.incr(t._level) >= _target_level) {
                    if (_tag.equals(t.getLocalName())) {
                        _last = t;
                        // The number of clones is one more than the value incr returns for this
                        // level's _recursive_level counter.
                        _repeat = (short) (_recursive_level.incr(t._level) + 1);
                    }
                }
            } else if (t._event == 7) {
                if (_nest.decr(t._level) >= _target_level) {
                    if (_tag.equals(t.getLocalName())) {
                        _last = t;
                        _repeat = (short) (_recursive_level.decr(t._level) + 1);
                    }
                }
            }

            // there may be recursive descendant events for each start
            if (_repeat == 0 && _recursive_level.get(t._level) > 0) {
                _last = t;
                _repeat = _recursive_level.get(t._level);
            }
        }

        return _event_queue.remove();
    }

    public String toString() {
        return "Descendant(" + _stream + "," + _tag + ")";
    }
}
