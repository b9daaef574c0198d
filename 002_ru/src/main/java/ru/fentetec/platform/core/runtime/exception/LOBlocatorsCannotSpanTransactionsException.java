/*
 * Fixed-code LOB transaction error; the key, code -22990 and text are constant, so
 * equalsTo(-22990) holds for each instance.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22990 (ORA-22990).
 */
public class LOBlocatorsCannotSpanTransactionsException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public LOBlocatorsCannotSpanTransactionsException() {
		super("lob_locators_cannot_span_transactions", -22990, "локаторы LOB не могут охватывать транзакции");
	}

}
