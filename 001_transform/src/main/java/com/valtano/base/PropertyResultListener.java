package com.valtano.base;

/**
 * Told the outcome of a properties dialog shown for a node
 */
public interface PropertyResultListener
{
    /**
     * @param node
     *            the node whose properties were shown
     * @param ok
     *            true if the properties were accepted, false if cancelled
     */
    public void propertiesResult(BaseNode node, boolean ok);
}
