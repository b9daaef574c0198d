package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1481 (ORA-01481). The model that failed follows the text after a colon.
 */
public class InvalidNumberFormatModelException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidNumberFormatModelException(String detail) {
		// For example, detail "99X" ends the text with ": 99X". A null detail ends it with ":
		// null".
		super("invalid_number_format_model", -1481, "неверная модель формата числа: " + detail);
	}

}
