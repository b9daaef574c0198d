/*
 * Builds SecadminException from SQLExceptions and checks equalsTo. Oracle vendor code 1403 also
 * answers to 100, while vendor code 1 answers to 1 and not to 100.
 */
package ru.fentetec.platform.securityadmin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SecadminExceptionTest {

    @Test
    void oracleNoDataFoundCountsAsCode100() {
        assertTrue(new SecadminException(new SQLException("ORA-01403: no data found", "02000", 1403)).equalsTo(100));
    }

    @Test
    void otherDatabaseErrorsAreNotNoRow() {
        SecadminException e = new SecadminException(new SQLException("ORA-00001: unique constraint", "23000", 1));
        assertFalse(e.equalsTo(100));
        assertTrue(e.equalsTo(1));
    }
}
