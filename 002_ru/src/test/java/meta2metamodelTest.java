import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;

/**
 * meta2metamodel in "local" mode on the sample repository (H2, Oracle mode, with the dictionary
 * stand-ins): it writes metamodel-local.gz to the working directory, holding the base classes of
 * the repository. Runs only when the JVM has the --add-opens flags Apache Ignite needs (otherwise
 * the program cannot start its Ignite node and exits the JVM).
 */
public class meta2metamodelTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    public void localExportHoldsTheBaseClasses() throws Exception {
        // The test skips rather than fails here. Without the flags the program exits the JVM,
        // which would end the whole run.
        Assumptions.assumeTrue(Object.class.getModule().isOpen("java.nio", getClass().getModule()),
                "Ignite needs --add-opens java.base/java.nio=ALL-UNNAMED (and the other Ignite flags)");
        Connector connector = new Connector();
        // DB_CLOSE_DELAY=-1 keeps the database until the JVM ends, not only while some connection
        // is open.
        connector.setURL("jdbc:h2:mem:mm" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        connector.setUser("SA");
        connector.setPsw("");
        Path config = dir.resolve("config_orm.xml");
        Files.writeString(config, "<compilator><orm>"
                + "<connection><url>" + connector.getURL() + "</url><user>SA</user><psw></psw></connection>"
                + "<common><action><hbm/></action></common>"
                + "<ddl2hbm><generator>native</generator></ddl2hbm><hbm2java/>"
                + "</orm></compilator>", StandardCharsets.UTF_8);
        // IGNITE_HOME under the temp dir keeps Ignite's work files out of the working directory.
        System.setProperty("IGNITE_HOME", dir.toString());
        // The cache node on free ports, so that no other node on the machine is met
        try (ServerSocket thin = new ServerSocket(0); ServerSocket discovery = new ServerSocket(0)) {
            System.setProperty("ru.fentetec.platform.ignite.port", String.valueOf(thin.getLocalPort()));
            System.setProperty("ru.fentetec.platform.ignite.discovery.port", String.valueOf(discovery.getLocalPort()));
        }
        // The export goes to the working directory, not the temp dir, so the finally deletes it.
        File out = new File("metamodel-local.gz").getAbsoluteFile();
        try (Connection conn = JDBCUtil.getConnection(connector)) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/repository/repository-schema.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/repository/h2-oracle-dictionary.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/repository/sample-repository.sql'");
            }
            // "local" selects the export to metamodel-local.gz.
            meta2metamodel.main(new String[] {config.toString(), "_", "local"});

            assertTrue(out.exists());
            Map<String, Map<?, ?>> model;
            try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(out)))) {
                model = (Map<String, Map<?, ?>>) in.readObject();
            }
            // The sample repository has three base classes and one sequence.
            assertEquals(3, model.get("CLASSES").size());
            assertEquals(1, model.get("SEQUENCE").size());
        } finally {
            out.delete();
        }
    }
}
