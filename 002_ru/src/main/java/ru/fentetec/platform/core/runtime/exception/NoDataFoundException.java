package ru.fentetec.platform.core.runtime.exception;

/**
 * NO_DATA_FOUND: SQLCODE 100 (ORA-01403). equalsTo(100) and equalsTo(-1403) both hold.
 */
public class NoDataFoundException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public NoDataFoundException() {
		// getErrorCode() returns 100, not -1403, even though standardMessage shows "ORA-01403".
		super("no_data_found", NO_DATA_FOUND, "данные не найдены");
	}

}
