package com.valtano.transform.rep.json.tokener;

import com.valtano.util.StringEscapeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Splits JSON text into tokens for {@link JSONObject} and {@link JSONArray}, and for readers
 * that walk the text themselves. Keeps the line and column of the next character to read, and
 * can step back one character.
 */
public class JSONTokener
{
    /**
     * A place in the text: line and column (both from 1) and offset (from 0).
     */
    public static class Position
    {
        /**
         * Line and column count from 1, so 0 marks an unknown place.
         */
        static final Position UNKNOWN = new Position(0, 0, 0);

        private final long    _line;

        private final long    _col;

        private final long    _offset;

        public Position(long line, long col, long offset)
        {
            _line = line;
            _col = col;
            _offset = offset;
        }

        public long getLine()
        {
            return _line;
        }

        public long getCol()
        {
            return _col;
        }

        public long getOffset()
        {
            return _offset;
        }

        @Override
        public String toString()
        {
            return " at line " + _line + " column " + _col;
        }
    }

    private final Reader _reader;

    // Character read last; 0 before the first and at the end
    private char         _previous;

    // A back() was done: the next read gives _previous again
    private boolean      _usePrevious;

    /**
     * Set when the reader reports the end; cleared by back().
     */
    private boolean      _eof;

    // Place of the next character to read
    private long         _line   = 1;

    private long         _col    = 1;

    private long         _offset;

    // Column at the end of the previous line, to step back over a line break
    private long         _prevLineEndCol;

    public JSONTokener(Reader reader)
    {
        // Stepping back uses _previous, not the reader's mark. A reader without mark support is
        // still wrapped in a BufferedReader.
        _reader = reader.markSupported() ? reader : new BufferedReader(reader);
    }

    public JSONTokener(String s)
    {
        this(new java.io.StringReader(s));
    }

    /**
     * @return the place of the next character to read
     */
    public Position getCurPosition()
    {
        return new Position(_line, _col, _offset);
    }

    /**
     * Steps back one character, so that the next read gives it again. Only one step back is
     * possible between two reads.
     */
    public void back()
    {
        // Before the first read there is nothing to step back over.
        if (_usePrevious || _offset <= 0) {
            throw new JSONException("Stepping back two steps is not supported");
        }
        _usePrevious = true;
        _eof = false;
        _offset--;
        // Stepping back over a line break restores the column saved when it was read. Only one
        // line end is kept, which matches the single allowed step back.
        if (_previous == '\n') {
            _line--;
            _col = _prevLineEndCol;
        } else {
            _col--;
        }
    }

    /**
     * @return true if the text has more characters
     */
    public boolean more()
    {
        // A pending back() already leaves a character waiting. Reading and stepping back again
        // would throw.
        if (_usePrevious) {
            return true;
        }
        char c = next();
        if (c == 0 && _eof) {
            return false;
        }
        back();
        return true;
    }

    /**
     * @return the next character, or 0 at the end of the text
     */
    public char next()
    {
        int c;
        if (_usePrevious) {
            _usePrevious = false;
            c = _previous;
        } else {
            try {
                c = _reader.read();
            } catch (IOException e) {
                throw new JSONException("Cannot read the JSON text: " + e.getMessage(),
                    getCurPosition());
            }
            if (c < 0) {
                _eof = true;
                c = 0;
            }
        }
        // At the end, the offset and column do not move, so further reads keep giving 0 at the
        // same place.
        if (c == 0 && _eof) {
            _previous = 0;
            return 0;
        }
        _offset++;
        if (c == '\n') {
            // For example, after "ab\n" this saves column 3, the place of the '\n', and the next
            // line starts at column 1.
            _prevLineEndCol = _col;
            _line++;
            _col = 1;
        } else {
            _col++;
        }
        _previous = (char)c;
        return _previous;
    }

