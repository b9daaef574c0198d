/*
 * Base for JAAS-backed authenticators: authenticate(LoginContext) runs login and then always logs
 * out, whether or not login succeeded.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public abstract class DAOAuthenticator implements IDAOAuthenticator {
    protected DAOAuthenticator() {}

    protected void authenticate(LoginContext loginContext) throws SpecificDAOAuthenticationException, LoginException {
        try {
            login(loginContext);
        } finally {
            // Runs after both success and failure; because logout swallows its own LoginException,
            // a logout failure can never replace the exception thrown by login.
            logout(loginContext);
        }
    }

    protected void login(LoginContext loginContext) throws SpecificDAOAuthenticationException, LoginException {
        loginContext.login();
    }

    protected static void logout(LoginContext loginContext) {
        try {
            loginContext.logout();
        } catch (LoginException e) {}

    }
}
