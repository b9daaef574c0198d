package com.valtano.transform;

/**
 * A node that sits on either the input or the output side of a map.
 */
public interface IsInput
{
    /**
     * @return true if this node is on the input side, false for the output side
     */
    public boolean isInput();
}
