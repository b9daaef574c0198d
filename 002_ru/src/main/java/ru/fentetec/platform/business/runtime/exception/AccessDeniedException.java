/*
 * Checked exception for denied access; every instance carries the same fixed message, so it holds
 * no context about the request.
 */
package ru.fentetec.platform.business.runtime.exception;

/**
 * Ошибка доступа.
 *
 */
public class AccessDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException() {
        super("FIO Access denied");
    }

}
