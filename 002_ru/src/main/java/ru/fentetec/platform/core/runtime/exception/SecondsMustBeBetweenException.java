/*
 * Raised by Date.parse when an SS value is above 59; the key, code and text never vary.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1852 (ORA-01852).
 */
public class SecondsMustBeBetweenException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public SecondsMustBeBetweenException() {
		super("seconds_must_be_between_0_and_59", -1852, "секунды должны быть от 0 до 59");
	}

}
