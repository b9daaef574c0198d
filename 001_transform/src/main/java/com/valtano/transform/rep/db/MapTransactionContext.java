package com.valtano.transform.rep.db;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.transaction.InternalTransactionManager;
import com.valtano.transform.db.transaction.InternalTransactionManagerFactory;
import com.valtano.transform.map.TransactionProperties;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.utillog.Log;

import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import org.eclipse.core.runtime.IStatus;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * Decides how Hibernate sessions for a map run take part in transactions, based on the runtime's
 * TransactionSupport mode. NONE uses autocommit and LOCAL uses one JDBC transaction per session.
 * DISTRIBUTED_INTERNAL uses a JTA manager created here, with XA data sources bound in JNDI.
 * DISTRIBUTED uses a JTA manager described by the transaction properties.
 */
public class MapTransactionContext
{
    private static final Log           _log = LoggerSupport.makeLogger();

    protected MapOrStructRuntimeInternal _mapRuntime;
    protected Properties               _configProperties;

    final static int                   INTERNAL_TRANSACTION_TIMEOUT = 60;                                // 1
                                                                                                         // Min
    final static String                INTERNAL_DATASOURCES_JNDI_LOCATION = "java:comp/env/datasources/";

    private InternalTransactionManager _internalTransactionManager;
    private UserTransaction            _internalUserTransaction;

    private Context                    _jndiContext;
    public final static String         SIMPLE_JNDI_FACTORY = "org.osjava.sj.memory.MemoryContextFactory";
    public final static String         SIMPLE_JNDI_SHARED = "org.osjava.sj.jndi.shared";

    public MapTransactionContext(MapOrStructRuntimeInternal mapRuntime)
    {
        _mapRuntime = mapRuntime;
        _configProperties = new Properties();
    }

    /**
     * Get a session for the appropriate database for the current runtime, making
     * sure it's part of the transaction (if any)
     * 
     * @param sessionFactory
     * @param ec
     * @return
     */
    public Session getTransactedSession(SessionFactory sessionFactory,
        MapExecutionContextInternal ec)
    {
        Session session = null;
        // Every mode except DISTRIBUTED_INTERNAL always returns a session. That mode returns null
        // once the status is FATAL.
        switch (getTransactionSupport())
        {
        case NONE:
            session = sessionFactory.openSession();
            break;

        case LOCAL:
            // We do this for all sessions, even if we are not doing
            // anything really with them - that way we don't have to
            // manage the lifecycle of them during multiple
            // transactions - it is all handled at the high level -
            // hooray.
            session = sessionFactory.openSession();
            // Committed or rolled back later by endJDBCTransactions, which walks every database in
            // the execution context.
            session.beginTransaction();
            break;

        case DISTRIBUTED_INTERNAL:
            // This returns the default session for the particular thread
            beginDistributedInternalTransaction(ec);

            // If errors occurred, the session may not be set up correctly,
            // and don't want to use it
            if (ec.getExecutionStatus().getOverallSeverity() >= ExecutionStatus.FATAL)
                return null;

            // With the "jta" current session context set in setJTATransactionConfig, this session
            // is bound to the transaction begun just above.
            session = sessionFactory.getCurrentSession();
            break;

        case DISTRIBUTED:
            // This returns the default session for the particular thread
            session = sessionFactory.getCurrentSession();
            session.beginTransaction();
            break;
        }

        return session;
    }

    public SessionFactory createSessionFactory(DatabaseNode dbNode,
        ExecutionStatusInternal es)
    {
        DatabaseMainRuntimeContextInternal mc = DatabaseMainRuntimeContextFactory.getContext(
            _mapRuntime, dbNode, es);
        // If NULL it means the opening of the config file failed
        if (mc == null)
            return null;

        try
        {
            Configuration hbCfg = mc.getConfiguration();

            // An invalid setting shows up here as IllegalArgumentException and becomes a FATAL
            // item with a null result.
            return hbCfg.buildSessionFactory();
        }
        catch (IllegalArgumentException e)
        {
            StatusItemInternal re = es.addItem(ExecutionStatus.FATAL, 1133);
            re.setException(e);
            re.addDescription(
                Messages.DatabaseConfiguration_IllegalArgumentException,
                dbNode.getName());
            return null;
        }
    }

