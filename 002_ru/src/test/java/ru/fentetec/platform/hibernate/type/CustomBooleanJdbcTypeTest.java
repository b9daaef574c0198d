/*
 * Checks the two static conversions of CustomBooleanJdbcType. Writing turns true and false into
 * the texts "1" and "0". Null passes through in both directions. Reading accepts "1" and "f" but
 * rejects other text with a HibernateException.
 */
package ru.fentetec.platform.hibernate.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.hibernate.HibernateException;
import org.junit.jupiter.api.Test;

class CustomBooleanJdbcTypeTest {

    @Test
    void logicalValuesAreStoredAsOneAndZero() {
        assertEquals("1", CustomBooleanJdbcType.toDatabaseValue(Boolean.TRUE));
        assertEquals("0", CustomBooleanJdbcType.toDatabaseValue(Boolean.FALSE));
        assertNull(CustomBooleanJdbcType.toDatabaseValue(null));
    }

    @Test
    void columnTextIsReadBack() {
        assertEquals(Boolean.TRUE, CustomBooleanJdbcType.fromDatabaseValue("1"));
        // Reading is wider than writing: "f" is accepted although writing never produces it.
        assertEquals(Boolean.FALSE, CustomBooleanJdbcType.fromDatabaseValue("f"));
        assertNull(CustomBooleanJdbcType.fromDatabaseValue(null));
    }

    @Test
    void otherTextIsAnError() {
        assertThrows(HibernateException.class, () -> CustomBooleanJdbcType.fromDatabaseValue("Y2"));
    }
}
