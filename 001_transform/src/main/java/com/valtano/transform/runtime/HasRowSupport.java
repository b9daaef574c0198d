package com.valtano.transform.runtime;

/**
 * A representation that writes or reads its data as rows, each row being the element at the
 * given path.
 */
public interface HasRowSupport
{
    /**
     * The path names the element repeated once per row.
     */
    public void setRowElemPath(String path);
}
