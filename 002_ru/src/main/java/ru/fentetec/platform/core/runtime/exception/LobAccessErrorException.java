/*
 * Shares code -22925 with OperationExceedsMaximumLobSizeException, so equalsByCode treats the two
 * as one error even though their keys differ.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * DBMS_LOB.ACCESS_ERROR, code -22925 (ORA-22925).
 */
public class LobAccessErrorException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public LobAccessErrorException() {
		super("access_error", -22925, "операция превысит максимально допустимый размер значения LOB");
	}

}
