/*
 * Base for authenticators that keep a typed underlying failure. A subclass stores it through
 * setSpecificException and throws the returned SpecificAuthenticationException, and the caller
 * reads the original through getSpecificException.
 */
package ru.fentetec.platform.core.container.authentication;

public abstract class AuthenticatorWithSpecificException<T extends Exception> implements IAuthenticator {

	private T specificException;

	protected AuthenticatorWithSpecificException() {
	}

	public T getSpecificException() {
		return this.specificException;
	}

	@SuppressWarnings("javadoc")
	protected SpecificAuthenticationException setSpecificException(T specificException) {
		this.specificException = specificException;
		return new SpecificAuthenticationException();
	}

}
