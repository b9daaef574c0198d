/*
 * Unchecked error raised when an operation needs the thread's transaction but none is bound.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

public class WithoutTransactionException extends IllegalStateException {
	private static final long serialVersionUID = 1L;

	WithoutTransactionException() {
		super("The current thread is not associated with a transaction");
	}
}