    /**
     * @return the next n characters
     */
    public String next(int n)
    {
        // Reaching the end before n characters is an error. n of 0 gives an empty string.
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = next();
            if (chars[i] == 0 && _eof) {
                throw syntaxError("Substring bounds error");
            }
        }
        return new String(chars);
    }

    /**
     * @return the next character that is not whitespace, or 0 at the end of the text
     */
    public char nextClean()
    {
        while (true) {
            char c = next();
            // Every character up to space, control characters included, is skipped. A NUL
            // character in the text also returns 0, so callers treat it as the end.
            if (c == 0 || c > ' ') {
                return c;
            }
        }
    }

    /**
     * Reads the next character that is not whitespace and checks that it is the one expected.
     *
     * @return the character
     * @throws JSONException if it is another one
     */
    public char nextClean(char expected)
    {
        char c = nextClean();
        if (c != expected) {
            throw syntaxError("Expected '" + expected + "' but found "
                + (c == 0 ? "the end of the text" : "'" + c + "'"));
        }
        return c;
    }

    /**
     * Reads a string whose opening quote has been read, up to the closing quote, and turns its
     * escapes into characters.
     *
     * @param quote the quote that closes the string (" or ')
     */
    public String nextString(char quote)
    {
        // Kept as written up to the closing quote; the escapes are turned into characters then
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            switch (c) {
            case 0:
            // A string cannot span lines: a raw line break, or the end of the text, before the
            // closing quote is an error.
            case '\n':
            case '\r':
                throw syntaxError("Unterminated string");
            case '\\':
                // The character after a backslash is always kept, even the quote, so \" does not
                // end the string.
                c = next();
                // JSON's \/ is no Java escape
                if (c != '/') {
                    sb.append('\\');
                }
                sb.append(c);
                break;
            default:
                // A quote of the other kind is an ordinary character inside the string, as in 'say
                // "hi"'.
                if (c == quote) {
                    try {
                        // A bad escape makes the unescaping throw IllegalArgumentException. It is
                        // reported as a syntax error just after the closing quote.
                        return StringEscapeUtils.unescapeJava(sb.toString(), false);
                    } catch (IllegalArgumentException e) {
                        throw syntaxError(e.getMessage());
                    }
                }
                sb.append(c);
            }
        }
    }

    /**
     * Reads an unquoted value (number, true, false, null or bare word) whose first character has
     * been read, up to the character that ends it, which is left to be read next.
     *
     * @param first the first character of the value
     * @return the value's text
     * @throws JSONException if there is no value
     */
    public String nextObject(char first)
    {
        StringBuilder sb = new StringBuilder();
        char c = first;
        // Spaces inside a value are kept up to a delimiter or control character, so "[hello
        // world]" reads "hello world".
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        // At the end of the text no character was counted, so none is stepped back over. back()
        // would also clear _eof.
        if (!(c == 0 && _eof)) {
            back();
        }
        // The trim drops spaces before the delimiter: "1 ]" gives "1".
        String s = sb.toString().trim();
        if (s.length() == 0) {
            throw syntaxError("Missing value");
        }
        return s;
    }

    /**
     * Reads the next value: a string, a {@link JSONObject}, a {@link JSONArray}, a Boolean, a
     * number or {@link JSONObject#NULL}.
     */
    public Object nextValue()
    {
        char c = nextClean();
        switch (c) {
        case '"':
        case '\'':
            return nextString(c);
        case '{':
            // Steps back so that the JSONObject or JSONArray constructor reads its own opening
            // bracket.
            back();
            return new JSONObject(this);
        case '[':
            back();
            return new JSONArray(this);
        default:
            if (c == 0) {
                throw syntaxError("Missing value");
            }
            return JSONObject.stringToValue(nextObject(c));
        }
    }

    /**
     * @return an exception for a syntax error at the current place
     */
    public JSONException syntaxError(String message)
    {
        return new JSONException(message, getCurPosition());
    }

    @Override
    public String toString()
    {
        return getCurPosition().toString();
    }
}
