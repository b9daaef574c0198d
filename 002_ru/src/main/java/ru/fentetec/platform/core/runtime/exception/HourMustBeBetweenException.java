/*
 * Raised by Date.parse when an HH24 value is above 23; key, code and text are fixed for every
 * instance.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1850 (ORA-01850).
 */
public class HourMustBeBetweenException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public HourMustBeBetweenException() {
		super("hour_must_be_between_0_and_23", -1850, "час должен быть от 0 до 23");
	}

}
