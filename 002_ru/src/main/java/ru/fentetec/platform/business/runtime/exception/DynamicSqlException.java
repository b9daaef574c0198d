/*
 * Unchecked error for dynamic SQL failures, carrying only a caller-supplied message.
 */
package ru.fentetec.platform.business.runtime.exception;

public class DynamicSqlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DynamicSqlException(String message) {
        super(message);
    }
}
