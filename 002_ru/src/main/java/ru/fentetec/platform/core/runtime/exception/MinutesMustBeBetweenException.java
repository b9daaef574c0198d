/*
 * Raised by Date.parse when an MI value is above 59; the key, code and text are fixed.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1851 (ORA-01851).
 */
public class MinutesMustBeBetweenException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public MinutesMustBeBetweenException() {
		super("minutes_must_be_between_0_and_59", -1851, "минуты должны быть от 0 до 59");
	}

}
