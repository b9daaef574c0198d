package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -29261 (ORA-29261), the bad-argument error of UTL_COMPRESS and UTL_TCP.
 */
public class BadArgumentException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public BadArgumentException() {
		// The key and code are fixed. Handlers match it with equalsTo(-29261) or by this class.
		super("bad_argument", -29261, "неверный аргумент");
	}

}
