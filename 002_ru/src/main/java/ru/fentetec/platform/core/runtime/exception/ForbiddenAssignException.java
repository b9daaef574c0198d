package ru.fentetec.platform.core.runtime.exception;

/**
 * Assignment to a constant or read-only value; code -6550 as for PLS-00363.
 */
public class ForbiddenAssignException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ForbiddenAssignException() {
		// Only the ORA code -6550 is kept. No PLS number is stored.
		super("forbidden_assign", -6550, "выражение не может использоваться как адресат присвоения");
	}

}
