package ru.fentetec.platform.core.runtime.exception;

/**
 * Ошибка, возбужденная raise_application_error.
 * <p>
 * Both the error number (-20000..-20999 for application errors) and the text come from the
 * caller. The three-argument form keeps the exception being handled as the cause, the way
 * raise_application_error(..., keepstack) keeps the error stack.
 */
public class ApplicationErrorException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ApplicationErrorException(int error_number, String message) {
		// The key is always "application_error". The number is passed through as given, so values
		// outside -20000..-20999 are kept.
		super("application_error", error_number, message);
	}

	public ApplicationErrorException(int error_number, String message, CoreRuntimeException cause) {
		// Only a CoreRuntimeException is accepted as the cause. Its code does not replace
		// error_number.
		super("application_error", error_number, message, cause);
	}

}
