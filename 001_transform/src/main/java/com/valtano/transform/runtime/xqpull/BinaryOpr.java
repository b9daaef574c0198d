package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.ArrayDeque;
import java.util.BitSet;

/**
 * Pull iterator applying a function of two arguments to the tuples of two operand streams. The
 * text of a tuple of each operand is collected per level; once both operands have ended a tuple
 * (25) at a level, the result of the function is emitted as one character event of this stream,
 * followed by an end of tuple. The stream starts with the first operand and ends after both
 * operands have ended. Events of other streams go through passThrough.
 */
public final class BinaryOpr extends Iterator
{
    final Function _f;

    final short    _left;

    final short    _right;

    GVector<StringBuffer> _leftValues;

    GVector<StringBuffer> _rightValues;

    BitSet         _leftEot;

    BitSet         _rightEot;

    /**
     * Makes only the first operand start open this stream; later starts are dropped.
     */
    boolean        _started;

    /**
     * Counts operand ends. With distinct operands, the second end closes this stream.
     */
    int            _ends;

    ArrayDeque<Event> _out;

    public BinaryOpr(short stream, short left, short right, Function f, Iterator input)
    {
        super(stream, input);
        _left = left;
        _right = right;
        _f = f;
    }

    public void open()
    {
        _leftValues = new GVector<StringBuffer>();
        _rightValues = new GVector<StringBuffer>();
        _leftEot = new BitSet();
        _rightEot = new BitSet();
        _started = false;
        _ends = 0;
        _out = new ArrayDeque<Event>();
        _input.open();
    }

    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            if (!_out.isEmpty())
                return _out.poll();

            Event t = _input.next();
            boolean isLeft = t._stream == _left;
            boolean isRight = t._stream == _right;
            if (!isLeft && !isRight)
            {
                if (passThrough(t))
                    return t;
                continue;
            }

            switch (t._event)
            {
            case 20:
                // Either operand may start first; its start opens this stream.
                if (!_started)
                {
                    _started = true;
                    return new Event((byte)20, _stream);
                }
                break;
            case 21:
                // The same stream may be both operands; it ends only once then
                _ends++;
                if (_ends == 2 || _left == _right)
                    return new Event((byte)21, _stream);
                break;
            case 8:
                // If both operands are the same stream, its text goes to both sides.
                if (isLeft)
                    value(_leftValues, t._level).append(t.getCharsAsString());
                if (isRight)
                    value(_rightValues, t._level).append(t.getCharsAsString());
                break;
            case 25:
                if (isLeft)
                    _leftEot.set(t._level);
                if (isRight)
                    _rightEot.set(t._level);
                // Emits once both have ended a tuple at this level. Text gathers meanwhile, so
                // left "a", left "b", then right "c" give f("ab", "c").
                if (_leftEot.get(t._level) && _rightEot.get(t._level))
                    emit(t._level);
                break;
            // Other operand events are dropped; the operands appear on the output only through
            // results.
            default:
                break;
            }
        }
    }

    private void emit(short level)
    {
        String[] args = { value(_leftValues, level).toString(),
            value(_rightValues, level).toString() };
        _leftValues.set(level, null);
        _rightValues.set(level, null);
        _leftEot.clear(level);
        _rightEot.clear(level);

        Event c = new Event((byte)8, _stream, level);
        c.setChars(_f.internal(args));
        _out.add(c);
        _out.add(new Event((byte)25, _stream, level));
    }

    /**
     * Creates an empty buffer on first use, so a missing operand tuple reads as "". The level must
     * not be negative.
     */
    static StringBuffer value(GVector<StringBuffer> values, short level)
    {
        StringBuffer sb = values.get(level);
        if (sb == null)
        {
            sb = new StringBuffer();
            values.set(level, sb);
        }
        return sb;
    }

    public String toString()
    {
        return _f.getClass().getName() + "(" + _stream + "," + _left + "," + _right + ")";
    }
}
