package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -30006 (ORA-30006). The constructor with a cause keeps the message of the cause.
 */
public class ResourceWaitException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ResourceWaitException(Throwable cause) {
		// The text is the cause's message, or the cause's toString() when it has no message.
		super("resource_wait_timeout", -30006, cause);
	}

}
