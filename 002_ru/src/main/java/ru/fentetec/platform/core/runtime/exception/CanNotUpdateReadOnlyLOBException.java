/*
 * Signals a write to a LOB opened read-only; every instance carries the same key, code -22294 and
 * fixed text.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22294 (ORA-22294).
 */
public class CanNotUpdateReadOnlyLOBException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public CanNotUpdateReadOnlyLOBException() {
		super("cannot_update_a_lob_opened_in_read_only_mode", -22294, "невозможно изменить LOB, открытый в режиме только для чтения");
	}

}
