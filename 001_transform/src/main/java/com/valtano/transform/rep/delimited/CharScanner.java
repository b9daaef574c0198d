package com.valtano.transform.rep.delimited;

import com.valtano.transform.rep.Messages;
import com.valtano.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * 
 * This class is used to scan characters directly off a stream
 * 
 */
public class CharScanner {

    // Escape marker used in match patterns
    private static final char   BACK_SLASH      = '\\';
    /**
     * Sentinel for "no character configured"; newLineIgnore keeps this value when the newline
     * string has only one character, so the CRLF handling in the matchers is skipped.
     */
    static final char           NO_CHAR         = 0;
    /**
     * (char) -1 is 0xFFFF, so EOF is compared as a char value; an int lookahead must be compared
     * against this constant, not against -1.
     */
    public static final char    EOF_CHAR        = (char) -1;

    public final static char    NEW_LINE        = '\n';

    protected ANTLRStringBuffer text;               // text of current token
    protected boolean           saveConsumedInput = true; // Save input chars?
    protected int               tabsize           = 1;   // size of tab character

    protected LexerSharedInputState inputState;

    /** Used to keep track of indentdepth for traceIn/Out */
    protected int                    traceDepth       = 0;

    // the value that triggers a new line count
    protected char                   newLineTrigger;

    // if this char is seen, then it will be discarded as well as the actual
    // char defined in newLineTrigger
    // note that this char could possible come before the newLineTrigger
    // like in the case of CR/LF, and in those cases the newLineTrigger
    // would be LF and this field would be CR
    // If this newLinechar is not used, it is NO_CHAR.
    protected char                   newLineIgnore;

    // Marker stack
    protected Stack                  markers          = new Stack();

    // When we are backup/recognizing syntactic predicates
    // we may want to continue the scan until we find a
    // column specified in the predicate, even though
    // this column might appear on multiple lines.

    // In general, we don't want to do this because this
    // means the predicate wouldn't be checked until
    // the input raw text get ready for the real scan.
    // This makes the actual consumption of the
    // input text stop if the predicate fails.
    // The default behavior is to stop the predicate
    // test when the next newline is seen.
    public static final boolean      SKIP_TO_COLUMN   = true;

    public CharScanner() {
        text = new ANTLRStringBuffer();
    }

    /**
     * Wraps the buffer in a fresh input state with line and column at 1 and offset at 0.
     */
    public CharScanner(CharBuffer cb) { // used to read chars
        this();
        inputState = new LexerSharedInputState(cb);
    }

    /**
     * Shares the given state object rather than copying it, so several scanners reading it see
     * each other's line, column and offset changes.
     */
    public CharScanner(LexerSharedInputState sharedState) {
        this();
        inputState = sharedState;
    }

    /**
     * Accepts one or two characters, for example "\n" or "\n\r"; the first counts lines and the
     * second is skipped right after it.
     */
    public void setNewLineString(String newLine) {
        // One or two characters may be specified; the second one
        // is ignored after a newline (for handling systems like CRLF)
        if (newLine.length() < 1 || newLine.length() > 2) {
            Util.impossible("Can't handle newline value of: " + newLine);
        }
        // The first char is the one that triggers a newline
        newLineTrigger = newLine.charAt(0);
        // The second char is the one to ignore if it is specified
        if (newLine.length() == 2) {
            newLineIgnore = newLine.charAt(1);
        }
    }

    public void setSavedConsumedInput(boolean saved) {
        saveConsumedInput = saved;
    }

    public void append(char c) {
        if (saveConsumedInput) {
            text.append(c);
        }
    }

    public void append(String s) {
        if (saveConsumedInput) {
            text.append(s);
        }
    }

    /**
     * Passes straight to the buffer; marks still open on the stack are not popped here.
     */
    public void commit() {
        inputState.input.commit();
    }

    public int getColumn() {
        return inputState.column;
    }

    public void setColumn(int c) {
        inputState.column = c;
    }

    public String getFilename() {
        return inputState.filename;
    }

    public CharBuffer getCharBuffer() {
        return inputState.input;
    }

    public LexerSharedInputState getInputState() {
        return inputState;
    }

    public void setInputState(LexerSharedInputState state) {
        inputState = state;
    }

    /**
     * Return the current line in the input stream
     */
    public int getLine() {
        return inputState.line;
    }

    /**
     * Return the current offset in the input stream, that is the number of
     * characters consumed so far. Initial value is 0.
     */
    public int getOffset() {
        return inputState.offset;
    }

