/*
 * Fixed-code internal error; all instances share the key internal_error_code, code -600 and one
 * text.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -600 (ORA-00600).
 */
public class InternalErrorCodeException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalErrorCodeException() {
		super("internal_error_code", -600, "код внутренней ошибки");
	}

}
