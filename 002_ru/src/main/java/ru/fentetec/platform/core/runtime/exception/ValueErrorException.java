/*
 * Unchecked numeric or value error whose code is the inherited VALUE_ERROR constant, built from a
 * default message, prefixed text or a cause.
 */
package ru.fentetec.platform.core.runtime.exception;

public class ValueErrorException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ValueErrorException() {
		super("value_error", VALUE_ERROR, "ошибка числа или значения");
	}

	/**
	 * The caller's text goes in front of the default Russian wording; a null argument puts the
	 * word null there.
	 */
	public ValueErrorException(String e) {
		super("value_error", VALUE_ERROR, e + " ошибка числа или значения");
	}

	/**
	 * Hands the exception itself to the superclass instead of a message string.
	 */
	public ValueErrorException(Exception e) {
		super("value_error", VALUE_ERROR, e);
	}
}
