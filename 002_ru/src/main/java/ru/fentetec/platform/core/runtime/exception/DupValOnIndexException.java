package ru.fentetec.platform.core.runtime.exception;

/**
 * DUP_VAL_ON_INDEX, code -1 (ORA-00001). The constructor with a cause keeps the message of the cause.
 */
public class DupValOnIndexException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public DupValOnIndexException(Throwable cause) {
		// A null cause gives a null text, because messageOf(null) returns null.
		super("dup_val_on_index", -1, cause);
	}

}
