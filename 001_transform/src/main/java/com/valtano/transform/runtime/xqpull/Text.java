/*
 * Returns the event-8 items of its own stream that sit at a fixed nesting depth. Depth is counted
 * separately for each level, raised by event 6 and lowered by event 7. Those two events are
 * dropped, events 20 to 25 of the stream pass unchanged, and other streams go through passThrough.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

/**
 * Returns the text events of its stream that occur at the target
 * element nesting level.
 */
public class Text extends Iterator {
  /* target nesting level */
  final short _target_level; 
  ShortVector _nest;
  
  public Text(short stream, short target_level, Iterator input) {
    super(stream,input);
    _target_level = target_level; 
  }
  
  public void open() {
    _nest = new ShortVector(0);
    _input.open();
  }
  
  public Event next() {
    Event t;
    _context.next_calls++;    
    while (true) {
      t = _input.next();
      if (t._stream ==_stream) {
        if ((t._event== 25) || (t._event == 21) ||(t._event == 20)
            || (t._event == 22) || (t._event == 23) || (t._event == 24) )
          return t;
        if (t._event==6) {
          _nest.incr(t._level);
          continue;
        }
        if (t._event==7) {
          _nest.decr(t._level);
          continue;
        }
        // Example: with _target_level 1, an event 8 enclosed by exactly one open event 6 at its
        // level is returned; others are dropped.
        if (t._event == 8) {
          if (_nest.get(t._level)==_target_level)
            return t; 
        }
      }
      else {
        if (passThrough(t))
          return t;
        continue;
      }
    }
  }
  
 
  public String toString() {
    return "Text("+_stream+")";
  }
}
