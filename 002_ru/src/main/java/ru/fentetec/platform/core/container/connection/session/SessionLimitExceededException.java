/*
 * Checked exception that SessionService.open declares when a user's session limit is exceeded;
 * both constructors use the same fixed message.
 */
package ru.fentetec.platform.core.container.connection.session;

public class SessionLimitExceededException extends Exception {

	private static final long serialVersionUID = 1L;
	private static final String MESSAGE = "User session limit exceeded";

    public SessionLimitExceededException() {
		super(MESSAGE);
	}

    public SessionLimitExceededException(Throwable cause) {
        super(MESSAGE, cause);
    }
}
