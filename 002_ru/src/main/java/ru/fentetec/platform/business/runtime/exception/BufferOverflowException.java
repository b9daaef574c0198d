/*
 * Error for a string buffer that is too small; the given limit is concatenated into the fixed
 * message, so 255 yields text ending "255 символов".
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class BufferOverflowException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public BufferOverflowException(int limit) {
        super("buffer_overflow", -20000, "буфер символьных строк слишком маленький, ограничение "
                + limit + " символов");
    }
}
