package com.valtano.base;

/**
 * Thrown when a node cannot be pasted (or dropped) where it was asked to be; the message tells
 * the user why.
 */
public class PasteException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * False unless the (String, boolean) constructor sets it.
     */
    protected boolean _userError;

    /**
     * Set only through setSilentlyOmitPaste; every constructor leaves it false.
     */
    protected boolean _silentlyOmitPaste;

    public PasteException(String message)
    {
        super(message);
    }

    public PasteException(Throwable cause)
    {
        // The message is taken from the cause, so the cause must not be null.
        super(cause.getMessage(), cause);
    }

    public PasteException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param userError
     *            true if the paste was refused because of what the user asked for (the message
     *            is shown as it is), false if something went wrong
     */
    public PasteException(String message, boolean userError)
    {
        super(message);
        _userError = userError;
    }

    public boolean isUserError()
    {
        return _userError;
    }

    /**
     * True if the node is to be left out of the paste without telling the user
     */
    public boolean isSilentlyOmitPaste()
    {
        return _silentlyOmitPaste;
    }

    public void setSilentlyOmitPaste(boolean silentlyOmitPaste)
    {
        _silentlyOmitPaste = silentlyOmitPaste;
    }
}
