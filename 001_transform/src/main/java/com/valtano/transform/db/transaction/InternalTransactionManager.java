package com.valtano.transform.db.transaction;

import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The transaction manager that a map uses for distributed transactions when no container provides
 * one (TransactionSupport.DISTRIBUTED_INTERNAL): it hands out the map's JTA transaction and wraps
 * the XA data sources of the map's databases so their connections take part in it.
 */
public interface InternalTransactionManager
{
    /**
     * @return a transaction for the current thread; begin, commit and rollback act on the thread's
     *         transaction
     */
    public UserTransaction createTransaction() throws SystemException;

    /**
     * Makes a pooled data source over an XA data source whose connections are enlisted in the
     * thread's transaction.
     * 
     * @param xaDataSourceClass
     *            the class name of the driver's javax.sql.XADataSource
     * @param name
     *            the unique name of the resource (the database node's name)
     * @throws IllegalArgumentException
     *             if the data source cannot be set up
     */
    public DataSource createTransactedDataSource(String xaDataSourceClass, String name, String url,
        String user, String password);

    /**
     * Closes a data source made by createTransactedDataSource and its connections.
     */
    public void closeTransactedDataSource(DataSource dataSource);
}
