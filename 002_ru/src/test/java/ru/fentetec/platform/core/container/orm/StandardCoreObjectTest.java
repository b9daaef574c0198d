/*
 * Checks that a new Setting, never saved and so without an id, can still be hashed: HashSet.add
 * calls hashCode and returns true on first insertion.
 */
package ru.fentetec.platform.core.container.orm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StandardCoreObjectTest {

    @Test
    void unsavedObjectWithoutIdCanBeAddedToAHashSet() {
        Set<Setting> settings = new HashSet<>();
        assertTrue(settings.add(new Setting()));
    }
}
