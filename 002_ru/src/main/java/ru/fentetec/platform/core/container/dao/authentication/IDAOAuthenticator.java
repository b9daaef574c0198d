/*
 * Common contract for objects that perform one authentication attempt when authenticate() is
 * called.
 */
package ru.fentetec.platform.core.container.dao.authentication;

import javax.security.auth.login.LoginException;

public interface IDAOAuthenticator {
    void authenticate() throws SpecificDAOAuthenticationException, LoginException, RuntimeException;
}
