/*
 * Holds back events of its own stream in one queue per level. It releases them once every entry of
 * nest and suspends is zero or below. Codes 6 and 7 call incr and decr on nest, and 22 versus 23
 * and 24 do the same on suspends, at the event's _level. An event that cannot go straight out is
 * enqueued at that level. check_from_queues then reopens the queues and switches next into
 * draining mode, where queued events come out in level order with _level set to 0.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.Vector;

public class
Unfold extends Iterator {
    final static boolean            trace = false;

          /**
           * Index i holds the queue for level i. Slots stay null until an event at that level
           * arrives.
           */
          final Vector<EventQueue>  queue = new Vector<EventQueue>(); //needs to be a vector for indexing
                boolean             from_queues;
                ShortVector         nest;
                ShortVector         suspends;

    public
    Unfold (short stream, Iterator input)
    { super(stream,input); }

    public void open()
    { from_queues = false;
        nest = new ShortVector(0);
        suspends = new ShortVector(0);
        _input.open(); }

    private void check_from_queues()
    { for ( short i = 0; i < nest.size(); i++ )
        if ( nest.get(i) > 0 ) return;
    for ( short i = 0; i < suspends.size(); i++ )
        if ( suspends.get(i) > 0 ) return;
    for ( short i = 0; i < queue.size(); i++ )
        if ( queue.get(i) != null )
            { queue.get(i).open(); //reset to start
            }
        from_queues = true; }

    private boolean empty_queues()
    { for ( short i = 0; i < queue.size(); i++ )
        if ( queue.get(i) != null && queue.get(i).size() > 0 ) return false;
      return true; }

    public Event next ()
    { _context.next_calls++;
        for (;;)
      if ( from_queues )
        { for ( short i = 0; i < queue.size(); i++ )
            if ( queue.get(i) != null )
                if ( !queue.get(i).end() )
                    { final Event e;
                          // With trace or dump on, a clone goes out, so the level reset falls on
                          // the copy rather than on the object the queue holds.
                          if (_context._trace || _context._dump) e = (Event) queue.get(i).next().clone(); else e = queue.get(i).next();
                          e._level = 0;
                          return e; }
              else queue.get(i).clear();
          // Reached once every queue has ended; each was cleared as it ran out, so reading resumes
          // from the input.
          from_queues = false; }
      else
            { final Event t = _input.next();
                    if ( t._stream != _stream ){ if ( _propagatedStreams != null && _propagatedKickers != null && !passThrough(t) ) continue; else return t; }
              else if ( t._event == 25 ){ if ( t._level == 0 ) return t; else continue; }
      else if ( t._event == 20 )
                { return t; }
      else if ( t._event == 21 )
                { for ( short i = 0; i < suspends.size(); i++ )
                    if ( suspends.get(i) > 0 )
                    _context.error(this,"There are " + suspends.get(i) + " unmatched suspends in stream");
            return t; }
      else if ( t._event == 6 )
                { nest.incr(t._level); }
      else if ( t._event == 7 )
                { nest.decr(t._level); }
      else if ( t._event == 22 )
                { suspends.incr(t._level); }
      else if ( t._event == 23 || t._event == 24 )
                { suspends.decr(t._level); }
          check_from_queues();
                // A level-0 event skips the queues only when nothing is waiting, so it cannot
                // overtake earlier queued events. Codes 22, 23 and 24 are always queued.
                if ( t._level == 0 && empty_queues()
          && t._event != 22
          && t._event != 23 && t._event != 24 )
            return t;
          // Example: with three slots and an event at level 4, nulls are added for slots 3 and 4,
          // giving five.
          if ( t._level >= queue.size() )
                    for ( int i = queue.size(); i <= t._level; i++ ) queue.add(null);
              //enqueue at t._level
                if (queue.get(t._level) == null)
                    queue.set(t._level,new EventQueue(_context));
              queue.get(t._level).enqueue(t); } }

    public String toString()
    { return "Unfold(" + _stream + ")"; }
}
