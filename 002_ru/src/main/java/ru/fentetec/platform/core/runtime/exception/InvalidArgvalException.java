/*
 * Uses the shared INVALID_ARGVAL constant instead of a literal, so
 * equalsTo(CoreRuntimeException.INVALID_ARGVAL) holds for every instance of this fixed-text
 * exception.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * DBMS_LOB.INVALID_ARGVAL, code -21560 (ORA-21560), the same as CoreRuntimeException.INVALID_ARGVAL.
 */
public class InvalidArgvalException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidArgvalException() {
		super("invalid_argval", INVALID_ARGVAL, "аргумент имеет недопустимое значение или находится вне диапазона");
	}

}
