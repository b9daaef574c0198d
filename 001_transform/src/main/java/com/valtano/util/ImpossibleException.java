package com.valtano.util;

/**
 * Thrown when the program reaches a state that its own logic rules out: an internal error, not a
 * problem with the user's data. Callers that turn exceptions into status items let this one pass.
 */
public class ImpossibleException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ImpossibleException(String message)
    {
        super(message);
    }

    /**
     * For wrapping a checked exception that cannot occur, such as unsupported UTF-8, with that
     * exception kept as the cause.
     */
    public ImpossibleException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
