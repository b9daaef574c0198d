package com.valtano.transform.rep.delimited;

import java.io.IOException;
import java.io.Reader;

/**
 * The input of a {@link CharScanner}: characters read from a Reader, with look-ahead of any
 * depth and marks to come back to. Characters that are consumed and not covered by a mark are
 * dropped from memory. At the end of the input the look-ahead gives
 * {@link CharScanner#EOF_CHAR}.
 */
public class CharBuffer {

    private static final int READ_SIZE = 4096;

    protected Reader         input;

    private char[]           buf       = new char[READ_SIZE];

    // Position in the input of buf[0]
    private int              bufStart;

    // Number of valid characters in buf
    private int              count;

    // Position in the input of the next character (LA(1))
    private int              pos;

    // Marks not yet rewound or committed
    private int              nMarkers;

    // Lowest position a mark still needs
    private int              lowestMark = -1;

    private boolean          eof;

    public CharBuffer(Reader input) {
        this.input = input;
    }

    /**
     * @return the i-th character ahead (1 is the next one) without consuming it
     */
    public char LA(int i) throws CharStreamException {
        fill(pos + i);
        int index = pos + i - 1 - bufStart;
        if (index >= count) {
            return CharScanner.EOF_CHAR;
        }
        return buf[index];
    }

    /**
     * Moves past the next character; does nothing at the end of the input.
     */
    public void consume() throws CharStreamException {
        fill(pos + 1);
        if (pos - bufStart < count) {
            pos++;
        }
        if (nMarkers == 0) {
            dropConsumed(pos);
        }
    }

    /**
     * Remembers the current position.
     *
     * @return the marker to give to {@link #rewind(int)}
     */
    public int mark() {
        if (nMarkers == 0 || pos < lowestMark) {
            lowestMark = pos;
        }
        nMarkers++;
        return pos;
    }

    /**
     * Goes back to a marked position and ends that mark.
     */
    public void rewind(int marker) {
        if (marker < bufStart || marker > bufStart + count) {
            throw new IllegalStateException("Marker " + marker + " is no longer in the buffer");
        }
        pos = marker;
        endMark();
    }

    /**
     * Ends the last mark and keeps the current position.
     */
    public void commit() {
        endMark();
    }

    /**
     * Forgets all marks and the characters already consumed.
     */
    public void reset() {
        nMarkers = 0;
        lowestMark = -1;
        dropConsumed(pos);
    }

    private void endMark() {
        if (nMarkers > 0) {
            nMarkers--;
        }
        if (nMarkers == 0) {
            lowestMark = -1;
            dropConsumed(pos);
        }
    }

    // Drops the characters before the given input position
    private void dropConsumed(int upTo) {
        int drop = upTo - bufStart;
        // Shifting is worth it only once a good part of the buffer is dead
        if (drop <= 0 || drop < buf.length / 2) {
            return;
        }
        System.arraycopy(buf, drop, buf, 0, count - drop);
        count -= drop;
        bufStart += drop;
    }

    // Makes the input up to (not including) position end available, unless the input ends before
    private void fill(int end) throws CharStreamException {
        while (bufStart + count < end && !eof) {
            if (count == buf.length) {
                int keepFrom = (nMarkers > 0 ? Math.min(lowestMark, pos) : pos) - bufStart;
                if (keepFrom > 0) {
                    System.arraycopy(buf, keepFrom, buf, 0, count - keepFrom);
                    count -= keepFrom;
                    bufStart += keepFrom;
                    continue;
                }
                char[] bigger = new char[buf.length * 2];
                System.arraycopy(buf, 0, bigger, 0, count);
                buf = bigger;
            }
            int read;
            try {
                read = input.read(buf, count, buf.length - count);
            } catch (IOException e) {
                throw new CharStreamException(e.getMessage());
            }
            if (read < 0) {
                eof = true;
            } else {
                count += read;
            }
        }
    }
}
