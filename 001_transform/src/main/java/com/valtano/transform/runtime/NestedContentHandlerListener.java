package com.valtano.transform.runtime;

/**
 * A content handler that is told when the output switches from it to a nested io function, so
 * that it can finish what it has pending first.
 */
public interface NestedContentHandlerListener
{
    /**
     * Called before output moves to the nested io function, while this handler can still write
     * what it holds.
     */
    public void switchToNested();
}
