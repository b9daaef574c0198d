/*
 * Invalid-cursor error whose code, number -1001 and message are all fixed, so instances carry no
 * context.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class InvalidCursorException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidCursorException() {
        super("invalid_cursor", -1001, "неверный курсор");
    }
}
