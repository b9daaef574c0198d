package com.valtano.transform.db.transaction;

/**
 * Makes the internal transaction manager. There is one per JVM, shared by all maps: the JTA
 * transactions it hands out are per thread.
 */
public class InternalTransactionManagerFactory
{
    private static InternalTransactionManager _manager;

    /**
     * Synchronized so that two threads asking at once cannot each create a manager; every caller
     * gets the same one.
     */
    public static synchronized InternalTransactionManager createInternalTransactionManager()
    {
        if (_manager == null)
        {
            _manager = new AtomikosTransactionManager();
        }
        return _manager;
    }
}
