package ru.fentetec.platform.core.container.connection.session;

/**
 * The user session can no longer be used (closed connection, missing session id, a lock-context
 * event). Callers close or reopen the session on it. Unchecked, like CloseSessionException, so
 * event handling can raise it without declaring it.
 */
public class BadSessionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only. Use the other constructor when an underlying failure made the
	 * session unusable.
	 */
	public BadSessionException(String message) {
		super(message);
	}

	public BadSessionException(String message, Throwable cause) {
		super(message, cause);
	}

}
