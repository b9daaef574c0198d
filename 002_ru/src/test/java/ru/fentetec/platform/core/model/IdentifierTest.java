/*
 * Checks identity of metamodel objects through getIdentifier. Class ids compare without regard to
 * case and give equal hash codes, while a class and a class part with the same id stay different.
 * A method is identified by its class id together with its short name, so two methods of one class
 * with different short names differ.
 */
package ru.fentetec.platform.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class IdentifierTest {

    @Test
    void classIdentityIgnoresTheCaseOfTheId() {
        MetaClass a = new MetaClass();
        a.setId("account");
        MetaClass b = new MetaClass();
        b.setId("ACCOUNT");
        assertEquals(a.getIdentifier(), b.getIdentifier());
        assertEquals(a.getIdentifier().hashCode(), b.getIdentifier().hashCode());
    }

    @Test
    void sameKeyOfAnotherTypeIsAnotherObject() {
        MetaClass cls = new MetaClass();
        cls.setId("ACCOUNT");
        MetaClassPart part = new MetaClassPart();
        part.setId("ACCOUNT");
        assertNotEquals(cls.getIdentifier(), part.getIdentifier());
    }

    @Test
    void methodIdentityIsClassAndShortName() {
        MetaMethod m1 = new MetaMethod();
        m1.setClassId("ACCOUNT");
        m1.setShortName("CALC");
        MetaMethod m2 = new MetaMethod();
        m2.setClassId("ACCOUNT");
        m2.setShortName("CLOSE");
        assertNotEquals(m1.getIdentifier(), m2.getIdentifier());
    }
}
