/*
 * Checks that parsing with the day/month/year pattern is strict. A date that cannot exist on the
 * calendar, such as 31 February, raises ParseException instead of rolling over. Text after a
 * complete date also raises ParseException instead of being ignored.
 */
package ru.fentetec.platform.core.container.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class ThreadSafeDateParserTest {

    private static final String PATTERN = "dd/MM/yyyy HH:mm:ss";

    @Test
    void impossibleDateIsAnError() {
        assertThrows(ParseException.class, () -> ThreadSafeDateParser.parse("31/02/2021 10:00:00", PATTERN));
    }

    @Test
    void textAfterTheDateIsAnError() {
        assertThrows(ParseException.class, () -> ThreadSafeDateParser.parse("05/03/2021 17:04:09 junk", PATTERN));
    }
}
