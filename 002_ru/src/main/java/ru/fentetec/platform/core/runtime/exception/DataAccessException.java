package ru.fentetec.platform.core.runtime.exception;

/**
 * A data access failure without an Oracle code of its own: it carries the code of its cause, or OTHER_EXCEPTION_ERROR_CODE.
 */
public class DataAccessException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String message) {
		// Without a cause, the code is always OTHER_EXCEPTION_ERROR_CODE (-29532).
		super("data_access_error", OTHER_EXCEPTION_ERROR_CODE, message);
	}

	public DataAccessException(String message, Throwable cause) {
		// For example, an SQLException with vendor code 54 gives code -54 and the text "message:
		// cause text".
		super("data_access_error", codeOf(cause), message + ": " + messageOf(cause), cause);
	}

}
