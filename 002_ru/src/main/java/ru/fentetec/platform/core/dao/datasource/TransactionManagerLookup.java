/*
 * Supplies a TransactionManager to callers.
 */
package ru.fentetec.platform.core.dao.datasource;

import javax.transaction.TransactionManager;

public interface TransactionManagerLookup {
	TransactionManager getTransactionManager();
}
