/*
 * Checks that setting a class's partitioning profile keeps both sides of the link in step: the
 * class leaves the class list of its old profile and joins that of the new one. When the new
 * profile is a separate object whose id differs only by case, the class stays listed in the first
 * profile, as for a repeated load of the same profile.
 */
package ru.fentetec.platform.core.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MetaPartitioningProfileTest {

    private static MetaPartitioningProfile profile(String id) {
        MetaPartitioningProfile profile = new MetaPartitioningProfile();
        profile.setId(id);
        return profile;
    }

    @Test
    void classMovesFromItsOldProfileToTheNewOne() {
        MetaClass cls = new MetaClass();
        MetaPartitioningProfile old = profile("P1");
        MetaPartitioningProfile next = profile("P2");
        cls.setPartitioningProfile(old);
        cls.setPartitioningProfile(next);
        assertFalse(old.getClasses().contains(cls));
        assertTrue(next.getClasses().contains(cls));
    }

    @Test
    void sameProfileLoadedAgainKeepsTheMembership() {
        MetaClass cls = new MetaClass();
        MetaPartitioningProfile first = profile("p1");
        cls.setPartitioningProfile(first);
        cls.setPartitioningProfile(profile("P1"));
        assertTrue(first.getClasses().contains(cls));
    }
}
