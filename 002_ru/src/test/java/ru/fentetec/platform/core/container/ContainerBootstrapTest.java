/*
 * Before each test, builds a file-based H2 repository and rewritten copies of the settings files
 * in a temporary folder, with free ports for the cache node. One test starts the container in this
 * JVM from system properties that point at the copies, checks a connection and the pool pool1,
 * then shuts it down. The other two run DB.main in a separate JVM and read its log, which must end
 * with status 1.
 */
package ru.fentetec.platform.core.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import ru.fentetec.platform.business.runtime.test.framework.DB;
import ru.fentetec.platform.core.dao.CDAContainer;

/**
 * The container on the sample repository (H2, Oracle mode) with the sample settings of
 * resources/repository: it starts, its UCP pool reaches the database and is closed on shutdown; a
 * login through DB stops at the licence check and DB.main ends with status 1, as it does when the
 * settings name a missing pool. Needs the --add-opens flags Apache Ignite needs.
 */
public class ContainerBootstrapTest {

    /**
     * These settings files are copied from /repository. The in-process test also names each one in
     * a system property ibso.container.<name>.
     */
    private static final String[] SETTINGS = {"settings", "cda-settings", "pool-settings", "jaas-settings", "junit-settings"};

    /** The metamodel cache node's ports: free ones, so that no other node on the machine is met */
    private static final String[] PORTS = {"ru.fentetec.platform.ignite.port", "ru.fentetec.platform.ignite.discovery.port"};

    @TempDir
    Path dir;

    @BeforeEach
    public void sampleRepository() throws Exception {
        // Unless java.nio is opened to this module, the test is skipped rather than run into a
        // failing Ignite start.
        Assumptions.assumeTrue(Object.class.getModule().isOpen("java.nio", getClass().getModule()),
                "Ignite needs --add-opens java.base/java.nio=ALL-UNNAMED (and the other Ignite flags)");
        for (String port : PORTS) {
            // Binding port 0 gets a free port from the system. The socket closes again before the
            // node uses the port, so the port is only likely to stay free.
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty(port, String.valueOf(socket.getLocalPort()));
            }
        }
        for (String name : SETTINGS) {
            try (InputStream in = getClass().getResourceAsStream("/repository/" + name + ".xml")) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The settings point at ./sample-repository. Replacing that with the temporary
                // path makes the container use the database the scripts below fill.
                Files.writeString(dir.resolve(name + ".xml"), text.replace("./sample-repository", dir + "/sample-repository"));
            }
        }
        // A file database, not an in-memory one, because the forked JVM must reach the same data.
        try (Connection cn = DriverManager.getConnection("jdbc:h2:" + dir + "/sample-repository;MODE=Oracle", "SA", "");
                Statement st = cn.createStatement()) {
            for (String script : new String[] {"repository-schema", "h2-oracle-dictionary", "sample-repository"}) {
                st.execute("RUNSCRIPT FROM 'classpath:/repository/" + script + ".sql'");
            }
        }
    }

    @Test
    public void startsOnTheSampleRepositoryAndShutsDown() throws Exception {
        for (String name : SETTINGS) {
            System.setProperty("ibso.container." + name, dir.resolve(name + ".xml").toString());
        }
        System.setProperty("IGNITE_HOME", dir.toString());
        // The ibso.container properties and IGNITE_HOME are set before this call, which starts the
        // container from them.
        ContainerBootstrap.initalizeContainer();
        try (Connection cn = CDAContainer.get().getAllDatabases().findFirst().get().getConnection()) {
            assertTrue(cn.isValid(3));
        }
        // The pool manager is global to the JVM: pool1 is present while the container runs and
        // gone after shutdownContainer.
        assertTrue(Arrays.asList(UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().getConnectionPoolNames()).contains("pool1"));
        ContainerBootstrap.shutdownContainer();
        assertFalse(Arrays.asList(UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().getConnectionPoolNames()).contains("pool1"));
    }

    @Test
    public void loginIsRefusedAtTheLicenceCheckAndDbMainEndsWithStatusOne() throws Exception {
        String out = runDbMain();
        assertTrue(out.contains("CDAContainer - Connected to jdbc:h2:"), out);
        // The log must show a stack trace through SessionContext.authenticate and a checkLicense
        // method, where login stops.
        assertTrue(out.contains(".checkLicense(") && out.contains("SessionContext.authenticate("), out);
    }

    @Test
    public void aMissingPoolIsReportedAndDbMainEndsWithStatusOne() throws Exception {
        Path cda = dir.resolve("cda-settings.xml");
        // Renames the data source the CDA settings use, from repository to missing.
        Files.writeString(cda, Files.readString(cda).replace(">repository<", ">missing<"));
        assertTrue(runDbMain().contains("Data source 'missing' not found"));
    }

    /** DB.main in a JVM of its own, in the settings folder; its output, after asserting status 1. */
    private String runDbMain() throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Only this JVM's --add- options are passed to the child, together with the same cache
        // ports.
        for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-")) {
                cmd.add(arg);
            }
        }
        for (String port : PORTS) {
            cmd.add("-D" + port + "=" + System.getProperty(port));
        }
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), DB.class.getName()));
        File log = dir.resolve("out.txt").toFile();
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        // After two minutes the child is killed and awaited, so exitValue below does not throw; a
        // killed process then fails the status check.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        String out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, p.exitValue(), out);
        return out;
    }
}
