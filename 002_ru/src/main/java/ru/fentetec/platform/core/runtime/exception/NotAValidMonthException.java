/*
 * Raised by Date parsing for a bad MM number, Roman numeral or month name.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1843 (ORA-01843).
 */
public class NotAValidMonthException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public NotAValidMonthException() {
		super("not_a_valid_month", -1843, "неверно задан месяц");
	}

}
