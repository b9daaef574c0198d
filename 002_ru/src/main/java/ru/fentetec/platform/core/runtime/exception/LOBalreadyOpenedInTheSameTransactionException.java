package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22293 (ORA-22293). The place that found the error (e.g. "Lob.open") goes in front of the text.
 */
public class LOBalreadyOpenedInTheSameTransactionException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public LOBalreadyOpenedInTheSameTransactionException() {
		super("lob_already_opened_in_the_same_transaction", -22293, "LOB уже открыт в той же транзакции");
	}

	public LOBalreadyOpenedInTheSameTransactionException(String where) {
		// The key and code are the same as in the no-argument form. A null where makes the text
		// start with "null: ".
		super("lob_already_opened_in_the_same_transaction", -22293, where + ": LOB уже открыт в той же транзакции");
	}

}
