package com.valtano.base;

/**
 * Thrown when a name given to a node is not allowed for it. The reason tells what is wrong:
 * {@link #EMPTY}, {@link #ILLEGAL_CHARACTER}, {@link #ILLEGAL_START}, {@link #NOT_FOUND} or
 * {@link #DUPLICATE}.
 */
public class InvalidNameException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** The name is empty */
    public static final int EMPTY = 0;

    /** The name holds a character that is not allowed */
    public static final int ILLEGAL_CHARACTER = 1;

    /** The name starts with a character that is not allowed there */
    public static final int ILLEGAL_START = 2;

    /** The name refers to something that does not exist */
    public static final int NOT_FOUND = 3;

    /** Another child of the same parent already has the name */
    public static final int DUPLICATE = 4;

    /**
     * One of the reason constants above. The constructor does not check it, so any int given comes
     * back unchanged from getReason.
     */
    protected int _reason;

    public InvalidNameException(String message, int reason)
    {
        super(message);
        _reason = reason;
    }

    public int getReason()
    {
        return _reason;
    }
}
