package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.LinkedList;
import java.util.Queue;

/** Filter that removes nested subelements
 * of level greater than target_level.
 */
final class DescendantAny extends Iterator {

    final short _target_level;

    // Observations on the same level are identical; we need to enumerate them
    // We use nest here and below with (major,minor) of suspends

    // Nesting depth for each level
    ShortVector _nest;

    // _nest data structure is mapped to (_major, _minor) for suspends
    ShortVector _major;
    ShortVector _minor;
    
    // Number of suspends for each level
    ShortVector _suspends;

    // How many times to replicate current
    short _repeat;

    // Event queue for suspends
    Queue < Event > _event_queue;
    
    // Last observed element
    Event last;

    public DescendantAny(short stream, short target_level, Iterator input) {
        super(stream, input);
        _target_level = target_level;
    }

    public void open() {

        _repeat = 0;

        _nest = new ShortVector(0);
        _major = new ShortVector(-1);
        _minor = new ShortVector(0);
        _suspends = new ShortVector(0);

        // Event queue for suspends
        _event_queue = new LinkedList <Event>();

        _input.open();
    }

    /**
     * Returns the slot index whose (major, minor) pair equals (level, repeat), scanning until the
     * first slot with a negative major. A new pair takes that free slot, and one suspend event per
     * suspend still open on the level is queued so the new slot starts in the same suspended
     * state.
     */
    private short new_level(short level, short repeat) {
        short i;
        for (i = 0; _major.get(i) >= 0; i++) {
            if (_major.get(i) == level &&
                    _minor.get(i) == repeat) {
                break;
            }
        }
        if (_major.get(i) < 0) {
            _major.set(i, level);
            _minor.set(i,repeat);
            for (int j = _suspends.get(level); j > 0; j--) {
                _event_queue.offer( new Event ((byte) 22, _stream, i));
            }
            return i;
        } else {
            return i;
        }
            
    }
    

    // we need a special case of this because the upper tag should be included
    // in all the subelements, and the bottom one as well.

    public Event next() {

        Event t;

        _context.next_calls++;
        // Queued events are drained one per call before any more input is read; the replicas of
        // the last observed event are produced first.
        while (_event_queue.peek() == null) {
            if (_repeat > 0) {
                // Each replica of the last event gets its own slot through new_level, so the same
                // observation at one level is numbered per repeat.
                Event e = (Event)last.clone();
                e._level = new_level(e._level,_repeat);
                _repeat--;
                _event_queue.offer(e);
                continue;
            }

            t = _input.next();

            if (t._stream != _stream) {
                if (passThrough(t)) {
                    return t;
                } else {
                    continue;
                }
            }

            if (t._event == 21 || t._event == 20) {
                return t;
            }
            // Tuple ends, suspends, releases and discards on a level are fanned out to every slot
            // mapped to that level.
            if (t._event == 25) {
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer( new Event((byte) 25, t._stream, i));
                    }
                }
                continue;
            }

            if (t._event == 22) {
                // Suspends are counted per level so that slots created later by new_level can
                // replay the open ones.
                _suspends.incr(t._level);
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer( new Event((byte) 22, t._stream, i));
                    }
                }
                continue;
            }
            if (t._event == 23) {
                _suspends.decr(t._level);
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer( new Event((byte) 23, t._stream, i));
                    }
                }
                continue;
            }
            if (t._event == 24) {
                _suspends.decr(t._level);
                for (short i = 0; i < _major.size(); i++) {
                    if (_major.get(i) == t._level) {
                        _event_queue.offer( new Event((byte) 24, t._stream, i));
                    }
                }
                continue;
            }

            if (t._event == 6) {
                if( _nest.incr(t._level) >= _target_level) {
                    last = t;
                    // Opening a tag at depth n, when n is at least target_level, gives n -
                    // target_level replicas; e.g. depth 3 with target 1 gives 2.
                    _repeat = (short)(_nest.get(t._level) - _target_level);
                }
                continue;
            }

            if (t._event == 7) {
                if( _nest.decr(t._level) >= _target_level) {
                    last = t;
                    // Closing uses depth after the decrement plus one, so the closing tag is
                    // replicated as often as its matching open; e.g. depth 3 to 2 with target 1
                    // gives 2.
                    _repeat = (short)(_nest.get(t._level) - _target_level + 1);
                }
                continue;
            }

            // Under suspends, we may be skipping over elements.
            // we need to record the last element observed.

            if (_nest.get(t._level) > _target_level) {
                last = t;
                _repeat = (short)(_nest.get(t._level) - _target_level);
            }

        }

        // The loop only exits with a non-empty queue, so remove does not fail here.
        return _event_queue.remove();
    }

    public String toString() {
        return "DescendantAny("+ _stream + ")";
    }
}