    /**
     * A special case of just consuming characters. This method will move to the
     * specified offset in the input stream by decoding that many characters. It
     * is used to sync up the scanning to some specified offset, such as
     * specified in a numeric field.
     * 
     * @param offset
     * @throws CharStreamException
     */
    public void setOffset(int offset) throws CharStreamException {
        if (offset == inputState.offset) {
            return;
        }
        if (offset < inputState.offset) {
            throw new CharStreamException("Cannot go backwards: current offset: " + inputState.offset
                    + " requested: " + offset);
        }
        int delta = offset - inputState.offset;
        for (int i = 0; i < delta; i++) {
            discard();
        }
    }

    /**
     * The current scanned text
     */
    public String getText() {
        return text.toString();
    }

    /**
     * Peeks at the raw buffer without touching line, column, offset or the token text.
     */
    public char LARaw(int i) throws CharStreamException {
        return inputState.input.LA(i);
    }

    /**
     * Every mark must be paired with exactly one rewind, because rewind pops the saved state off
     * the shared marker stack.
     */
    public int mark() {
        return inputState.pushAndMark();
    }

    protected void rewind(int marker) {
        inputState.popAndRewind(marker);
    }

    /**
     * The ignore character does not move the column, and a trigger resets it to 1 on the next
     * line; any other character adds one column.
     */
    protected void adjustColumn(char c) {

        if (c == newLineTrigger) {
            newline();
        } else if (c == '\t') {
            tab();
        } else if (c != newLineIgnore) {
            inputState.column++;
        }
    }

    /**
     * Advances the internal (and "user" visible) column count, the internal
     * offset count, and the input CharBuffer
     * 
     * @throws CharStreamException
     */
    protected void consumeChar(char c) throws CharStreamException {
        adjustColumn(c);
        inputState.offset++;
        inputState.input.consume();
    }

    /**
     * At EOF nothing is consumed and offset stays put, but EOF is still recorded in the checked
     * characters while a pattern check is running.
     */
    protected int LAOneConsume() throws CharStreamException {
        int c = inputState.input.LA(1);
        if (c != EOF_CHAR) {
            consumeChar((char) c);
        }
        if (_checkedChars != null) {
            _checkedChars.append((char) c);
        }
        return c;
    }

    public void discard() throws CharStreamException {
        LAOneConsume();
    }

    protected char LAForCheck() throws CharStreamException {
        return inputState.input.LA(1);
    }

    /**
     * Skip characters until the column is reached or EOF. This is the way to
     * sync up to a particular offset in the input stream when scanning for a
     * match. Note that for this method to succeed, the column values must be
     * set in the input stream.
     * 
     * @throws CharStreamException
     */
    public void consumeUntilColumn(int column) throws CharStreamException {
        while (true) {
            if (column == inputState.column) {
                return; // success
            }
            // Consume the characters
            int c = LAOneConsume();
            if (c == EOF_CHAR) {
                throw new CharStreamException(Messages.CharScanner_EndOfFileLookingForCol + column);
            }
        }
    }

    /*
     * Check that the current lookahead matches 'c' This method does _NOT_
     * consume the lookahead character. This is how "skipping ahead" to a
     * specified location is done.
     */
    public boolean checkMatch(char matchChar) throws CharStreamException {
        char c = LAForCheck();
        if (c == matchChar) {
            return true;
        }
        return false;
    }

    private StringBuffer _checkedChars;

    public static String encodeInitTerm(String str, String encoding) {

        if (str == null) {
            return null;
        }

        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c != BACK_SLASH) {
                // Encodes one char at a time, so a surrogate pair is encoded as two separate
                // halves.
                String s = new String(new char[] { c }, 0, 1);
                byte[] bytes = null;
                try {
                    bytes = s.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    Util.impossible(e);
                }

                for (int j = 0; j < bytes.length; j++) {
                    bas.write(bytes[j]);
                }
                continue;
            }

            bas.write(c);
            i++;
            c = str.charAt(i);
            bas.write(c);

