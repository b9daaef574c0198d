package com.valtano.base;

/**
 * A node that can tell a tree viewer it has children to show (e.g. ones that come from a
 * referenced definition) before its own children list has been filled
 */
public interface HasChildrenToShow
{
    public boolean hasChildrenToShow();

    /**
     * Set when children are known to exist before the children list has been filled.
     */
    public void setChildrenToShow(boolean hasChildrenToShow);
}
