/*
 * Authenticates from a JAAS Subject by creating a new SubjectDAOAuthenticator on each call. That
 * authenticator's authenticate must run before getUser, whose value is then returned.
 */
package ru.fentetec.platform.core.container.authentication;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.dao.authentication.SubjectDAOAuthenticator;
import ru.fentetec.platform.core.container.security.orm.User;

public class SubjectAuthenticator implements IAuthenticator {

	private Subject subject;

	public SubjectAuthenticator(Subject subject) {
		super();
		this.subject = subject;
	}

	@Override
	public User authenticate() throws SpecificAuthenticationException, LoginException, RuntimeException {
		SubjectDAOAuthenticator myDAOAuthenticator = new SubjectDAOAuthenticator(subject);
		myDAOAuthenticator.authenticate();
		return myDAOAuthenticator.getUser();
	}

}