    /**
     * This sets up the configuration for the particular database we are looking
     * at
     */
    public void setupConfiguration(DatabaseNode dbNode,
        Configuration hbCfg, ExecutionStatusInternal es)
    {
        try
        {
            // LOCAL needs no extra settings and keeps the configuration as loaded.
            switch (getTransactionSupport())
            {
            case NONE:
                // It's not a good idea to turn this off because some databases
                // don't respond well to explicit use of commit etc.
                // DRV_INFO: needs to be a datasource property - how would
                // this work for distributed
                // sessions and transactions?
                hbCfg.setProperty("hibernate.connection.autocommit", "true");
                break;

            case DISTRIBUTED_INTERNAL:
                setDistributedInternalProperties(hbCfg, dbNode, es);
                break;

            case DISTRIBUTED:
                setDistributedProperties(hbCfg, dbNode, es);
                break;
            }
        }
        catch (IllegalArgumentException e)
        {
            StatusItemInternal re = es.addItem(ExecutionStatus.FATAL, 1133);
            re.setException(e);
            re.addDescription(
                Messages.DatabaseConfiguration_IllegalArgumentException,
                dbNode.getName());
        }
    }

    protected void setDistributedInternalProperties(Configuration hbCfg,
        DatabaseNode dbNode, ExecutionStatusInternal es)
    {
        try
        {
            // Must run before registerInternalDataSource, which uses _internalTransactionManager
            // to create the data source. Each call replaces the manager and user transaction held
            // by this context.
            initDistributedInternalTransactionManager(es);

            // We use our own memory based JNDI since the db JNDI may not be
            // available
            hbCfg.setProperty("hibernate.jndi.class", SIMPLE_JNDI_FACTORY);

            // This tells the JNDI to share the registrations across
            // different JNDI contexts - so that we can use
            // one context to register with and use another to do the
            // actual lookup from (buried inside Hibernate)
            hbCfg.setProperty("hibernate.jndi." + SIMPLE_JNDI_SHARED, "true");

            String xaDataSourceClass = dbNode.getXaDataSourceClassName();

            // The internal JTA manager needs an XA data source class. A database type without one
            // is rejected as a configuration error, which setupConfiguration records as FATAL.
            if (xaDataSourceClass == null)
            {
                throw new IllegalArgumentException(
                    dbNode.getBaseTypeNode()
                        + " does not support XA");
            }

            String dataSourceJNDIName = registerInternalDataSource(hbCfg,
                dbNode.getName(), xaDataSourceClass);

            hbCfg.setProperty("hibernate.connection.datasource",
                dataSourceJNDIName);

            // The provider_class is for internal pooling connections which is
            // not what we want since we are using JNDI
            hbCfg.getProperties().remove(
                "hibernate.connection.provider_class");

            setJTATransactionConfig(hbCfg);
        }
        catch (NamingException e)
        {
            StatusItemInternal re = es.addItem(ExecutionStatus.FATAL, 1133);
            re.setException(e);
            re.addDescription(
                Messages.DatabaseConfiguration_NamingException,
                dbNode.getName());
            // Rethrown so that setupConfiguration's catch adds its own 1133 item as well, so a
            // naming failure here records two status items.
            throw new IllegalArgumentException(e);
        }
    }

