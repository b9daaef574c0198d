/*
 * Signals opening a LOB for read-write outside a transaction; the no-argument constructor fixes
 * key, code and text, so instances differ only in stack trace.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22295 (ORA-22295).
 */
public class CannotOpenLOBinReadWriteModeWithoutTransactionException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public CannotOpenLOBinReadWriteModeWithoutTransactionException() {
		super("cannot_open_a_lob_in_read_write_mode_without_a_transaction", -22295, "невозможно открыть LOB в режиме чтения-записи без транзакции");
	}

}
