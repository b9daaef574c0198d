/*
 * Checked NotSupportedException reporting that the current thread has no transaction; only this
 * package can construct it.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

import javax.transaction.NotSupportedException;

public class NoTransactionException extends NotSupportedException {
	private static final long serialVersionUID = 1L;

	NoTransactionException() {
		super("No transaction in the current thread");
	}
}
