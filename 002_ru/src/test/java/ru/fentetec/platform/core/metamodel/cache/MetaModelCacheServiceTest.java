/*
 * Runs one end-to-end scenario against real Ignite nodes and an in-memory H2 database in Oracle
 * mode. The service gets a temporary work directory, and the H2 repository is filled by three
 * classpath SQL scripts run in order. The running service then exports the PUBLIC schema to a gzip
 * file and builds scheme S2 from that file, with initialisation turned off. A later segment reload
 * keeps the entry count stable. Once the service has stopped, the command-line main must fail on
 * the same file and leave no grid running.
 */
package ru.fentetec.platform.core.metamodel.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The metamodel cache on its own node: a local export of the sample repository, loaded from the file
 * into another scheme, answers SQL (and the SQL$Callable functions) on the thin port of its setting;
 * a node of other discovery settings on the machine does not join it; a failing main stops the node.
 */
class MetaModelCacheServiceTest {

    @TempDir
    Path dir;

    /**
     * Binds a server socket to port 0 so that the OS picks an unused port, then returns that port
     * after closing the socket, giving each node setting its own port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void fileLoadedCacheAnswersSqlAloneOnItsPorts() throws Exception {
        // Ignite home and the thin and discovery ports are set as system properties before the
        // service starts; the thin port is also kept to build the JDBC URL later.
        System.setProperty("IGNITE_HOME", dir.toString());
        int thinPort = freePort();
        System.setProperty("ru.fentetec.platform.ignite.port", String.valueOf(thinPort));
        System.setProperty("ru.fentetec.platform.ignite.discovery.port", String.valueOf(freePort()));
        String file = dir.resolve("metamodel-local.gz").toString();
        MetaModelCacheService service = new MetaModelCacheService(dir.toString(), false);
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:cache" + UUID.randomUUID() + ";MODE=Oracle", "SA", "");
                Statement st = h2.createStatement()) {
            for (String script : new String[] {"repository-schema", "h2-oracle-dictionary", "sample-repository"}) {
                st.execute("RUNSCRIPT FROM 'classpath:/repository/" + script + ".sql'");
            }
            // The export reads the PUBLIC schema through the H2 connection, and S2 is then built
            // from the written file rather than from the database.
            service.run();
            service.exportLocalCache("PUBLIC", h2, file);
            service.setInitialize(false);
            service.createCache("S2", file);

            // A fresh discovery port is set before the second configuration is built, so the
            // second node has other discovery settings; each node then sees a cluster of one,
            // which shows that they did not join.
            System.setProperty("ru.fentetec.platform.ignite.discovery.port", String.valueOf(freePort()));
            try (Ignite second = Ignition.start(MetaIgniteConfiguration.createConfiguration(dir.resolve("second").toString())
                    .setIgniteInstanceName("second"))) {
                assertEquals(1, second.cluster().nodes().size());
                assertEquals(1, Ignition.ignite(MetaIgniteConfiguration.INSTANCE_NAME).cluster().nodes().size());
            }
            // The thin URL names schema S2, so CLASSES resolves to the loaded scheme's table; the
            // second query calls SYS_CONTEXT from PUBLIC and only has to return a row.
            try (Connection thin = DriverManager.getConnection("jdbc:ignite:thin://127.0.0.1:" + thinPort + "/S2");
                    ResultSet rs = thin.createStatement().executeQuery("select NAME from CLASSES");
                    ResultSet fn = thin.createStatement().executeQuery("select PUBLIC.SYS_CONTEXT('USERENV', 'LANG')")) {
                java.util.Set<String> names = new java.util.HashSet<>();
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
                // The loaded S2 copy must hold exactly the three class names of the sample
                // scripts.
                assertEquals(java.util.Set.of("String", "Number", "Date"), names);
                assertTrue(fn.next());
            }
            // a row reloaded with another NAME replaces the entry of its ID
            st.execute("UPDATE CLASSES SET NAME = 'Text' WHERE ID = 'STRING'");
            String renamed = dir.resolve("renamed.gz").toString();
            // The changed row is exported under scheme P2 and loaded as a segment of S2; the size
            // staying at three shows no extra entry was added.
            service.exportLocalCache("P2", h2, renamed);
            service.loadMetaModelSegment("S2", new java.io.FileInputStream(renamed), renamed);
            assertEquals(3, Ignition.ignite(MetaIgniteConfiguration.INSTANCE_NAME).cache("S2_CLASSES").size());
        } finally {
            service.stop();
        }
        // Runs main with the scheme S3, the work directory and the first export, which must throw;
        // the last assertion requires that no Ignite instance is left afterwards.
        assertThrows(RuntimeException.class, () -> MetaModelCacheService.main(new String[] {"-s", "S3", "-w", dir.toString(), "-m", file}));
        assertTrue(Ignition.allGrids().isEmpty());
    }
}
