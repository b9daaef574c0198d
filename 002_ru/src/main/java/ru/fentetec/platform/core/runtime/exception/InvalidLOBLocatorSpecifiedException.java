/*
 * Fixed-code exception for a bad LOB locator; CoreRuntimeException.standardMessage(-22275) gives
 * the same text with an ORA-22275 prefix.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22275 (ORA-22275).
 */
public class InvalidLOBLocatorSpecifiedException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidLOBLocatorSpecifiedException() {
		super("invalid_lob_locator_specified", -22275, "указан неверный локатор LOB");
	}

}
