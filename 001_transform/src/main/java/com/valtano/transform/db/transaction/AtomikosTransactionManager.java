/*
 * Provides JTA transactions and XA data sources through Atomikos. One UserTransactionManager is
 * started lazily and kept in the instance. Both createTransaction and createTransactedDataSource
 * start it first, so either may be called first. Each data source gets XA properties named after
 * the writable bean properties of its driver class, and is released through
 * closeTransactedDataSource.
 */
package com.valtano.transform.db.transaction;

import com.atomikos.icatch.jta.UserTransactionImp;
import com.atomikos.icatch.jta.UserTransactionManager;
import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Properties;

import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The internal transaction manager on Atomikos TransactionsEssentials.
 */
public class AtomikosTransactionManager implements InternalTransactionManager
{
    private static final Log        _log = LoggerSupport.makeLogger();

    protected UserTransactionManager _transactionManager;

    /**
     * Synchronized so that concurrent first callers start only one manager; later calls find the
     * field set and return at once.
     */
    protected synchronized void init() throws SystemException
    {
        if (_transactionManager == null)
        {
            UserTransactionManager tm = new UserTransactionManager();
            // Without forced shutdown, closing the manager waits for the transactions still
            // active.
            tm.setForceShutdown(false);
            tm.init();
            // Assigned only after init succeeds, so a failed init leaves the field null and the
            // next call tries again.
            _transactionManager = tm;
        }
    }

    public UserTransaction createTransaction() throws SystemException
    {
        init();
        return new UserTransactionImp();
    }

    public DataSource createTransactedDataSource(String xaDataSourceClass, String name, String url,
        String user, String password)
    {
        AtomikosDataSourceBean ds = new AtomikosDataSourceBean();
        ds.setUniqueResourceName(name);
        ds.setXaDataSourceClassName(xaDataSourceClass);
        ds.setXaProperties(xaProperties(xaDataSourceClass, url, user, password));
        try
        {
            init();
            ds.init();
        }
        catch (Exception e)
        {
            // The bean is closed before the error is thrown, so a partly set up bean is not left
            // open; the cause is kept in the IllegalArgumentException.
            ds.close();
            throw new IllegalArgumentException("Cannot set up XA data source " + name + " ("
                + xaDataSourceClass + ")", e);
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("created transacted data source " + name + " on " + xaDataSourceClass);
        }
        return ds;
    }

    public void closeTransactedDataSource(DataSource dataSource)
    {
        // Data sources not made by this class are left alone.
        if (dataSource instanceof AtomikosDataSourceBean)
        {
            ((AtomikosDataSourceBean)dataSource).close();
        }
    }

    /**
     * The XA data sources of the drivers name their properties differently ("URL" or "url",
     * "user" or "userName"): the names are taken from the class's own bean properties.
     */
    protected static Properties xaProperties(String xaDataSourceClass, String url, String user,
        String password)
    {
        Properties props = new Properties();
        // These defaults stay when introspection fails or the class has no matching writable
        // property.
        String urlProp = "URL";
        String userProp = "user";
        String passwordProp = "password";
        try
        {
            Class cls = Class.forName(xaDataSourceClass, false,
                Thread.currentThread().getContextClassLoader());
            BeanInfo info = Introspector.getBeanInfo(cls);
            for (PropertyDescriptor pd : info.getPropertyDescriptors())
            {
                // A read-only property cannot take a value, so it cannot be the one to set.
                if (pd.getWriteMethod() == null)
                {
                    continue;
                }
                String n = pd.getName();
                // The match ignores case but keeps the class's own spelling. For example, setUrl
                // gives "url" and setUserName gives "userName", so the values are stored under
                // those names.
                if (n.equalsIgnoreCase("url"))
                {
                    urlProp = n;
                }
                else if (n.equalsIgnoreCase("user") || n.equalsIgnoreCase("userName"))
                {
                    userProp = n;
                }
                else if (n.equalsIgnoreCase("password"))
                {
                    passwordProp = n;
                }
            }
        }
        catch (Exception e)
        {
            // Atomikos loads the class itself and reports the failure
            _log.debug("cannot introspect " + xaDataSourceClass, e);
        }
        // Null values are skipped, since Properties.setProperty throws on null.
        if (url != null)
        {
            props.setProperty(urlProp, url);
        }
        if (user != null)
        {
            props.setProperty(userProp, user);
        }
        if (password != null)
        {
            props.setProperty(passwordProp, password);
        }
        return props;
    }
}
