/*
 * Checks that the empty value from createEmptyLob, turned into a locator by createLocator, reports
 * isEmpty as true.
 */
package ru.fentetec.platform.core.oracle.runtime.type;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OracleNClobFactoryTest {

    @Test
    void createEmptyLobGivesAnEmptyNationalLob() throws Exception {
        OracleNClobFactory factory = new OracleNClobFactory();
        assertTrue(factory.createLocator(factory.createEmptyLob()).isEmpty());
    }
}
