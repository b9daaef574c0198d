/*
 * Checked warning wrapping a SystemException, exposing its error code.
 */
package ru.fentetec.platform.core.dao;

import javax.transaction.SystemException;

public class TransactionWarningException extends Exception {

    private static final long serialVersionUID = 1L;

    TransactionWarningException(SystemException cause) {
        super(cause);
    }

    public int getErrorCode() {
        // Cast holds: the only constructor takes a SystemException.
        return ((SystemException) getCause()).errorCode;
    }
}
