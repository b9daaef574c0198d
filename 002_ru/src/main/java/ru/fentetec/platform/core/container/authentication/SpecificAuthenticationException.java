/*
 * Marker exception with no data of its own; the actual cause is held by the authenticator that
 * threw it.
 */
package ru.fentetec.platform.core.container.authentication;

public class SpecificAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

}
