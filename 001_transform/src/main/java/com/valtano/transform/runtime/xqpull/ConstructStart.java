/*
 * Reads events of _inputStream and forwards them unchanged while building a constructed node on
 * _stream. Before the first event of each tuple that is not code 7, it emits a start event with
 * the stored names and _attributes. It copies events onto _stream unless _onlyEndTuple is set. Up
 * to two events wait in _first and _second and are returned before input is read again.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import org.xml.sax.Attributes;

public class ConstructStart extends Iterator {

    public static final boolean ATTRIBUTE = true;

    short _inputStream;

    boolean _attribute;

    Event _first;

    Event _second;

    /**
     * When true, _stream gets only the start event and copies of codes 20, 21 and 25, never the
     * tuple's content.
     */
    public boolean _onlyEndTuple;

    /**
     * Set in the constructor and after every end of tuple; cleared once the start event has gone
     * out.
     */
    boolean _needStart;

    String _namespace;

    String _localname;

    String _qname;

    /** The attributes of the start element, null for none */
    public Attributes _attributes;

    public ConstructStart(short stream, short inputStream, String namespace,
        String localname, String qname, boolean attribute, Iterator input) {
        super(stream, input);
        _inputStream = inputStream;
        _namespace = namespace;
        _localname = localname;
        _qname = qname;
        _attribute = attribute;
        _needStart = true;
    }

    public void open() {
        _input.open();
        _first = null;
        _second = null;
    }

    public Event next() {
        _context.next_calls++;
        Event t, u;
        if (_first != null) {
            t = _first;
            _first = _second;
            _second = null;
            return t;
        }
        while (true) {
            t = _input.next();
            if (t._stream == _inputStream) {
                break;
            }
            if (passThrough(t)) {
                return t;
            }
        }
        // On an end of tuple, the copy on _stream goes out before the original, and the next
        // content event will open a new node.
        if (t._event == 25) {
            _needStart = true;
            u = (Event) t.clone();
            u._stream = _stream;
            _first = t;
            return u;
        } else if (t._event == 20) {
            if (_onlyEndTuple) {
                _first = (Event) t.clone();
                _first._stream = _stream;
            }
            return t;
        } else if (t._event == 21) {
            if (_onlyEndTuple) {
                _first = t;
                u = (Event) t.clone();
                u._stream = _stream;
                return u;
            } else {
                return t;
            }
        }
        // After the start, each event goes out as the original followed by its copy; a code 7
        // event never triggers a start.
        if (!_needStart || t._event == 7
            || t._event == 21) {
            if (!_onlyEndTuple) {
                _first = (Event) t.clone();
                _first._stream = _stream;
            }
            return t;
        }
        // The start tag is returned now. The original input event is held in _first and its
        // copy in _second, so both follow the start tag.
        u = new Event((byte) 6, _stream, t._level,
            _namespace, _localname, _qname, _attributes);
        u._attribute = _attribute;
        _needStart = false;
        _first = t;
        if (!_onlyEndTuple) {
            _second = (Event) t.clone();
            _second._stream = _stream;
        }
        return u;
    }

    public String toString() {
        return "ConstructStart"
            + (_onlyEndTuple ? "[only]" : "")
            + "("
            + _stream
            + ","
            + _inputStream
            + ","
            + "["
            + (_namespace != null ? _namespace : "")
            + ","
            + _localname
            + ","
            + _qname + "]," + (_attribute ? "attr" : "") + ")";
    }
}
