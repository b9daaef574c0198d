/*
 * Unchecked subtype of CloseSessionException whose implicit default constructor leaves it without
 * a message.
 */
package ru.fentetec.platform.core.container.connection.session;

public class SessionNotExistException extends CloseSessionException {

	private static final long serialVersionUID = 1L;

}
