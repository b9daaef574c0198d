package ru.fentetec.platform.securityadmin;

import java.sql.SQLException;

/**
 * Error of the security administration. It carries an error code in the sense of SQLCODE:
 * 100 means "no row" (raised by SqlCursor.fetchExactlyOne, and the code the callers test for with
 * equalsTo(NO_DATA_FOUND)); an error built from an SQLException carries the vendor code of that exception,
 * and one built from a message or another cause carries 0.
 */
public class SecadminException extends Exception {

    private static final long serialVersionUID = 1L;

    /** SQLCODE of "no data found". */
    public static final int NO_DATA_FOUND = 100;

    /** Oracle's vendor code of the same condition (ORA-01403), which maps to SQLCODE 100. */
    private static final int ORA_NO_DATA_FOUND = 1403;

    private final int errorCode;

    public SecadminException(String message) {
        super(message);
        this.errorCode = 0;
    }

    public SecadminException(int errorCode) {
        super(errorCode == NO_DATA_FOUND ? "No data found" : "Error code " + errorCode);
        this.errorCode = errorCode;
    }

    public SecadminException(Throwable cause) {
        // A null cause gives a null message, not a NullPointerException.
        super(cause == null ? null : cause.getMessage(), cause);
        // getErrorCode of an SQLException is the vendor code, so Oracle's no-data error arrives as
        // 1403, not 100. equalsTo maps it.
        this.errorCode = cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Whether this error has the given code. A "no data found" raised by the database as
     * ORA-01403 counts as code 100, like in PL/SQL.
     */
    public boolean equalsTo(int code) {
        if (errorCode == code) {
            return true;
        }
        // Only this one pair is mapped, and any other code must match exactly. For example,
        // equalsTo(100) is true for code 1403, while equalsTo(1403) is false for code 100.
        return code == NO_DATA_FOUND && errorCode == ORA_NO_DATA_FOUND;
    }
}
