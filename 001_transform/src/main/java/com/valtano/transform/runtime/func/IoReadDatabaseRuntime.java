package com.valtano.transform.runtime.func;

/**
 * Runtime of an io function that reads from a database.
 */
public interface IoReadDatabaseRuntime
    extends IoReadRuntime, IoDatabaseRuntime
{
    /**
     * Join type, like access type, is a plain int with no check here.
     */
    public int getJoinType();

    public void setJoinType(int type);

    public String getQueryString();

    public void setQueryString(String queryString);

    public String getWhereString();

    public void setWhereString(String whereString);
}
