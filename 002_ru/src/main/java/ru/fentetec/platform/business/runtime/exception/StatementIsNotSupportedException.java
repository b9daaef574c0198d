package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

/**
 * Raised by dbms_sql.parse for an empty statement: code -900 (ORA-00900, invalid SQL statement).
 */
public class StatementIsNotSupportedException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public StatementIsNotSupportedException() {
		// The key "statement_is_not_supported" and the code -900 are fixed values. Handlers that
		// match on key or code rely on them.
		super("statement_is_not_supported", -900, "неверная SQL-команда");
	}

}
