package com.valtano.transform.runtime.func;

/**
 * What the database io functions have in common.
 */
public interface IoDatabaseRuntime
    extends IoRuntime
{
    /**
     * @return how the database is accessed
     */
    public int getAccessType();

    /**
     * Access type values are plain ints, checked nowhere here.
     */
    public void setAccessType(int type);

    /**
     * @return true if this io function is nested in another database io function
     */
    public boolean isDatabaseNested();
}
