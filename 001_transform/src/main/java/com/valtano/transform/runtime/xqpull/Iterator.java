/*
 * Base of the pull iterators: each holds one output stream number and usually one input iterator,
 * and calls fan down that input chain. setup() snapshots the context's propagated stream and
 * kicker sets, lets the iterator mark its stream and set up its inputs, then keeps the snapshot
 * for passThrough(). setMaxStreamNumber(), open(), close(), dump() and draw() each recurse down
 * the chain. next() is left to subclasses, which pull from _input and decide per event whether to
 * pass, change or drop it.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.BitSet;

public abstract class Iterator implements Cloneable
{
    private static final Log _logDump = LoggerSupport.makeLogger("com.valtano.transform.xqp.Dump");
    public Iterator(short stream)
    {
        _stream = stream;
    }

    public Iterator(
        short stream,
        Iterator input)
    {
        this(stream);
        _input = input;
    }

    public boolean isDumpOrTrace()
    {
        return false;
    }

    public boolean isInstanceOf(Class clazz)
    {
        return clazz.isAssignableFrom(getClass());
    }

    // Convert the bitset to a string of the bit numbers that are turned on
    public static String bitSetToString(BitSet bs)
    {
        // Walks every allocated bit, not only up to the highest set one: with bits 1 and 3 set the
        // result is "[ 1 3 ]", and an empty set gives "[ ]".
        StringBuffer sb = new StringBuffer();
        sb.append("[");

        for (short i = 0; i < bs.size(); i++)
        {
            if (bs.get(i))
            {
                sb.append(" ");
                sb.append(Integer.toString(i));
            }
        }
        sb.append(" ]");

        return sb.toString();
    }

    public void setup(XqpRuntimeContext context)
    {
        _context = context;

        // The copies are taken before this iterator or any input below it changes the context. The
        // sets stored at the end therefore reflect the context as left by the iterators set up
        // earlier, those nearer the output of the chain.
        BitSet propStreams = (BitSet) context.propagated_streams.clone();
        BitSet propKickers = (BitSet) context.propagated_kickers.clone();

        if (doSetStream())
            context.stream_set(_stream);

        // Subclasses change the context here, and the default recurses into the input's setup().
        setupSubclass(context);

        if (context.print_steps && !isDumpOrTrace())
        {
            StringBuffer sb = new StringBuffer();
            String s = toString();
            sb.append("   " + s);
            // Put spaces on the end to get a constant length
            for (int i = 30 - s.length(); i > 0; i--)
                sb.append(" ");

            String ss = bitSetToString(propStreams);
            sb.append(ss);
            // Put spaces on the end to get a constant length
            for (int i = 15 - ss.length(); i > 0; i--)
                sb.append(" ");
            
            sb.append(bitSetToString(propKickers));
            _logDump.debug(sb);
        }
        
        _propagatedStreams = propStreams;
        _propagatedKickers = propKickers;
    }
    
    /**
     * By default, all iterators set their stream, this is a hook for those
     * that do not.
     */
    protected boolean doSetStream()
    {
        return true;
    }

    public abstract Event next();

    public final boolean passThrough(short stream)
    {
        // Streams numbered at or above _maxStreamNumber always pass. Below it, a stream passes if
        // it is in either the propagated stream set or the kicker set, whatever the event.
        if (stream < _maxStreamNumber)
        {
            if (_propagatedStreams.get(stream) || _propagatedKickers.get(stream))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * If the stream of the event is propagated, return true
     */
    public final boolean passThrough(Event e)
    {
        // With _maxStreamNumber left at 0, every event of a non-negative stream passes without the
        // bit sets being read.
        if (e._stream < _maxStreamNumber)
        {
            if (_propagatedStreams.get(e._stream))
            {
                return true;
            }
            // Even if this is NOT a propagated stream, it may be a kicker
            // event get passed through
            else if (_propagatedKickers.get(e._stream) &&
                 (e._event == 25 ||
                    e._event == 20 ||
                    e._event == 21))
            {
                return true;
            }
            return false;
        }
        return true;
    }
    
    public void setMaxStreamNumber(short n)
    {
        _maxStreamNumber = n;
        if (_input != null)
            _input.setMaxStreamNumber(n);
    }

    public void setupSubclass(XqpRuntimeContext context)
    {
        if (_input != null)
            _input.setup(context);
    }

    public void open()
    {
        if (_input != null)
            _input.open();
    }

    public void close()
    {
        if (_input != null)
            _input.close();
    }

    public void dump()
    {
        if (_input != null)
            _input.dump();
    }

    public void draw()
    {
        if (_input != null)
            _input.draw();
    }

    public String toString()
    {
        if (_input != null)
            return _input.getClass().getName() + "(" + _stream + ")";
        else
        {
            Util.impossible("toString() should be subclassed");
            return null;
        }
    }

    public String getTree()
    {
        String tree = "";
        if (_input != null)
            tree = _input.getTree();
        return tree;
    }

    public Object clone()
    {
        try
        {
            // The clone is shallow: it shares _input, _context and both bit sets with the
            // original.
            Iterator e = (Iterator) super.clone();
            e._stream = _stream;
            e._maxStreamNumber = _maxStreamNumber;
            e._propagatedStreams = _propagatedStreams;
            return e;
        }
        catch (CloneNotSupportedException e)
        {
            Util.impossible(e);
        }
        return null;
    }

    public XqpRuntimeContext _context;

    public Iterator _input;

    public short _stream;

    /**
     * Streams below this number are filtered by the propagated sets, and setMaxStreamNumber()
     * pushes it to the whole input chain.
     */
    public short _maxStreamNumber;

    // The streams and kickers that are propagated through this iterator,
    // as computed by the runtime context at setup() time
    public BitSet _propagatedStreams;
    public BitSet _propagatedKickers;
    
    public static final boolean breakpoint = false;
}
