package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -54 (ORA-00054). The constructor with a cause keeps the message of the cause.
 */
public class ResourceBusyException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ResourceBusyException(Throwable cause) {
		// A null cause leaves the text null, so toString shows only the class name and [-54].
		super("resource_busy", -54, cause);
	}

}
