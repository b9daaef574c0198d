/*
 * Checks that a calendar's hash code follows its rule text, which the test name ties to rebuilding
 * the calendar. Two calendars with equal id, name and rule hash alike, and changing only the rule
 * changes the hash.
 */
package ru.fentetec.platform.core.container.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class CalendarsTest {

    private static Calendars calendar(String rule) {
        Calendars calendar = new Calendars();
        calendar.setUniqueId(7L);
        calendar.setName("WORK");
        calendar.setRule(rule);
        return calendar;
    }

    @Test
    void onlyAChangedRuleChangesTheHashThatTriggersTheRebuild() {
        assertEquals(calendar("1 = 1").hashCode(), calendar("1 = 1").hashCode());
        // The two rules differ in one digit, so any difference in hash comes from the rule field.
        assertNotEquals(calendar("to_char(:d, 'D') < 6").hashCode(), calendar("to_char(:d, 'D') < 7").hashCode());
    }
}
