/*
 * Merges stream _right into stream _stream at tuple boundaries. Right events other than 20, 21 and
 * 25 are cloned onto _stream and queued by their level. When a _stream event 25 arrives at a
 * level, that level's queue is replayed before more input is pulled, and then a 25 is emitted in
 * place of the one consumed. open() rebuilds the queues and the flag set.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;
import java.util.Vector;

public class Merge extends Iterator
{
    public Merge(short left, short right, Iterator input)
    {
        super(left, input);
        _right = right;
    }

    public void open()
    {
        from_queue = new BitSet();
        right_queue = new Vector<EventQueue>();
        _input.open();
    }

    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            // Levels flagged for replay are served lowest level first, one event per call. An
            // ended queue is cleared so that the next tuple at that level starts empty.
            for (short i = 0; i < from_queue.length(); i++)
            {
                if (from_queue.get(i))
                {
                    if (right_queue.get(i).end())
                    {
                        right_queue.get(i).clear();
                        from_queue.clear(i);
                        return new Event((byte) 25, _stream, (short) 0);
                    }
                    else
                    {
                        return right_queue.get(i).next();
                    }
                }
            }
            Event t = _input.next();
            // Grows the queue list so the event's level has a queue: for a level 2 event with one
            // queue present, queues 1 and 2 are added.
            if ((t._stream == _right || t._stream == _stream) && t._level >= right_queue.size())
            {
                for (int i = right_queue.size(); i <= t._level; i++)
                    right_queue.add(new EventQueue(_context));
            }
            if (t._stream == _stream)
            {
                if (t._event == 25)
                {
                    right_queue.get(t._level).open();
                    from_queue.set(t._level);
                }
                else
                    return t;
            }
            else
            {
                if (t._stream == _right)
                {
                    if (t._event == 25)
                        continue;
                    else if (t._event == 20 ||
                        t._event == 21)
                    {}
                    else
                    {
                        Event e = (Event) t.clone();
                        e._stream = _stream;
                        right_queue.get(t._level).enqueue(e);
                    }
                }
                // Right events other than 25, whether queued or not, also go on unchanged if their
                // stream propagates.
                if (t._stream != _stream)
                {
                    if (passThrough(t))
                        return t;
                }
            }
        }
    }

    public String toString()
    {
        return "Merge(" + _stream + "," + _right + ")";
    }

    final short _right;
    Vector<EventQueue> right_queue;
    BitSet from_queue;

    final static boolean trace = false;
}
