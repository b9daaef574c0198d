/*
 * Checked marker exception without a message; callers catch it and rethrow the authenticator's
 * getSpecificException().
 */
package ru.fentetec.platform.core.container.dao.authentication;

public class SpecificDAOAuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;
}
