/*
 * Unchecked division-by-zero error, code -1476, with a fixed Russian message.
 */
package ru.fentetec.platform.core.runtime.exception;

public class ZeroDivideException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ZeroDivideException() {
		super("zero_divide", -1476, "делитель равен нулю");
	}

}
