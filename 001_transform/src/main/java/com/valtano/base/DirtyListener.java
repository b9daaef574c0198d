package com.valtano.base;

/**
 * Told when a main node becomes dirty (modified and not saved) or clean again
 */
public interface DirtyListener
{
    /**
     * What the listener is for; 0 for a listener with no special purpose
     */
    public int getPurpose();

    /**
     * markAsDirty is true when the node became dirty and false when it is clean again.
     */
    public void setDirty(BaseNode childNode, boolean markAsDirty);
}
