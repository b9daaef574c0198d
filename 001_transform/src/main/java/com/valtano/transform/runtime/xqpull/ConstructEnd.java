/*
 * Closes a constructed node on _stream. Before each end of tuple on that stream, it emits a code 7
 * event carrying the namespace, local name, qualified name and attribute flag, then returns the
 * end-of-tuple itself on the next call. Other events of the stream are returned unchanged, and
 * events of other streams only when passThrough accepts them.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

public class ConstructEnd extends Iterator {

    public static final boolean ATTRIBUTE = true;

    String _namespace;

    String _localname;

    String _qname;

    boolean _attribute;

    /**
     * The end-of-tuple held back so the constructed event can be returned first.
     */
    Event _first;

    public ConstructEnd(short stream, String namespace, String localname,
        String qname, boolean attribute, Iterator input) {
        super(stream, input);
        _namespace = namespace;
        _localname = localname;
        _qname = qname;
        _attribute = attribute;
    }

    public void open() {
        _input.open();
        _first = null;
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
            if (t._stream == _stream) {
                break;
            }
            if (passThrough(t))
                return t;
        }
        // Only the end of tuple triggers the constructed event; every other own-stream event
        // passes straight through.
        if (t._event == 25) {
            _first = t;
            t = new Event((byte) 7, _stream, t._level,
                _namespace, _localname, _qname);
            t._attribute = _attribute;
            return t;
        }
        return t;
    }

    public String toString() {
        return "ConstructEnd(" + _stream
            + ","
            + ","
            + "["
            + (_namespace != null ? _namespace : "")
            + ","
            + _localname
            + ","
            + _qname + "]," + (_attribute ? "attr" : "") + ")";
    }
}
