package ru.fentetec.platform.securityadmin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

class MessagesTest {

    /**
     * The bundle is read eagerly when Messages initialises, so a missing key fails the class as a
     * whole. Every text is a String.format template; callers pass at most eleven arguments.
     */
    @Test
    void everyMessageIsPresentAndFormats() throws Exception {
        // Eleven non-null arguments cover the most any caller passes. Extra arguments are ignored,
        // but a template needing more would throw.
        Object[] args = new Object[11];
        java.util.Arrays.fill(args, "x");
        for (Field f : Messages.class.getFields()) {
            // Only static String fields hold message texts.
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) {
                continue;
            }
            String text = (String) f.get(null);
            assertFalse(text == null || text.trim().isEmpty(), f.getName());
            assertDoesNotThrow(() -> String.format(text, args), f.getName());
        }
    }
}
