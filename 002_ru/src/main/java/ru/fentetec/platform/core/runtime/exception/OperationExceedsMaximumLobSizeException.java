/*
 * Has the same code and text as LobAccessErrorException but a different key, so getKey tells the
 * two apart while equalsByCode does not.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22925 (ORA-22925), the same error as LobAccessErrorException.
 */
public class OperationExceedsMaximumLobSizeException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public OperationExceedsMaximumLobSizeException() {
		super("operation_exceeds_maximum_lob_size", -22925, "операция превысит максимально допустимый размер значения LOB");
	}

}
