/*
 * Returns the User given at construction with no check at all, and returns null if null was passed
 * in.
 */
package ru.fentetec.platform.core.container.authentication;

import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.security.orm.User;

public class UserAuthenticator implements IAuthenticator {

	private final User user;

	public UserAuthenticator(User user) {
		this.user = user;
	}

	@Override
	public User authenticate() throws SpecificAuthenticationException, LoginException, RuntimeException {
		return user;
	}

}
