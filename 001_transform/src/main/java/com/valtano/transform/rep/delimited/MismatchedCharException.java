package com.valtano.transform.rep.delimited;

import com.valtano.util.Util;

/**
 * The input does not hold the character the scanner requires at this place. Keeps the object
 * being read (usually the delimited element) and where in the input the mismatch was found.
 */
@SuppressWarnings("serial")
public class MismatchedCharException extends Exception {

    /** What was being read when the mismatch was found */
    protected Object object;

    /** Character found */
    public char      foundChar;

    /** Character expected (or, for a "not" match, the one that must not be there) */
    public char      expecting;

    /** True when any character but {@link #expecting} was required */
    public boolean   matchNot;

    protected String fileName;

    protected int    line;

    protected int    column;

    protected int    offset;

    /**
     * @param object what was being read
     * @param foundChar the character found
     * @param expecting the character expected, or refused when matchNot is set
     * @param matchNot true when any character but expecting was required
     * @param scanner the scanner, for the place of the mismatch
     */
    public MismatchedCharException(Object object, char foundChar, char expecting,
            boolean matchNot, CharScanner scanner) {
        // This text is only the base message. getMessage builds the full text from the fields.
        super("Mismatched char");
        this.object = object;
        this.foundChar = foundChar;
        this.expecting = expecting;
        this.matchNot = matchNot;
        // The place is copied now, so it stays where the mismatch was even if the scanner moves
        // on.
        this.fileName = scanner.getFilename();
        this.line = scanner.getLine();
        this.column = scanner.getColumn();
        this.offset = scanner.getOffset();
    }

    public Object getObject() {
        return object;
    }

    public String getFilename() {
        return fileName;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getOffset() {
        return offset;
    }

    private static String charName(char c) {
        // The end-of-file character is named in words, not printed.
        if (c == CharScanner.EOF_CHAR) {
            return "end of file";
        }
        return "'" + Util.escapeForPrint(String.valueOf(c)) + "'";
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        // For a "not" match, the character found is the refused one, so it is named only once.
        if (matchNot) {
            sb.append("expecting anything but ").append(charName(expecting))
                .append("; got it anyway");
        } else {
            sb.append("expecting ").append(charName(expecting)).append(", found ")
                .append(charName(foundChar));
        }
        sb.append(" (line ").append(line).append(", column ").append(column)
            .append(", offset ").append(offset).append(")");
        return sb.toString();
    }
}