            if (c == 'u') {
                // Special case for numeric specify
                for (int j = 0; j < 4; j++) {
                    i++;
                    c = str.charAt(i);
                    bas.write(c);
                }
            }
        }

        // Convert the result to a proper string
        byte[] bytes = bas.toByteArray();

        char[] chars = new char[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed; adding 256 maps -1 to 255 so every byte gives a char from 0
            // to 255.
            if (bytes[i] < 0) {
                chars[i] = (char) (bytes[i] + 256);
            } else {
                chars[i] = (char) bytes[i];
            }
        }

        return new String(chars);
    }

    /**
     * This method is used to check if a lookahead sequence (and optionally last
     * lookahead character) exist in the input stream. Note that the checkMatch
     * methods do _NOT_ consume the lookahead, and this is very important when
     * we're scanning for predicates which span multiple lines.
     * 
     * @param patStr
     *            Initial pattern when skipping a section
     * @param lastChar
     *            consume last char after pattern
     * @param skipToColumn
     *            keep skipping for \c and \s even before any pattern
     *            characters were seen
     */
    public boolean checkMatch(String patStr, char lastChar, boolean skipToColumn) throws CharStreamException {
        int startOfChecking = mark();
        StringBuffer sb = new StringBuffer();
        // From here on LAOneConsume records every character it reads into sb.
        _checkedChars = sb;
        try {

            /**
             * The first phase of checking is for the optional specified pattern
             * at the beginning. If this fails, we need to backup to the point
             * before we did this initial pattern match.. UNDO!
             */
            if (patStr != null) {
                boolean foundBackSlash = false;
                // Stays true until a pattern element actually matches input; \c and \s only return
                // false early while it is true and skipToColumn is off.
                boolean initialPattern = true;
                for (int i = 0; i < patStr.length(); i++) {
                    char curPatChar = patStr.charAt(i);

                    if (!foundBackSlash) {
                        if (curPatChar == BACK_SLASH) {
                            foundBackSlash = true;
                            continue;
                        }
                    } else { // something following a back slash
                        foundBackSlash = false;
                        switch (curPatChar) {
                        // \W consumes a run of one or more blanks, newlines, CRs or tabs; it fails
                        // if the next input character is none of these.
                        case 'W': {
                            // Nothing follows
                            boolean isInputPatMatched = false;
                            initialPattern = false;
                            char curInputChar;
                            // Legitimate whitespace on following WHITE space
                            // but nothing else
                            while (((curInputChar = LAForCheck()) == ' ') || (curInputChar == NEW_LINE)
                                    || (curInputChar == '\r') || (curInputChar == '\t')) {
                                isInputPatMatched = true;
                                char c = (char) LAOneConsume();
                                // After a newline trigger the following character is consumed
                                // as well when it is the ignore character.
                                if (c == newLineTrigger && newLineIgnore != NO_CHAR && LAForCheck() == newLineIgnore) {
                                    // Discard the following character that should
                                    // be ignored
                                    discard();
                                }
                                // If they sais \w, only 1, all is done here
                                if (curPatChar == 'w') {
                                    break;
                                }
                            }
                            if (!isInputPatMatched) {
                                return false; // never did anything
                            }

                            continue;
                        }
                        // \w works like \W but stops after one whitespace character.
                        case 'w': {
                            // Nothing follows
                            boolean isInputPatMatched = false;
                            initialPattern = false;
                            char curInputChar;
                            while (((curInputChar = LAForCheck()) == ' ') || (curInputChar == NEW_LINE)
                                    || (curInputChar == '\r') || (curInputChar == '\t')) {
                                isInputPatMatched = true;
                                char c = (char) LAOneConsume();
                                if (c == newLineTrigger && newLineIgnore != NO_CHAR && LAForCheck() == newLineIgnore) {
                                    // Discard the following character that should
                                    // be ignored
                                    discard();
                                }
                                // If they sais \w, only 1, all is done here
                                if (curPatChar == 'w') {
                                    break;
                                }
                            }
                            if (!isInputPatMatched) {
                                return false; // never did anything
                            }
                            continue;
                        }

                        case 's':
                        case 'c': {
                            // The count must follow directly as {n}; for example "\\c{12}" moves
                            // to column 12, and "\\s{3}" skips 3 characters.
                            if (patStr.charAt(i + 1) != '{') {
                                throw new CharStreamException(
                                        "\\c or \\s must have the number like \\c{nnn} - did not find starting {");
                            }
                            int closingBrace = patStr.indexOf('}', i);
                            if (closingBrace == -1) {
                                throw new CharStreamException(
                                        "\\c or \\s must have the number like \\c{nnn} - did not find ending }");
                            }

                            // A count that is not an integer throws NumberFormatException instead
                            // of CharStreamException.
                            int number = Integer.parseInt(patStr.substring(i + 2, closingBrace));

                            if (curPatChar == 'c') {
                                while (true) {
                                    // \c ends successfully at EOF as well as at the target column,
                                    // so reaching EOF alone does not make the match fail.
                                    if (inputState.column == number) {
                                        initialPattern = false;
                                        break;
                                    }
                                    // Discontinue checking if we are before the
                                    // beginning of initial pattern and we aren't
                                    // supposed to skip to a column or new line,
                                    // if this isn't true, then this just simply
                                    // checks to make sure the pattern is in
                                    // the input.
                                    if (!skipToColumn && initialPattern) {
                                        return false;
                                    }
                                    int c = LAOneConsume();
                                    if (c == EOF_CHAR) {
                                        break;
                                    }
                                }
                            } else {
                                // Discontinue checking if we are before the
                                // beginning of initial pattern and we aren't
                                // supposed to skip to a column or new line.
                                // If this isn't true, then this just simply
                                // checks to make sure the pattern is in
                                // the input.
                                if (!skipToColumn && initialPattern) {
                                    return false;
                                }

                                // skip number of characters (could cross
                                // newlines)
                                for (int skipI = 0; skipI < number; skipI++) {
                                    int c = LAOneConsume();
                                    if (c == EOF_CHAR) {
                                        break;
                                    }
                                }
                            }
                            // The loop's i++ then moves past the closing brace.
                            i = closingBrace;

                            continue;
                        }
                        // "\\\\" falls through to the plain character comparison below and matches
                        // one literal backslash.
                        case BACK_SLASH:
                            // Allow \\ to be a regular character if a backslash is needed
                            // in the pattern can be in here.
                            break;

                        default: {
                            // Go into general case
                            break;
                        }
                        }
                    }

                    // If discontinue and the current init pattern is not
                    // in the input right now, that is also a problem
                    initialPattern = false;

                    // A literal pattern character must equal the next input character exactly; a
                    // mismatch fails the whole check.
                    int c = LAOneConsume();

                    // Hit the end of the checking, it's not a pattern match
                    if (c != curPatChar) {
                        return false;
                    }
                }
            }

            // If lastChar is specified we need to check that
            // immediately following the initial pattern for the header
            // section
            if (lastChar != NO_CHAR) {
                int c = LAOneConsume();
                if (c != lastChar) {
                    return false;
                }
            }
            return true;
        } finally {
            // Restore position - we don't care if this succeeded or failed
            rewind(startOfChecking);
        }
    }

    /**
     * Consumes the input and appends it to the token text. "\\w" needs exactly one whitespace,
     * "\\W" takes zero or more, and any other character must match exactly; a backslash followed
     * by another letter matches that letter itself.
     */
    public void match(Object parentObj, String matchStr) throws MismatchedCharException, CharStreamException {

        boolean foundBs = false;
        int checkWhiteSpaceCount = 0;
        char foundChar = NO_CHAR;

        int len = matchStr.length();
        for (int i = 0; i < len; i++) {
            char checkChar = matchStr.charAt(i);

            if (foundBs) {
                foundBs = false;

                switch (checkChar) {
                case 'w':
                    checkWhiteSpaceCount = 1;
                    break;
                case 'W':
                    checkWhiteSpaceCount = -1;
                    break;
                }
            } else {
                if (checkChar == BACK_SLASH) {
                    foundBs = true;
                    continue;
                }
            }

            switch (checkWhiteSpaceCount) {
            case -1:
                // treate WHITESPACE
                while (Character.isWhitespace(foundChar = LAForCheck())) {
                    if (foundChar == EOF_CHAR) {
                        // undo the column we added when we found this char
                        // in lookahead
                        inputState.column--;
                        throw new MismatchedCharException(parentObj, foundChar, ' ', false, this);
                    }

                    LAOneConsume();
                    append(foundChar);

                    // the newlineIgnore can only follow the newLineTrigger
                    if (foundChar == newLineTrigger && newLineIgnore != NO_CHAR && LAForCheck() == newLineIgnore) {
                        char c = (char) LAOneConsume();
                        append(c);
                    }
                }

                checkWhiteSpaceCount = 0;
                break;

            case 0:
                foundChar = (char) LAOneConsume();

                if (foundChar != checkChar) {
                    // undo the column we added when we found this char
                    // in lookahead
                    inputState.column--;
                    throw new MismatchedCharException(parentObj, foundChar, checkChar, false, this);
                }
                append(foundChar);
                break;

            case 1:

                // 'w' whitespace check comes here
                // expects one whitespace
                foundChar = (char) LAOneConsume();
                checkWhiteSpaceCount = 0;

                if (!Character.isWhitespace(foundChar)) {
                    inputState.column--;
                    throw new MismatchedCharException(parentObj, foundChar, ' ', false, this);
                }

                append(foundChar);

                // the newlineIgnore can only follow the newLineTrigger
                if (foundChar == newLineTrigger && newLineIgnore != NO_CHAR && LAForCheck() == newLineIgnore) {
                    char c = (char) LAOneConsume();
                    append(c);
                }

            }
        }
    }

    public void match(Object parentObj, char c) throws MismatchedCharException, CharStreamException {

        // Consumes even on mismatch; only the column is stepped back, not the offset or the
        // buffer.
        char found = (char) LAOneConsume();

        if (found != c) {
            // undo the column we added when we found this char
            // in lookahead
            inputState.column--;
            throw new MismatchedCharException(parentObj, found, c, false, this);
        }
        append(c);
    }

    /**
     * Fails only when the next character equals c; EOF counts as a match unless c is EOF_CHAR.
     */
    public void matchNot(Object parentObj, char c) throws MismatchedCharException, CharStreamException {
        char found = (char) LAOneConsume();

        if (found == c) {
            // undo the column we added when we found this char
            // in lookahead
            inputState.column--;
            throw new MismatchedCharException(parentObj, found, c, true, this);
        }
        append(found);
    }

    public void newline() {
        inputState.line++;
        inputState.column = 1;
    }

    public void tab() {

        int c = getColumn();
        // Moves to the next tab stop with columns counted from 1; for tabsize 4, column 2 becomes
        // 5 and column 5 becomes 9. With tabsize 1 a tab always moves one column.
        int nc = (((c - 1) / tabsize) + 1) * tabsize + 1;
        setColumn(nc);
    }

    public void setTabSize(int size) {
        tabsize = size;
    }

    public int getTabSize() {
        return tabsize;
    }

    /*
     * Return the buffer holding the text of the current token.
     */
    public ANTLRStringBuffer getTokenBuffer() {
        return text;
    }

    /**
     * Records where the next token starts as well as clearing its text.
     */
    public void resetText() {
        text.setLength(0);
        inputState.tokenStartColumn = inputState.column;
        inputState.tokenStartLine = inputState.line;
    }

    public void setFilename(String f) {
        inputState.filename = f;
    }

    public void setLine(int line) {
        inputState.line = line;
    }

    public void setText(String s) {
        resetText();
        text.append(s);
    }

    /**
     * Inner class, so pushAndMark and popAndRewind use the enclosing scanner's marker stack.
     */
    public class LexerSharedInputState implements Cloneable {

        protected int    column     = 1;
        protected int    line       = 1;
        protected int    offset     = 0;
        protected int    tokenStartColumn = 1;
        protected int    tokenStartLine   = 1;
        protected CharBuffer input;
        protected String filename;    // remember from where Lexer was
                                        // constructed

        public LexerSharedInputState(CharBuffer inbuf) {
            input = inbuf;
        }

        public LexerSharedInputState(Reader in) {
            this(new CharBuffer(in));
        }

        public void reset() {
            column = 1;
            line = 1;
            offset = 0;
            tokenStartColumn = 1;
            tokenStartLine = 1;
            filename = null;
            // filename is cleared, so it has to be set again after a reset.
            input.reset();
        }

        /**
         * Copy the fields from the supplied input state into this one.
         */
        public void copyFrom(LexerSharedInputState other) {
            column = other.column;
            line = other.line;
            offset = other.offset;
            tokenStartColumn = other.tokenStartColumn;
            tokenStartLine = other.tokenStartLine;
            filename = other.filename;
            // The buffer reference is shared, not copied; restoring a saved state points back at
            // the same buffer.
            input = other.input;
        }

        /**
         * Mark the stream and save a copy of the scanner information related to
         * this mark.
         */
        public int pushAndMark() {
            int result = input.mark();
            // A shallow clone is enough because only primitives, a string and the shared buffer
            // reference are stored.
            markers.push(cloneMe());
            return result;
        }

        /**
         * Rewind the stream
         */
        public void popAndRewind(int marker) {
            // Rewinds the buffer first, then restores line, column and offset from the most recent
            // snapshot; this relies on marks and rewinds being nested in order.
            input.rewind(marker);
            LexerSharedInputState lastState = (LexerSharedInputState) markers.pop();

            // Copy the saved state into the current state
            copyFrom(lastState);
        }

        /**
         * Clone this object
         */
        public LexerSharedInputState cloneMe() {
            try {
                return (LexerSharedInputState) clone();
            } catch (CloneNotSupportedException ex) {
                Util.impossible(ex);
            }
            return null; // won't happen
        }
    }

}
