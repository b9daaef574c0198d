/*
 * Unchecked error for an exact fetch returning more rows than requested; its code is the inherited
 * TOO_MANY_ROWS constant.
 */
package ru.fentetec.platform.core.runtime.exception;

public class TooManyRowsException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public TooManyRowsException() {
		super("too_many_rows", TOO_MANY_ROWS, "Точная выборка возвращает количество строк больше запрошенного");
	}

}
