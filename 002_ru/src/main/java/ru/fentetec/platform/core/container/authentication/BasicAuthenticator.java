/*
 * Authenticates by user name and password through the data-access layer, or looks the user up by
 * certificate when loginByCert is set. A PasswordExpiredException is kept as the specific
 * exception and rethrown as SpecificAuthenticationException, so callers can tell an expired
 * password apart from other login failures.
 */
package ru.fentetec.platform.core.container.authentication;

import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.dao.PasswordExpiredException;
import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.security.orm.User;

public class BasicAuthenticator extends AuthenticatorWithSpecificException<PasswordExpiredException> {

	private final String userName;

	private final String userPassword;

	private final String clientInfo;

	private final boolean loginByCert;

	public BasicAuthenticator(String userName, String userPassword, String clientInfo, boolean loginByCert) {
		this.userName = userName;
		this.userPassword = userPassword;
		this.clientInfo = clientInfo;
		this.loginByCert = loginByCert;
	}

	@Override
	public User authenticate() throws SpecificAuthenticationException, LoginException, RuntimeException {
		try {
			User user = null;
			if (loginByCert) {
				// In certificate mode userPassword is passed as the second argument of
				// getUserByCert, and clientInfo is not used.
				user = UserDataAccess.getInstance().getUserByCert(userName, userPassword);
			}
			else {
				user = SecurityDataAccess.getInstance().authenticateUser(userName, userPassword, clientInfo);
			}
			// A null result from either lookup is returned as is, and no exception is raised for
			// it here.
			return user;
		}
		catch (PasswordExpiredException e) {
			throw setSpecificException(e);
		}
	}

}
