/*
 * Checks that resetPassword, run against an empty in-memory H2 database, throws SecadminException
 * and never reaches changePassword.
 */
package ru.fentetec.platform.securityadmin.core1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.dao.UadmDao;

class Core1SecadminTest {

    @Test
    void resetPasswordFailsAndSetsNoPasswordWhenTheSettingCannotBeRead() throws Exception {
        List<String> passwords = new ArrayList<>();
        // Overrides changePassword to record each password it receives instead of applying it.
        Core1Secadmin secadmin = new Core1Secadmin() {
            @Override
            public void changePassword(String shortName, String password) {
                passwords.add(password);
            }
        };
        // a database without the secadmin package, so the setting cannot be read
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
            UadmDao uadm = new UadmDao();
            uadm.setConnection(conn);
            // The DAO must hold the connection before resetPassword runs, so the lookup hits this
            // empty database.
            secadmin.setUadmDao(uadm);
            assertThrows(SecadminException.class, () -> secadmin.resetPassword("IVANOV"));
        }
        // An empty list proves no password was set before the failure.
        assertEquals(List.of(), passwords);
    }
}
