package com.valtano.transform;

import com.valtano.base.BaseNode;

/**
 * A design-time error in a struct or map: a name, namespace, rule or reference that cannot be
 * used as given. The reason is one of the status item codes (for example 112 when an element
 * needs an XML rep that its struct lacks, 114 and 115 for unknown namespace URIs and prefixes), so
 * callers can turn the exception into a status item of the same type.
 * <p>
 * It is unchecked: the namespace and name checks throw it from deep inside tree operations, and
 * only the callers that can report it catch it.
 */
public class DesignException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Used when the thrower gives no reason code.
     */
    public static final int REASON_NONE = 0;

    protected int             _reason;

    // The node the error is about, if known
    protected BaseNode        _node;

    public DesignException(String message)
    {
        // Without a reason code, getReason gives REASON_NONE (0) and no node is attached.
        this(REASON_NONE, null, message);
    }

    public DesignException(int reason, String message)
    {
        this(reason, null, message);
    }

    /**
     * The node may be null; toString then leaves out the node part.
     */
    public DesignException(int reason, BaseNode node, String message)
    {
        super(message);
        _reason = reason;
        _node = node;
    }

    public int getReason()
    {
        return _reason;
    }

    public String toString()
    {
        // The reason always follows the message in parentheses, for example "... (115)". The node
        // is appended only when known.
        return super.toString() + " (" + _reason + ")"
            + (_node == null ? "" : " node: " + _node);
    }
}
