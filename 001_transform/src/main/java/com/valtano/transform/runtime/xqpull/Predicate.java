/*
 * Filters the events of one stream by a condition carried on a second stream, keeping separate
 * state for each level in bitsets. next() pulls from the input. Condition events update the
 * decided and outcome flags and are never passed on. Data events are passed, held or dropped. The
 * first data event of an undecided level is preceded by a synthetic event 22, and that suspended
 * level is later closed with event 23 if the condition held or 24 if not. The one-slot buffer last
 * lets a single call yield two events, and a level is reset only after both scopes have seen event
 * 25.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

import java.util.BitSet;

final class Predicate extends Iterator {

  /* Current level suspended */
  BitSet suspended;
  
  /* Wheter the filtered event item has been emitted or not */
  BitSet emitted;
  
  /* Current scope from data pov */
  BitSet data_inside;
  /**
   * Set when the data stream's event 25 arrives before the condition's; the condition's own event
   * 25 then settles the level and resets it.
   */
  BitSet data_after;
  
  /* Current scope from predicate pov */
  BitSet pred_inside;
  /**
   * Set by the condition stream's event 25; a later data event 25 at the same level then resets
   * the level instead of marking data_after.
   */
  BitSet pred_after;
  
  /* Current truth value of predicate. */
  ShortVector pred_suspends;
  /**
   * One bitset per level, indexed by condition suspension depth; non-empty event 8 sets the bit at
   * the current depth, and event 23 copies a depth's bit down one.
   */
  GVector<BitSet> pred_values;
  
  /* Current Boolean Value being suspended */
  BitSet outcome;
  
  /* Level at which a predicate by has made a decision */
  BitSet decided;
  
  /**
   * Returned first by the next call: either a data event held back behind its event 22, or a
   * pending event 23/24.
   */
  Event last;  
  final short _condition_stream;
  
 
  
  public Predicate(short stream, short condition_stream, Iterator input) {
    super(stream, input);
    _condition_stream = condition_stream;
  }
  
  
  /**
   * This operator needs to fork the predicate stream. 
   * as well as the stream it is filtering
   */
  public void setupSubclass(XqpRuntimeContext context) {
    context.stream_set(_condition_stream);
    super.setupSubclass(context);
  }
  
  
  public void open() {
    last=null;
    /*
     * Just to make this simpler, allocate bitset of arbitrary size
     * But we implicitly assume maxlevel is "relatively small" in order to not use
     * too much space.
     */
    data_inside = new BitSet();
    data_after = new BitSet();
    
    pred_inside = new BitSet();
    pred_after = new BitSet();
    
    /* we could combine decided and outcome information in the initial/true and 
     * decided/value bitset */
    decided = new BitSet();
    outcome = new BitSet();
    
    emitted = new BitSet();
    suspended = new BitSet();
    pred_suspends = new ShortVector(0);
    
    pred_values = new GVector<BitSet>();
    // Level 0 gets its bitset here; other levels get one lazily on event 22 or non-empty event 8.
    pred_values.set((short)0,(new BitSet()));
    
    _input.open();
  }
  
 
  /**
   * Clears every per-level flag and that level's pred_values bits but not pred_suspends, readying
   * the level for a new data/condition pair.
   */
  private void reset(short level) {
    decided.clear(level);
    outcome.clear(level);
    emitted.clear(level);
    suspended.clear(level);
    data_inside.clear(level);
    data_after.clear(level);
    pred_inside.clear(level);
    pred_after.clear(level);
    if (pred_values.get(level) != null)
      pred_values.get(level).clear();
  }
  
  public Event next() {
    Event t;
    _context.next_calls++;
    
    while (true) {
      if (last != null) {
        Event e=last;
        last=null;
        return e; }
      t = _input.next();
      // Condition events are consumed here; only synthetic events derived from them can leave this
      // branch.
      if (t._stream == _condition_stream) {
        if (t._event == 25) {
          decided.set(t._level);
          pred_inside.clear(t._level);
          pred_after.set(t._level);
          // Data scope already closed, so this is the last chance to settle a suspended,
          // unannounced level: 23 or 24 goes into last, the level resets, and the loop top returns
          // it.
          if (data_after.get(t._level)) {
            if (suspended.get(t._level) && !emitted.get(t._level)) {
              if (outcome.get(t._level))
                last = new Event((byte) 23, _stream,t._level);
              else
                last = new Event((byte) 24,_stream,t._level);
            }
            reset(t._level);
            continue;
          }
          // Data still open: announce only a true outcome now; a false one is reported when the
          // data event 25 arrives.
          if (suspended.get(t._level) && data_inside.get(t._level) 
              && outcome.get(t._level) && !emitted.get(t._level)) {
            emitted.set(t._level);
            return new Event((byte) 23,_stream,t._level); 
          }
          continue;
        }
        
        
        if (t._event == 22) {
          if (pred_values.get(t._level)==null)
            pred_values.set(t._level,new BitSet());
          pred_suspends.incr(t._level);
          continue;
        } 
        
        // A nested suspension dropped without event 23 contributes nothing to the enclosing depth.
        if (t._event == 24) {
          pred_suspends.decr(t._level);
          continue; 
        }
          
        
        if (t._event == 23) {
          pred_values.get(t._level).set (pred_suspends.get(t._level)-1, pred_values.get(t._level).get(pred_suspends.get(t._level)));
          pred_suspends.decr(t._level);
          if (pred_suspends.get(t._level)==0 && pred_values.get(t._level).get(0)) {
            decided.set(t._level);
            outcome.set(t._level);
            if (suspended.get(t._level) && data_inside.get(t._level) && !emitted.get(t._level)) {
              emitted.set(t._level);
              return new Event((byte) 23,_stream,t._level); 
            }
          }
          continue;
        } else {
          if (t._event == 8) {
            if (!t.getCharsAsString().equals("")) {
              if (pred_values.get(t._level)==null)
                pred_values.set(t._level,new BitSet());
              // At depth 0 a single non-empty value makes the predicate true and decided.
              pred_values.get(t._level).set(pred_suspends.get(t._level));
              if (pred_suspends.get(t._level)==0) {
                decided.set(t._level);
                outcome.set(t._level);
                if (suspended.get(t._level) && data_inside.get(t._level) && !emitted.get(t._level)) {
                  emitted.set(t._level);
                  return new Event((byte) 23,_stream,t._level); 
                }
              }
            }
          }
        }
        
        continue;
      }
      
      
      if (t._stream != _stream) {
        if (passThrough(t))
          return t;
        continue;
      }

      // The data event 25 is returned first; an event 24 for a false, suspended level follows it
      // through last.
      if (t._event == 25) {
        data_inside.clear(t._level);
        if (decided.get(t._level)) {
          decided.clear(t._level);
          if (suspended.get(t._level) && !outcome.get(t._level) && !emitted.get(t._level)) {
            emitted.set(t._level);
            last= new Event((byte) 24,_stream,t._level);
          }
          
        }
        if (pred_after.get(t._level)) {
          reset(t._level);
        }
        else data_after.set(t._level);
        return t;
        
      }
      

      // Control events of the data stream pass through without affecting the filter.
      if (t._event == 21 || t._event == 20 || t._event == 22 || t._event == 23 || t._event == 24) {
        return t;
      }
      
      // First data event of a level: if undecided, it is held in last and event 22 is returned
      // ahead of it.
      if (!data_inside.get(t._level)) {
        data_inside.set(t._level);
        if (!decided.get(t._level) && !emitted.get(t._level)) {
          last = t;
          suspended.set(t._level);
          return new Event((byte) 22,_stream,t._level);
        }
      }
      if (!decided.get(t._level)) {
        return t; /* predicate decision has not been made yet */
      }
      if (outcome.get(t._level)) {/* predicate is true */
        return t;
      }
      /* predicate is false, continue. */
    }
  }
  
  public String toString() {
    return "Predicate("+_stream+","+_condition_stream+")";
  }
}
