/*
 * Checked exception for an expired password; both constructors share one fixed message, and one of
 * them also wraps a cause.
 */
package ru.fentetec.platform.core.container.dao;

public class PasswordExpiredException extends Exception {

	private static final long serialVersionUID = 1L;
	private static final String MESSAGE = "The password has expired";

	public PasswordExpiredException() {
		super(MESSAGE);
	}

    public PasswordExpiredException(Throwable cause){
    	super(MESSAGE, cause);
    }
}
