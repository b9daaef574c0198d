/*
 * Checks SubjectTypeConverter in both directions. GROUP is written as "G", and reading trims and
 * accepts lower case, so " u " gives USER. Empty text gives null, and an unknown letter throws
 * IllegalArgumentException.
 */
package ru.fentetec.platform.securityadmin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.securityadmin.model.SubjectType.SubjectTypeConverter;

class SubjectTypeTest {

    @Test
    void typeColumnMapsBothWays() {
        assertEquals("G", SubjectTypeConverter.convertToDatabaseColumn(SubjectType.GROUP));
        assertEquals(SubjectType.USER, SubjectTypeConverter.convertToEntityAttribute(" u "));
    }

    @Test
    void emptyTypeIsNoType() {
        assertNull(SubjectTypeConverter.convertToEntityAttribute(""));
    }

    @Test
    void unknownTypeIsAnError() {
        assertThrows(IllegalArgumentException.class, () -> SubjectTypeConverter.convertToEntityAttribute("X"));
    }
}