    protected void initDistributedInternalTransactionManager(
        ExecutionStatusInternal es)
    {
        try
        {
            _internalTransactionManager = InternalTransactionManagerFactory.createInternalTransactionManager();
            _internalUserTransaction = _internalTransactionManager.createTransaction();
            _internalUserTransaction.setTransactionTimeout(INTERNAL_TRANSACTION_TIMEOUT);
        }
        catch (SystemException e)
        {
            StatusItemInternal re = es.addItem(ExecutionStatus.FATAL, 1132);
            re.setException(e);
            re.addDescription(
                Messages.DatabaseTM_SystemException,
                getTransactionManagerLookupStrategy());
            // This is also rethrown as IllegalArgumentException and caught in setupConfiguration,
            // so a failure to create the manager records both a 1132 and a 1133 item.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Set up properties for a distributed configuration (includes XA
     * connections)
     * 
     * @param hbCfg
     * @param dbNode
     * @param es
     */
    protected void setDistributedProperties(Configuration hbCfg,
        DatabaseNode dbNode, ExecutionStatusInternal es)
    {
        // Validate distributed config
        if (dbNode.getDataSourceJNDIName() == null)
            throw new IllegalArgumentException(
                "Configuration did not specify a data source JNDI name");

        setJTATransactionConfig(hbCfg);
    }

    /**
     * Each required JTA setting is checked in turn, throwing IllegalArgumentException at the first
     * missing one. Properties set before that point stay on the configuration.
     */
    protected void setJTATransactionConfig(Configuration hbCfg)
    {
        hbCfg.setProperty("hibernate.current_session_context_class",
            "jta");

        if (getTransactionFactory() == null)
            throw new IllegalArgumentException(
                "Configuration did not specify a transaction factory");

        hbCfg.setProperty("hibernate.transaction.factory_class",
            getTransactionFactory());

        if (getTransactionManagerLookupStrategy() == null)
            throw new IllegalArgumentException(
                "Configuration did not specify a transaction manager lookup strategy");

        hbCfg.setProperty("hibernate.transaction.manager_lookup_class",
            getTransactionManagerLookupStrategy());

        if (getUserTransactionJNDIName() == null)
            throw new IllegalArgumentException(
                "Configuration did not specify a user transaction JNDI name");
        hbCfg.setProperty("jta.UserTransaction",
            getUserTransactionJNDIName());
    }

    /**
     * Get the JNDI name string and register our data source into the component
     * JNDI location
     * 
     * @param hbCfg
     * @param name
     * @param xaDataSourceClass
     * @return
     */
    protected synchronized String registerInternalDataSource(
        Configuration hbCfg, String name, String xaDataSourceClass)
        throws NamingException
    {
        if (_log.isDebugEnabled())
            _log.debug("registering DataSource " + name + " class=" +
                xaDataSourceClass);

        // For a database named "orders" this gives "java:comp/env/datasources/orders"; the same
        // name is used again for lookup and unbind.
        String datasourceJNDIName = MapTransactionContext.INTERNAL_DATASOURCES_JNDI_LOCATION +
            name;

        Context ctx = getJNDIContext();

        // We only register the datasource if it doesn't already exist
        // This should only happen in cases where two compilers are opening the
        // same database
        // we want to use the same data source - it may be that there is a case
        // where this
        // should be changed.
        DataSource dataSource = (DataSource)ctx.lookup(datasourceJNDIName);
        // Only the first registration for a given database name creates the data source, so later
        // callers share the URL and credentials read at that time.
        if (dataSource == null)
        {
            dataSource = _internalTransactionManager.createTransactedDataSource(
                xaDataSourceClass,
                name,
                hbCfg.getProperty("hibernate.connection.url"),
                hbCfg.getProperty("hibernate.connection.username"),
                hbCfg.getProperty("hibernate.connection.password"));

            // rebind replaces any binding under the same name instead of failing as bind would.
            ctx.rebind(datasourceJNDIName, dataSource);
        }

        return datasourceJNDIName;
    }

    protected void beginDistributedInternalTransaction(
        MapExecutionContextInternal ec)
    {
        // NOTE: the _internalUserTransaction is a single thread transaction
        // so it requires that each thread has its own one
        // Since it is "current" in the _internalUserTransactionManager,
        // the hibernate controlled get current session will use
        // it automatically
        try
        {
            // Failures are recorded as FATAL on the status instead of thrown; getTransactedSession
            // checks that status afterwards and returns null. Under JTA, begin throws
            // NotSupportedException when this thread already has a transaction.
            _internalUserTransaction.begin();
        }
        catch (SystemException e)
        {
            StatusItemInternal re = ec.getExecutionStatusInternal().addItem(
                ExecutionStatus.FATAL,
                1132);
            re.setException(e);
            re.addDescription(
                Messages.DatabaseTM_SystemException,
                getTransactionManagerLookupStrategy());
        }
        catch (NotSupportedException e)
        {
            StatusItemInternal re = ec.getExecutionStatusInternal().addItem(
                ExecutionStatus.FATAL,
                1132);
            re.setException(e);
            re.addDescription(
                Messages.DatabaseTM_NotSupportedException,
                getTransactionManagerLookupStrategy());
        }
    }

    /**
     * All data is written out in a transaction - call this from executionEnd to
     * write out all the data
     */
    public void endTransaction(DatabaseExecContextInternal dbContext,
        MapExecutionContextInternal ec)
    {
        if (_log.isDebugEnabled())
            _log.debug("ending database transactions");

        // Flag that is used for error messages - we are ending the transaction
        // after an error
        // which may have made further errors (which we need to know about)
        // If commit is false, we are just trying to clean up the transaction
        boolean commit = true;

        try
        {
            // Any status already at FATAL or above turns the end of the transaction into a
            // rollback for the configured mode. NONE opens no transaction, so neither switch
            // handles it.
            if (ec.getExecutionStatus().getOverallSeverity() >= ExecutionStatus.FATAL)
            {
                commit = false;
                switch (getTransactionSupport())
                {
                case LOCAL:
                    endJDBCTransactions(dbContext, false);
                    break;

                case DISTRIBUTED_INTERNAL:
                    endDistributedInternalTransaction(dbContext, ec, false);
                    break;

                case DISTRIBUTED:
                    endDistributedTransactions(dbContext, false);
                    break;
                }
            }
            else
            {
                switch (getTransactionSupport())
                {
                case LOCAL:
                    endJDBCTransactions(dbContext, true);
                    break;

                case DISTRIBUTED_INTERNAL:
                    endDistributedInternalTransaction(dbContext, ec, true);
                    break;

                case DISTRIBUTED:
                    endDistributedTransactions(dbContext, true);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Unwrap the exceptions and put them into status items
            Exception e1 = e;
            // Walks the cause chain, and the getNextException chain for SQLExceptions, adding one
            // FATAL item per exception. The code is 1106 when a commit was attempted and 1134 when
            // the work was already being rolled back after an earlier fatal status.
            while (e1 != null)
            {
                StatusItemInternal re = ec.getExecutionStatusInternal().addItem(
                    ExecutionStatus.FATAL,
                    commit ? 1106
                        : 1134);
                re.setException(e1);

                if (!(e1 instanceof SQLException))
                {
                    if (e1.getCause() != null)
                    {
                        e1 = (Exception)e1.getCause();
                        continue;
                    }
                    break;
                }

                Exception newEx = ((SQLException)e1).getNextException();
                // Unfortunately next exception returns itself....
                if (newEx == e1)
                {
                    break;
                }

                e1 = newEx;
            }
        }
    }

    protected void endJDBCTransactions(DatabaseExecContextInternal dbContext,
        boolean commit)
    {
        if (_log.isDebugEnabled())
            _log.debug((commit ? "committing" : "aborting") +
                " JDBC transactions");

        // Commit or abort all open session transactions
        for (DatabaseNode dbNode : dbContext.getDatabases())
        {
            Transaction tx = dbContext.getSession(
                dbNode,
                null).getTransaction();
            // Sessions with no transaction are skipped. Commit and rollback exceptions propagate
            // to endTransaction, which records them.
            if (tx != null)
            {
                if (commit)
                    tx.commit();
                else
                    tx.rollback();
            }
        }
    }

    protected void endDistributedInternalTransaction(
        DatabaseExecContextInternal dbContext,
        MapExecutionContextInternal ec, boolean commit)
        throws SecurityException, IllegalStateException, RollbackException,
        HeuristicMixedException, HeuristicRollbackException, SystemException
    {
        if (_log.isDebugEnabled())
            _log.debug((commit ? "committing" : "aborting") +
                " internal JTA transaction");

        // One commit or rollback covers every database enlisted in the internal transaction, so
        // dbContext is not walked here.
        if (commit)
            _internalUserTransaction.commit();
        else
            _internalUserTransaction.rollback();
    }

    // FIXME - For distributed transactions we should keep a set
    // of sessions used during the transaction rather than going through
    // all the possible session in context, because we may have closed
    // some
    // along the way and have new ones opened that are transactionless.

    // INVESTIGATE - To allow for sessions that were used but then closed
    // before the end of transactions - collect the databases here and then
    // associate the corresponding transactions - then when commit time comes,
    // commit the right ones
    // This only matters if no changes (writes, including database created
    // ids?) - it is not really a problem if a transaction is started and not
    // ended if no changes occur.

    protected synchronized void endDistributedTransactions(
        DatabaseExecContextInternal dbContext, boolean commit)
    {
        if (_log.isDebugEnabled())
            _log.debug((commit ? "releasing" : "aborting")
                + " global JTA transaction");

        // Release or abort all open session transactions - when last committed
        // or rolled back
        // the transaction manager will actually do the work
        for (DatabaseNode dbNode : dbContext.getDatabases())
        {
            Transaction tx = dbContext.getSession(
                dbNode,
                null).getTransaction();
            if (tx != null)
            {
                if (commit)
                    tx.commit();
                else
                    tx.rollback();
            }
        }
        return;
    }

    protected synchronized Context getJNDIContext() throws NamingException
    {
        // Created once and cached. The synchronized method means concurrent callers get the same
        // instance.
        if (_jndiContext == null)
        {
            try
            {
                _jndiContext = new InitialContext();

                // If we get here, we probably have a default JNDI registered
                // already so might as well use that
                _jndiContext.getNameInNamespace();
            }
            catch (NoInitialContextException e)
            {
                Properties props = new Properties();
                props.put(Context.INITIAL_CONTEXT_FACTORY, SIMPLE_JNDI_FACTORY);

                // This tells the JNDI to share the registrations across
                // different JNDI contexts - so that we can use
                // one context to register with and use another to do the
                // actual lookup from (buried inside Hibernate)
                props.put(SIMPLE_JNDI_SHARED, "true");

                _jndiContext = new InitialContext(props);
            }
        }
        return _jndiContext;
    }

    protected void closeConfiguration(DatabaseNode dbNode,
        ExecutionStatusInternal es)
    {
        // Only DISTRIBUTED_INTERNAL binds data sources into JNDI, so only that mode has anything
        // to release.
        switch (getTransactionSupport())
        {
        case DISTRIBUTED_INTERNAL:
            unregisterInternalDataSources(dbNode, es);
            break;
        }
    }

    protected synchronized void unregisterInternalDataSources(
        final DatabaseNode dbNode, ExecutionStatusInternal es)
    {
        String dataSourceName = "unknown";
        try
        {
            Context ctx = getJNDIContext();
            dataSourceName = dbNode.getName();
            DataSource dataSource = (DataSource)ctx.lookup(INTERNAL_DATASOURCES_JNDI_LOCATION +
                dataSourceName);

            if (dataSource != null)
            {
                // The data source is closed and then unbound, so a later
                // registerInternalDataSource for the same name creates a new one.
                _internalTransactionManager.closeTransactedDataSource(dataSource);
                ctx.unbind(INTERNAL_DATASOURCES_JNDI_LOCATION +
                    dataSourceName);
            }
        }
        catch (NamingException e)
        {
            // Reported at ERROR rather than FATAL and not rethrown, so closing the configuration
            // still returns normally.
            StatusItemInternal re = es.addItem(IStatus.ERROR, 1133);
            re.setException(e);
            re.addDescription(
                Messages.DatabaseConfiguration_NamingException,
                dataSourceName);
        }
    }

    private TransactionProperties getTransactionProperties()
    {
        return _mapRuntime.getTransactionProperties();
    }

    TransactionProperties.TransactionSupport getTransactionSupport()
    {
        // Without transaction properties the mode falls back to DEFAULT_TRANSACTION_SUPPORT. The
        // factory, lookup strategy and JNDI name fall back to null, which setJTATransactionConfig
        // rejects.
        if (getTransactionProperties() == null)
            return TransactionProperties.DEFAULT_TRANSACTION_SUPPORT;

        return getTransactionProperties().getTransactionSupport();
    }

    private String getTransactionFactory()
    {
        if (getTransactionProperties() == null)
            return null;

        return getTransactionProperties().getTransactionFactory();
    }

    private String getTransactionManagerLookupStrategy()
    {
        if (getTransactionProperties() == null)
            return null;

        return getTransactionProperties().getTransactionManagerLookupStrategy();
    }

    private String getUserTransactionJNDIName()
    {
        if (getTransactionProperties() == null)
            return null;

        return getTransactionProperties().getUserTransactionJNDIName();
    }
}
