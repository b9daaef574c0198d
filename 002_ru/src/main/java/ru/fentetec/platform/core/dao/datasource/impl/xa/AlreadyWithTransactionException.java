/*
 * Unchecked error raised by begin and resume when the calling thread already has a transaction
 * bound.
 */
package ru.fentetec.platform.core.dao.datasource.impl.xa;

public class AlreadyWithTransactionException extends IllegalStateException {
	private static final long serialVersionUID = 1L;

	AlreadyWithTransactionException() {
		super("The current thread is already associated with a transaction");
	}
}
