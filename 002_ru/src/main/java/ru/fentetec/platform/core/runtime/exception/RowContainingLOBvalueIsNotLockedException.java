/*
 * Fixed-code LOB locking error; the key, code -22920 and text are the same for every instance
 * created.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -22920 (ORA-22920).
 */
public class RowContainingLOBvalueIsNotLockedException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public RowContainingLOBvalueIsNotLockedException() {
		super("row_containing_the_lob_value_is_not_locked", -22920, "строка, содержащая значение LOB, не заблокирована");
	}

}
