package com.valtano.transform.map;

import com.valtano.base.ImportExportContext;
import com.valtano.util.Util;

import java.io.IOException;

/**
 * How a map's database writes are grouped into transactions, and, for distributed (JTA)
 * transactions, the Hibernate settings that reach the transaction manager. The map keeps one;
 * each map runtime works on its own clone.
 */
public class TransactionProperties implements Cloneable
{
    public static enum TransactionSupport
    {
        /**
         * No transaction: each write is flushed at once (auto commit).
         */
        NONE,
        /**
         * One JDBC transaction per database, committed when the map ends without errors.
         */
        LOCAL,
        /**
         * One JTA transaction over all databases, run by the internal transaction manager.
         */
        DISTRIBUTED_INTERNAL,
        /**
         * One JTA transaction over all databases, run by the container's transaction manager.
         */
        DISTRIBUTED
    }

    public static final TransactionSupport DEFAULT_TRANSACTION_SUPPORT = TransactionSupport.LOCAL;

    // The property names in the map file
    protected static final String          TRANSACTION_SUPPORT        = "transactionSupport";
    protected static final String          TRANSACTION_FACTORY        = "transactionFactory";
    protected static final String          TRANSACTION_MANAGER_LOOKUP = "transactionManagerLookup";
    protected static final String          USER_TRANSACTION_JNDI_NAME = "userTransactionJNDIName";

    protected TransactionSupport           _transactionSupport        = DEFAULT_TRANSACTION_SUPPORT;

    // hibernate.transaction.factory_class
    protected String                       _transactionFactory;

    // hibernate.transaction.manager_lookup_class
    protected String                       _transactionManagerLookupStrategy;

    // jta.UserTransaction
    protected String                       _userTransactionJNDIName;

    public TransactionProperties()
    {
    }

    public TransactionSupport getTransactionSupport()
    {
        return _transactionSupport;
    }

    public void setTransactionSupport(TransactionSupport transactionSupport)
    {
        _transactionSupport = transactionSupport == null ? DEFAULT_TRANSACTION_SUPPORT
            : transactionSupport;
    }

    public String getTransactionFactory()
    {
        return _transactionFactory;
    }

    public String getTransactionManagerLookupStrategy()
    {
        return _transactionManagerLookupStrategy;
    }

    public String getUserTransactionJNDIName()
    {
        return _userTransactionJNDIName;
    }

    /**
     * Writes the properties into the map's properties. The default transaction support and unset
     * names are not written.
     */
    public void doExport(ImportExportContext context) throws IOException
    {
        if (_transactionSupport != DEFAULT_TRANSACTION_SUPPORT)
        {
            context.exportPropString(_transactionSupport.name(), TRANSACTION_SUPPORT);
        }
        if (_transactionFactory != null)
        {
            context.exportPropString(_transactionFactory, TRANSACTION_FACTORY);
        }
        if (_transactionManagerLookupStrategy != null)
        {
            context.exportPropString(_transactionManagerLookupStrategy, TRANSACTION_MANAGER_LOOKUP);
        }
        if (_userTransactionJNDIName != null)
        {
            context.exportPropString(_userTransactionJNDIName, USER_TRANSACTION_JNDI_NAME);
        }
    }

    /**
     * Reads the properties back. Maps written before the properties existed have none of them and
     * get the defaults.
     * 
     * @param mapVersion
     *            the import version of the map
     */
    public void doImportProperties(ImportExportContext context, int mapVersion) throws IOException
    {
        String support = context.importPropString(TRANSACTION_SUPPORT);
        if (support == null)
        {
            _transactionSupport = DEFAULT_TRANSACTION_SUPPORT;
        }
        else
        {
            try
            {
                _transactionSupport = TransactionSupport.valueOf(support);
            }
            catch (IllegalArgumentException ex)
            {
                throw new IOException("Unknown transaction support '" + support + "' in map version "
                    + mapVersion);
            }
        }
        _transactionFactory = context.importPropString(TRANSACTION_FACTORY);
        _transactionManagerLookupStrategy = context.importPropString(TRANSACTION_MANAGER_LOOKUP);
        _userTransactionJNDIName = context.importPropString(USER_TRANSACTION_JNDI_NAME);
    }

    public TransactionProperties clone()
    {
        try
        {
            return (TransactionProperties)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            Util.impossible(e);
            return null;
        }
    }
}
