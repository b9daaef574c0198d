/*
 * Fixed-code interval precision error; the key, code -1873 and text are the same for every
 * instance, and equalsTo(-1873) matches each one.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1873 (ORA-01873).
 */
public class LeadingPrecisionOfTheIntervalIsTooSmallException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public LeadingPrecisionOfTheIntervalIsTooSmallException() {
		super("leading_precision_of_the_interval_is_too_small", -1873, "начальная точность интервала слишком мала");
	}

}
