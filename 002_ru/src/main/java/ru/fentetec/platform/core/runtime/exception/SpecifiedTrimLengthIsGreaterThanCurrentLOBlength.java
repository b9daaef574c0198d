/*
 * Unchecked error for a trim length larger than the current LOB value, always with code -22926 and
 * the same key.
 */
package ru.fentetec.platform.core.runtime.exception;

public class SpecifiedTrimLengthIsGreaterThanCurrentLOBlength extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public SpecifiedTrimLengthIsGreaterThanCurrentLOBlength() {
		super("specified_trim_length_is_greater_than_current_LOB_length", -22926,
				"указанная длина фрагмента превышает длину текущего значения LOB");
	}

	/**
	 * Keeps the key and code of the no-argument form but uses the caller's text in place of the
	 * default Russian message.
	 */
	public SpecifiedTrimLengthIsGreaterThanCurrentLOBlength(String message) {
		super("specified_trim_length_is_greater_than_current_LOB_length", -22926, message);
	}
}
