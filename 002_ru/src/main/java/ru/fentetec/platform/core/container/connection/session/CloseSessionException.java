/*
 * Unchecked exception for failures while closing a session, with an optional message;
 * SessionNotExistException extends it.
 */
package ru.fentetec.platform.core.container.connection.session;

public class CloseSessionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CloseSessionException() {
		super();
	}

	public CloseSessionException(String message) {
		super(message);
	}

}
