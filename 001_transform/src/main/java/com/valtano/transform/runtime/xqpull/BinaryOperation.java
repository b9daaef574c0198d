package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.ArrayDeque;
import java.util.BitSet;

/**
 * Pull iterator applying a function of two arguments, driven by a kicker stream: the stream of
 * this iterator starts and ends with the kicker, and each tuple of the kicker yields one result,
 * computed from the tuples the two operands had at the same level (an operand with no tuple there
 * gives the empty string). If the kicker ends its tuple before the operands, the result waits for
 * both operands to end theirs. Events of other streams, the kicker included, go through
 * passThrough.
 */
public final class BinaryOperation extends Iterator
{
    final Function _f;

    final short    _left;

    final short    _right;

    final short    _kicker;

    GVector<StringBuffer> _leftValues;

    GVector<StringBuffer> _rightValues;

    BitSet         _leftEot;

    BitSet         _rightEot;

    // Levels whose kicker tuple ended before both operands did
    BitSet         _pending;

    /**
     * One input event can yield several outputs, so they queue here and are drained before more
     * input is pulled.
     */
    ArrayDeque<Event> _out;

    public BinaryOperation(short stream, short left, short right, short kicker,
        Function f, Iterator input)
    {
        super(stream, input);
        _left = left;
        _right = right;
        _kicker = kicker;
        _f = f;
    }

    /**
     * All state is made anew, so a reopened iterator starts with no held text or ends.
     */
    public void open()
    {
        _leftValues = new GVector<StringBuffer>();
        _rightValues = new GVector<StringBuffer>();
        _leftEot = new BitSet();
        _rightEot = new BitSet();
        _pending = new BitSet();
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

            if (t._stream == _kicker)
            {
                // The kicker's 20 and 21 are sent again under this stream's number, so this stream
                // starts and ends with the kicker.
                if (t._event == 20)
                    _out.add(new Event((byte)20, _stream));
                else if (t._event == 21)
                    _out.add(new Event((byte)21, _stream));
                else if (t._event == 25)
                {
                    // A second kicker tuple end at a level still pending first emits the held
                    // result with whatever text the operands have. This keeps each kicker tuple to
                    // one result.
                    if (_pending.get(t._level))
                        emit(t._level);
                    _pending.set(t._level);
                    // If both operands already ended their tuples, emit now. Otherwise the emit
                    // comes when the last operand ends.
                    if (_leftEot.get(t._level) && _rightEot.get(t._level))
                        emit(t._level);
                }
                // The kicker event is queued, not returned, so it follows the events queued for
                // it. A kicker that is also an operand falls through to the operand handling.
                if (!isLeft && !isRight)
                {
                    if (passThrough(t))
                        _out.add(t);
                    continue;
                }
            }

            // _out is empty here, so returning directly keeps the event order.
            if (!isLeft && !isRight)
            {
                if (passThrough(t))
                    return t;
                continue;
            }

            // A stream that is both operands feeds its text to both sides.
            if (t._event == 8)
            {
                if (isLeft)
                    BinaryOpr.value(_leftValues, t._level).append(t.getCharsAsString());
                if (isRight)
                    BinaryOpr.value(_rightValues, t._level).append(t.getCharsAsString());
            }
            else if (t._event == 25)
            {
                // Operand text gathers until an emit, so two left tuples "a" and "b" ending before
                // the kicker's give "ab".
                if (isLeft)
                    _leftEot.set(t._level);
                if (isRight)
                    _rightEot.set(t._level);
                if (_pending.get(t._level) && _leftEot.get(t._level)
                    && _rightEot.get(t._level))
                    emit(t._level);
            }
        }
    }

    /**
     * The level is cleared before the next tuple can arrive. An operand that gave no text at this
     * level yields the empty string.
     */
    private void emit(short level)
    {
        String[] args = { BinaryOpr.value(_leftValues, level).toString(),
            BinaryOpr.value(_rightValues, level).toString() };
        _leftValues.set(level, null);
        _rightValues.set(level, null);
        _leftEot.clear(level);
        _rightEot.clear(level);
        _pending.clear(level);

        Event c = new Event((byte)8, _stream, level);
        c.setChars(_f.internal(args));
        _out.add(c);
        _out.add(new Event((byte)25, _stream, level));
    }

    public String toString()
    {
        return _f.getClass().getName() + "(" + _stream + "," + _left + ","
            + _right + "," + _kicker + ")";
    }
}
