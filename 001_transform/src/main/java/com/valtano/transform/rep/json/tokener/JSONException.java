package com.valtano.transform.rep.json.tokener;

/**
 * A syntax or access error in JSON text, with the place in the text where it was found.
 */
public class JSONException extends RuntimeException
{
    private static final long             serialVersionUID = 1L;

    /**
     * Null when the error is not tied to a place in the text, as for get on a missing name.
     */
    private final JSONTokener.Position _position;

    public JSONException(String message)
    {
        this(message, null);
    }

    public JSONException(String message, JSONTokener.Position position)
    {
        super(message);
        _position = position;
    }

    /**
     * @return where the error was found; line and column 0 when it is not known
     */
    public JSONTokener.Position getPosition()
    {
        // Never returns null, so callers can read the line and column directly.
        return _position != null ? _position : JSONTokener.Position.UNKNOWN;
    }
}
