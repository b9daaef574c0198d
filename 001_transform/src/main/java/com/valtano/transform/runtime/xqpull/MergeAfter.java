package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.utillog.Log;

import java.util.BitSet;
import java.util.Vector;

/**
 * Places the right stream's queued events into the left stream after child _childPosition at
 * _targetLevel 0, or before the element's close at _targetLevel 1, holding back left events while
 * the right queue drains.
 */
public class MergeAfter extends Iterator
{
    private static final Log _logTrace = LoggerSupport.makeLogger("com.valtano.transform.xqp.Trace");

    public MergeAfter(short left, short right, int targetLevel, int childPos,
            Iterator input)
    {
        super(left, input);
        _right = right;
        _childPosition = childPos;
        _targetLevel = targetLevel;
    }

    public void setupSubclass(XqpRuntimeContext context)
    {
        context.stream_set(_right);
        super.setupSubclass(context);
    }

    public void open()
    {
        data = null;
        from_right_queue = new BitSet();
        from_left_queue = new BitSet();
        right_queue = new Vector<EventQueue>();
        left_queue = new Vector<EventQueue>();
        _input.open();
    }

    /** 
    * Makes sure the queue has an entry for the level of the event
    * @param t
    * @param queue
    */
    protected void createQueue(Event t, Vector<EventQueue> queue)
    {
        if (t._level >= queue.size())
        {
            for (int i = queue.size(); i <= t._level; i++)
                queue.add(new EventQueue(_context));
        }
        
    }
    /** 
    * Start dumping the right queue at the level of the event
    * @param t
    * @return the event
    */
    protected Event dumpRightQueue(Event t)
    {
        // If a right dump is already running at this level, any left events held back are
        // scheduled to flush after it.
        if (from_right_queue.get(t._level))
        {
            if (!isQueueEmpty(t._level,left_queue))
            {
               if (_logTrace.isDebugEnabled())
                    _logTrace.debug(this + " dump left queue - right dumped first: " + t);
                from_left_queue.set(t._level);
            }
        }
  
        createQueue(t, right_queue);
        
        if (_logTrace.isDebugEnabled())
        {
            if (_logTrace.isDebugEnabled())
                _logTrace.debug(this + " dump right queue: " + t);
            right_queue.get(t._level).print();
        }
        
        right_queue.get(t._level).open();
        from_right_queue.set(t._level);
 
        return t;
    }
    
    /** 
     * enqueue the event to the right queue
     * @param t
     */
    protected void enqueueRight(Event t)
    {
       createQueue(t,right_queue);
       
        if (t._event == 20 ||
        t._event == 21)
        {}
        else
        {
            Event e = (Event) t.clone();
            e._stream = _stream;
            if (_logTrace.isDebugEnabled())
                _logTrace.debug(this + " enqueue right: " + t);
            right_queue.get(t._level).enqueue(e);
        }

        return;
    }
    
    /** 
     * Test if the queue at this level is empty
     * @param level
     * @param queue
     * @return
     */
    protected boolean isQueueEmpty(short level, Vector<EventQueue> queue)
    {
        if ((queue.size() - 1) < level || queue.get(level).end())
            return true;
        
        return false;
    }
    
    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            // Priority order in each call: right queues first, then left queues, then the saved
            // event, then new input.
            for (short i = 0; i < from_right_queue.length(); i++)
            {
                if (from_right_queue.get(i) && (!right_queue.get(i).end()))
                {
                    Event e = right_queue.get(i).next();
                    // A 25 inside a right queue marks the end of a tuple: the queue is reset and
                    // held-back left events at that level are released.
                    if (e._event != 25)
                    {
                        if (_logTrace.isDebugEnabled())
                            _logTrace.debug(this + " event from right queue: " + e);
                        return e;
                    }
                    else // end tuple 
                    {
                        
                        right_queue.get(i).clear();
                        from_right_queue.clear(i);
                  
                        if (!isQueueEmpty(i,left_queue)) // no more tuples from right queue 
                        {
                           if (_logTrace.isDebugEnabled())
                                _logTrace.debug(this + " dump left queue - end tuple stream ");
                            from_left_queue.set(i);
                        }
                    }
                }
            }
            
            // dump the left queue
            for (short i = 0; i < from_left_queue.length(); i++)
            {
                if (from_left_queue.get(i))
                {
                    if (!isQueueEmpty(i,left_queue))
                    {
                        Event e = left_queue.get(i).next();
                        if (_logTrace.isDebugEnabled())
                            _logTrace.debug(this + " event from left queue: " + e);
                        return e;
                    }
                    else
                    {
                        left_queue.get(i).clear();
                        from_left_queue.clear(i);
                    }
                }
            }

            // data is never set to non-null in this class, so this block does not fire as written.
            if (data != null)
            {
                Event e = data;
                data = null;
                return e;
            }
            Event t = _input.next();
            if (t._stream == _stream)
            {
                data = null;
                if (t._event == 6)
                {
                    _childLevel++;
                    // Target level 0 counts opens (event 6); target level 1 dumps at the close
                    // (event 7) of the element; other levels never trigger a dump.
                    if (_childLevel - 1 == _targetLevel && _targetLevel == 0)
                    {
                        // _childCount only rises on non-matching children, so once the dump fires
                        // at the matching child, the count stays there until the tuple ends.
                        if (_childCount == _childPosition)
                        {
                            return dumpRightQueue(t);
                        }
                        else
                            _childCount++;
                    }
                }
                else if (t._event == 7)
                {
                    _childLevel--;
                    // The children merged before this one, every copy of a repeating one, are
                    // all in when the element closes: the dump goes before the close, which is
                    // held in the left queue below
                    if (_childLevel == 0 && _targetLevel == 1)
                        dumpRightQueue(t);
                }
                else if (t._event == 25) // test for left queue
                {
                    // The next tuple is a new element: its children are counted from the first
                    _childCount = 0;
                    // A left 25 is copied into the right queue so the dump ends on a tuple
                    // boundary.
                    if (isQueueEmpty(t._level,right_queue)) // no more tuples from right queue 
                    {
                        // The right events were all passed on: a dump under way ends with this
                        // tuple
                        if (from_right_queue.get(t._level))
                            enqueueRight(t);
                    }
                    else // enqueue the ets
                    {
                        if (_logTrace.isDebugEnabled())
                            _logTrace.debug(this + " enqueue ets from left to right: " + t);
                        enqueueRight(t);
                    }
                   
                }
                // While a right dump is active at this level, left events are held in left_queue
                // to keep them in order after the inserted content.
                if (from_right_queue.get(t._level))
                {
                    if (_logTrace.isDebugEnabled())
                        _logTrace.debug(this + " saving event in left queue: " + t);
                    createQueue(t, left_queue);
                    left_queue.get(t._level).enqueue(t); 
                }
                else
                {
                   if (_logTrace.isDebugEnabled())
                        _logTrace.debug(this + " event passthrough: " + t);
                  
                   return t;
                }
   
            }
            else
            {
                if (t._stream == _right)
                {
                    // Right 25s are not queued here; tuple ends in the queue come only from left
                    // 25s.
                    if (t._event != 25)
                        enqueueRight(t);

                }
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
        return "MergeAfter(" + _stream + "," + _right + ",Pos"
                + _childPosition + ")";
    }

    final short _right;
    Vector<EventQueue> right_queue;
    Vector<EventQueue> left_queue;
    BitSet from_right_queue;
    BitSet from_left_queue;
    Event data;
    int _childLevel;
    int _childCount;
    int _childPosition;
    int _targetLevel;
}
