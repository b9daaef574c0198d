package com.valtano.transform.rep.delimited;

/**
 * A growable character buffer for the text of the token being scanned. Unlike a StringBuilder
 * it gives direct access to its characters ({@link #getBuffer()}), so values can be converted
 * without copying.
 */
public class ANTLRStringBuffer {

    protected char[] buffer = null;
    protected int    length = 0;        // length and also where to store next char

    public ANTLRStringBuffer() {
        buffer = new char[50];
    }

    public ANTLRStringBuffer(int n) {
        buffer = new char[n];
    }

    public final void append(char c) {
        if (length >= buffer.length) {
            // Double the size each time it is full
            int newSize = buffer.length == 0 ? 16 : buffer.length * 2;
            char[] newBuffer = new char[newSize];
            System.arraycopy(buffer, 0, newBuffer, 0, length);
            buffer = newBuffer;
        }
        buffer[length] = c;
        length++;
    }

    public final void append(String s) {
        for (int i = 0; i < s.length(); i++) {
            append(s.charAt(i));
        }
    }

    public final char charAt(int index) {
        return buffer[index];
    }

    /**
     * The characters; only the first {@link #length()} of them are valid.
     */
    public final char[] getBuffer() {
        return buffer;
    }

    public final int length() {
        return length;
    }

    /**
     * Cuts the text to the given length (0 empties it); it cannot be made longer this way.
     */
    public final void setLength(int newLength) {
        if (newLength < 0 || newLength > length) {
            throw new IndexOutOfBoundsException("Length " + newLength + " not within 0.." + length);
        }
        length = newLength;
    }

    public String toString() {
        return new String(buffer, 0, length);
    }
}
