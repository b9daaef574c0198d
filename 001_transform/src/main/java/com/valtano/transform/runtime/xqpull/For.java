/*
 * Re-emits the domain stream on this stream as a series of iterations, each closed by an event 25
 * on this stream. Most domain events are returned unchanged, and a copy relabelled to this stream
 * is held in _last for the following call. An iteration ends when an event 7 brings its level's
 * nesting back to zero, or when a value event arrives at nesting zero; its level goes into _eot
 * and the 25 for it is emitted before anything else.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

import java.util.BitSet;

/** For stream domain in the next stream stream.  Note:
 * the domain must be in the current scope.  Fixing this
 * is not worth the added complexity.
 *
 * for.$z := domain .....
 *
 */
public class For extends Iterator {

    final short _domain;
    /**
     * _nest counts nesting per level; _eot holds levels whose iteration has ended and still owe a
     * 25.
     */
    ShortVector _nest;
    BitSet _eot;
    Event _last;
    /**
     * Relabelled copy of the latest event 20, released after the next event 6 that opens at
     * nesting zero.
     */
    Event _newStart;
    boolean _emitNewStart;

    public For(short stream, short domain, Iterator input) {
        super(stream, input);
        _domain = domain;
    }

    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_domain);
        context.kicker_clear(_stream);
        context.stream_clear(_stream);
        super.setupSubclass(context);
    }

    protected boolean doSetStream() {
        return false;
    }

    public void open() {
        _last = null;
        _eot = new BitSet();
        _nest = new ShortVector(0);
        _input.open();
    }

    // $x <- domain
    public Event next() {
        Event t, e;
        short nb;

        _context.next_calls++;

        if (_emitNewStart && _newStart != null) {
            _emitNewStart = false;
            e = _newStart;
            _newStart = null;
            return e;
        }

        while (true) {
            // Pending 25s go first, lowest level first: after an event 7 that closes level 2, the
            // calls return the 7, a 25 at level 2, then the relabelled 7.
            nb = (short)_eot.nextSetBit(0);
            if (nb >= 0) {
                _eot.clear(nb);
                return new Event( (byte) 25, _stream, nb );
            }
            if (_last != null) {
                e = _last;
                _last = null;
                return e;
            }

            t = _input.next();

            if (t._stream != _domain) {
                if (passThrough(t)) {
                    return t;
                } else {
                    continue;
                }
            }

            // This event might be messed up...
            // XXX If problems, use a counter
            if (passThrough(t)) {
                // Only for 22, 23, 24 and 25 does this original survive in _last; for other events
                // _last is overwritten below with the relabelled copy.
                _last = t;
            }

            if (t._event == 22 || t._event == 23 ||
                t._event == 24) {
                break;
            } else if (t._event == 25) {
                continue;
            } else if (t._event == 21) {
                // Event 21 is returned as is, followed by its relabelled copy, without opening or
                // closing an iteration.
                e = (Event)t.clone();
                e._stream = _stream;
                _last = e;
                return t;
            } else if (t._event == 6) {
                // For an event 6 at nesting zero the calls return the 6, the saved copy of the 20,
                // then the relabelled 6.
                if (_nest.incr(t._level) == 0) {
                    _emitNewStart = true;
                }
            } else if (t._event == 7) {
                if (_nest.decr(t._level) == 0) {
                    _eot.set(t._level);
                }
            } else {
                if (t._event == 20) {
                    _newStart = (Event)t.clone();
                    _newStart._stream = _stream;
                    _last = null;
                    return t;
                } else {
                    // A value event outside any open nesting is an iteration on its own, so its
                    // level is marked for a closing 25.
                    if (_nest.get(t._level) == 0) {
                        _eot.set(t._level);
                    }
                }

            }

            e = (Event)t.clone();
            e._stream = _stream;
            _last = e;
            return t;
        }

        // Reached only from the break for 22, 23 and 24, which come out relabelled before any
        // original.
        e = (Event)t.clone();
        e._stream = _stream;
        return e;
    }

    public String toString() {
        return "For(" + _stream + "," + _domain + ")";
    }
}
