/*
 * Passes events through and, for each event of the operand stream with a code listed below, emits
 * a copy on its own stream straight after it. For code 8 the copy's text is the function's result
 * on the original text. The copy waits in last between calls.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

public final
class UnaryOperation extends Iterator {
    final static boolean trace = false;

    final Function  _f;
    final short     _operand;
    final String[]  operands = new String[1];
    Event last;

    public
    UnaryOperation (short stream, short operand, Function f, Iterator input) {
        super (stream,input);
        _operand = operand;
        _f = f;
    }

    public void open () {
        last = null;
        _input.open();
    }

    public Event next ()
    { _context.next_calls++;
    for (;;)
        { if ( last != null ){ Event e = last; last = null;
                               return e;                                                              }
          Event t = _input.next();
            if ( t._stream != _operand ){ if (passThrough(t)) return t; else continue; }
          if ( t._event == 25)
            { last = new Event((byte) 25,_stream,t._level); }
      else if ( t._event == 20)
            { last = new Event((byte) 20,_stream); }
      else if ( t._event == 21)
            { last = new Event((byte) 21,_stream); }
      else if ( t._event == 22)
            { last = new Event((byte) 22,_stream,t._level); }
      else if ( t._event == 23)
            { last = new Event((byte) 23,_stream,t._level); }
      else if ( t._event == 24)
            { last = new Event((byte) 24,_stream,t._level); }
      else if ( t._event == 8)
            { operands[0] = t.getCharsAsString();
                last = new Event((byte) 8,_stream,t._level);
                // The function receives the reused one-element operands array, holding the
                // original's text. Other codes copy only code, stream and sometimes level.
                last.setChars(_f.internal(operands)); }
                // When passThrough rejects the original, the loop comes round and the first branch
                // returns the copy alone.
                if (passThrough(t)) return t; } }

    public String toString()
    { return _f.getClass().getName() + "(" + _stream + "," + _operand + ")"; }
}
