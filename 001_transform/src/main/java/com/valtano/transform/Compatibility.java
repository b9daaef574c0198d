package com.valtano.transform;

/**
 * Nodes that describe how something iterates (map elements, iteration expressions) and can say
 * whether one such iteration is an ancestor of another, that is whether a loop over this one
 * encloses a loop over the other.
 */
public interface Compatibility
{
    /**
     * @param other
     *            the other iteration
     * @param itemType
     *            the kind of comparison, 0 for the general case
     * @return true if this one is the same as, or an ancestor of, the other
     */
    public boolean isCompatAncestorOf(Compatibility other, int itemType);

    /**
     * @return a short display of this item for messages about compatibility
     */
    public String toCompatString();
}
