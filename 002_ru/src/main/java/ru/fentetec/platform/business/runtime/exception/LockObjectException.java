/*
 * Final error whose message key is always "message.app_exception", while the error number and text
 * come from the caller.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

/**
 * Исключение LockObjectException.
 *
 */
public final class LockObjectException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public LockObjectException(int error_number, String message) {
        super("message.app_exception", error_number, message);
    }
}
