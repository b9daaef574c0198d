/*
 * Fixed-code exception for mismatched data types; equalsTo(-932) holds for every instance, since
 * the code never varies.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -932 (ORA-00932).
 */
public class InconsistentDatatypesException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public InconsistentDatatypesException() {
		super("inconsistent_datatypes", -932, "несовместимые типы данных");
	}

}
