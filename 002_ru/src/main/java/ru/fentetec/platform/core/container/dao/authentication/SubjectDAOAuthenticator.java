/*
 * Resolves a User from a Subject that was already authenticated, without running JAAS. Resolution
 * goes, in order, by a Connection credential, then by OS identity Properties, then by the first
 * principal's name. authenticate() stores the result, and getUser() returns null until it has been
 * called.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import java.security.Principal;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;

import ru.fentetec.platform.core.container.dao.SecurityDataAccess;
import ru.fentetec.platform.core.container.dao.UserDataAccess;
import ru.fentetec.platform.core.container.security.orm.User;

public class SubjectDAOAuthenticator implements IDAOAuthenticator {
	private Subject subject;
	private User user;

	public SubjectDAOAuthenticator(Subject subject) {
		this.subject=subject;
	}

	@Override
	public void authenticate() {
		user=retreiveUser();
	}

	/**
	 * Returns the first credential of the given class in the subject's set iteration order, or
	 * null when there is none.
	 */
	protected static <T> T getPrivateCredentials(Subject subject, Class<T> credentialsClass) {
		final Iterator<T> i = subject.getPrivateCredentials(credentialsClass).iterator();
		T credentials = null;
		if (i.hasNext()) {
			credentials = i.next();
		}
		return credentials;
	}

	public User getUser() {
		return user;
	}

	protected User retreiveUser() {
		Connection connection=getPrivateCredentials(subject, Connection.class);
		// With a Connection present, the user is found by principal name and the login history is
		// loaded on that connection; any failure while loading the history is ignored.
		if (connection!=null) {
			User user;
			
			user = getUserByName();
			try {
				SecurityDataAccess.getInstance().loadUserLoginHistory(user,connection);
			} catch (Exception e) {}
			return user;
		}
		Properties osTrustedInfo=getPrivateCredentials(subject, Properties.class);
		if (osTrustedInfo!=null) {
			String osDomain=osTrustedInfo.getProperty("OS_DOMAIN");
			String osUser=osTrustedInfo.getProperty("OS_USER");
			// CASE_SENSITIVE defaults to false when absent, but a value that is not a Boolean
			// causes a ClassCastException.
			boolean caseSensitive=(Boolean)osTrustedInfo.getOrDefault("CASE_SENSITIVE",false);
			return UserDataAccess.getInstance().getUserByOS(osDomain,osUser,caseSensitive);
		} else
			return getUserByName();
	}

	private User getUserByName() {
		final Iterator<Principal> i=subject.getPrincipals().iterator();
		// Only the first principal in iteration order is used; a subject with no principals yields
		// a null user.
		if (i.hasNext()) {
			Principal principal=i.next();
			return UserDataAccess.getInstance().getUserByName(StringUtils.upperCase(principal.getName()));
		}
		return null;
	}
}
