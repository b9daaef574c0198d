/*
 * A pass-through iterator that keeps copies of the first 1000 events it returns and, when debug
 * logging is on, writes them to the log after the report of the iterator it wraps. It calls itself
 * a dump or trace iterator and forwards isInstanceOf to its input, while the constructor walks
 * past any chain of such iterators so that dump and toString describe the first other iterator
 * below.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.util.Vector;

public class  Dump extends Iterator {

    private static final Log _log = LoggerSupport.makeLogger("com.valtano.transform.xqp.Dump");

    Vector<Event> _events;
    Iterator _dumped_input;

    public Dump(Iterator input) {
        super((short)-1, input);
        _dumped_input = input;
        _events = new Vector<Event>();

        // Skip over the other dump or trace iterators in the chain

        while(_dumped_input.isDumpOrTrace()) {
            // Each step moves one iterator down through _input until one answers false to
            // isDumpOrTrace.
            _dumped_input = _dumped_input._input;
        }
    }

    public boolean isInstanceOf(Class c) {
        return _input.isInstanceOf(c);
    }

    public boolean isDumpOrTrace() {
        return true;
    }

    protected boolean doSetStream() {
        return false;
    }

    public Event next() {
        Event e = _input.next();
        // The cap bounds memory: events after the first 1000 still flow through but are not
        // recorded.
        if (_events.size() < 1000) {
            Event._clones--;
            _events.addElement( (Event) e.clone());
        }
        return e;
    }

    public void dump() {
        if (!_log.isDebugEnabled())
            return;

        // The wrapped iterator's own dump runs first, so its output precedes this one's streams,
        // kickers and events.
        _dumped_input.dump();

        StringBuffer sb = new StringBuffer();
        sb.append("\n"+_dumped_input+"  streams: [");
        // Lists the indexes of the set bits in the propagated stream and kicker bit sets, e.g. "[
        // 0 3 ]".
        for (int i = 0; i < _dumped_input._propagatedStreams.length(); i++) {
            if (_dumped_input._propagatedStreams.get(i)) {
                sb.append(" "+i);
            }
        }
        sb.append(" ]   kickers: [");
        for (int i = 0; i < _dumped_input._propagatedKickers.length(); i++) {
            if (_dumped_input._propagatedKickers.get(i)) {
                sb.append(" "+i);
            }
        }
        sb.append(" ]");

        _log.debug(sb.toString());

        for (int i = 0; i < _events.size(); i++) {
            Event e = _events.elementAt(i);
            // Events 20, 21 and 25 get no indent, 8, 6 and 7 the deepest, any other event a middle
            // indent.
            if( e._event == 20 || e._event == 21 || e._event == 25) {
                _log.debug(e._timestamp + "\t" + e);
            } else if (e._event == 8 || e._event == 6 ||
                       e._event == 7) {
                _log.debug(e._timestamp + "\t        " + e);
            } else {
                _log.debug(e._timestamp + "\t    " + e);
            }
        }
    }

    public String toString() {
        return _dumped_input.toString();
    }
}
