/*
 * Looks up the XATransactionManager. The reset happens on every call, not just the first, before
 * the instance from XATransactionManager.get() is returned.
 */
package ru.fentetec.platform.core.dao.datasource.impl;

import javax.transaction.TransactionManager;

import ru.fentetec.platform.core.dao.datasource.TransactionManagerLookup;
import ru.fentetec.platform.core.dao.datasource.impl.xa.XATransactionManager;

/*
 * Сбрасывает контекст XATransactionManager и возвращает менеджер транзакций
*/

public class XATransactionManagerLookup implements TransactionManagerLookup {
	@Override
	public TransactionManager getTransactionManager() {
		XATransactionManager.resetContext();
		return XATransactionManager.get();
	}
}
