/*
 * Unchecked error with key year_may_only_be_specified_once and code -1816, carrying a fixed
 * Russian message.
 */
package ru.fentetec.platform.core.runtime.exception;

public class YearMayOnlyBeSpecifiedOnceException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public YearMayOnlyBeSpecifiedOnceException() {
		super("year_may_only_be_specified_once", -1816, "Месяц может быть указан единожды");
	}

}
