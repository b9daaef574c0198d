/*
 * Uses the same code and text that standardText knows for -1722, so equalsByCode matches a
 * CoreRuntimeException(-1722).
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * INVALID_NUMBER, code -1722 (ORA-01722).
 */
public class InvalidNumberException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidNumberException() {
		super("invalid_number", -1722, "неверное число");
	}

}
