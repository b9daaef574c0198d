/*
 * Loads the sample repository into an in-memory H2 database in Oracle mode and checks that
 * ArchUtils.initialize reads the arc_2mca flag from it as false.
 */
package ru.fentetec.platform.compiler.orm.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ArchUtilsTest {

    @Test
    void initializeReadsTheArc2mcaSettingOfTheRepository() throws Exception {
        // Closing this sole connection at the end of the try block drops the named in-memory
        // database.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:arch;MODE=Oracle", "SA", "");
             Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/repository/repository-schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/repository/sample-repository.sql'");
            ArchUtils.initialize(conn);
            assertFalse(ArchUtils.arc_2mca_enabled);
        }
    }
}
