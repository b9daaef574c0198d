/*
 * Single-method contract: produce the authenticated User or fail with a login, specific or runtime
 * exception.
 */
package ru.fentetec.platform.core.container.authentication;

import javax.security.auth.login.LoginException;

import ru.fentetec.platform.core.container.security.orm.User;

public interface IAuthenticator {

	User authenticate() throws SpecificAuthenticationException, LoginException, RuntimeException;

}
