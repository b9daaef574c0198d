package com.valtano.transform.runtime;

/**
 * Something read from or written to a URL.
 */
public interface HasUrl
{
    /**
     * Where the data is read from or written to.
     */
    public String getUrl();

    public void setUrl(String url);
}
