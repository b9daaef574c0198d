/*
 * Fixed-code error for calling a method with a NULL SELF; the key, code -30625 and text are
 * constant across instances.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -30625 (ORA-30625).
 */
public class MethodDispatchOnNullSelfException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public MethodDispatchOnNullSelfException() {
		super("method_dispatch_on_null_self", -30625, "отправка метода по аргументу NULL SELF не разрешена");
	}

}
