package ru.fentetec.platform.core.runtime.exception;

/**
 * Raised with code -1428 (ORA-01428) under the key argument_is_out_of_range.
 */
public class ArgumentIsOutOfRangeException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ArgumentIsOutOfRangeException() {
		// standardMessage(-1428) has no text for this code, so the message exists only here.
		super("argument_is_out_of_range", -1428, "аргумент вне диапазона");
	}

}
