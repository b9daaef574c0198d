/*
 * One test drives the whole chain on a fresh in-memory repository: generate with meta2class.runIt,
 * check the jar, compile the generated src/main/java with javac, start the container on copies of
 * the sample settings redirected to this database, then store, roll back and read Account objects
 * through the generated DAO. The generated classes exist only at run time, so they are reached
 * through a URLClassLoader and reflection. System properties and the context class loader are
 * changed for the container and put back in finally blocks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.core.container.ContainerBootstrap;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.dao.DAO;

/**
 * meta2class in library mode on the sample repository (H2, Oracle mode): it writes the mappings,
 * the Java sources, the DAO of ACCOUNT, META-INF/mappings.lst and version.info, and compiles the
 * classes (Client before Account, which refers to it) into the jar in their package folders, with
 * nested classes and mappings. The generated DAO holder, compiled, builds its factory when the
 * container starts on the settings of the repository README; an Account stored through the generated
 * DAO and committed with OperationContext.commitTransaction is seen from another connection and stays
 * after shutdown, and a failed insert rolled back with rollbackTransaction leaves nothing.
 */
public class meta2classTest {

    @TempDir
    Path dir;

    @Test
    public void sampleRepositoryGivesMappingsSourcesAndJar() throws Exception {
        Connector connector = new Connector();
        // No DB_CLOSE_DELAY here: an in-memory H2 database lives while a connection to it is open,
        // and the connection opened below stays open until after the last count, so the
        // container's pool sees the same data.
        connector.setURL("jdbc:h2:mem:m2c" + UUID.randomUUID() + ";MODE=Oracle");
        connector.setUser("SA");
        connector.setPsw("");
        // The mapping DTD is copied out of the Hibernate jar into the temp directory and handed to
        // the generator as dtdfile.
        Path dtd = dir.resolve("hibernate-mapping-3.0.dtd");
        try (InputStream in = org.hibernate.Hibernate.class.getResourceAsStream("/org/hibernate/hibernate-mapping-3.0.dtd")) {
            Files.copy(in, dtd);
        }
        File jar = dir.resolve("business-orm.jar").toFile();
        // the generated classes compile against their own sources and the test's class path
        StringBuilder classPath = new StringBuilder(dir.resolve("src/main/java").toString());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(';').append(entry);
        }
        // A URLClassLoader as context loader may hold entries that java.class.path lacks, so its
        // URLs are added too.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                classPath.append(';').append(new File(url.toURI()));
            }
        }
        // The config asks for mappings, sources, classes and a jar, uses the sequence generator on
        // seq_id, and passes the class path above to the compiler.
        Files.writeString(dir.resolve("config_orm.xml"), "<compilator><orm>"
                + "<connection><url>" + connector.getURL() + "</url><user>SA</user><psw></psw></connection>"
                + "<common><outputdir>" + dir + "</outputdir><mappingfile>hbm.xml</mappingfile>"
                + "<action><hbm/><source/><class/><jarfile delete=\"false\">" + jar + "</jarfile></action></common>"
                + "<ddl2hbm><generator>sequence</generator><gsrtmode>true</gsrtmode><dtdfile>" + dtd + "</dtdfile>"
                + "<gparams><gparam name=\"sequence\">seq_id</gparam></gparams></ddl2hbm>"
                + "<hbm2java><compilatoroptions><compilatoroption name=\"-cp\">" + classPath
                + "</compilatoroption></compilatoroptions></hbm2java></orm></compilator>", StandardCharsets.UTF_8);

        try (Connection conn = JDBCUtil.getConnection(connector)) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/repository/repository-schema.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/repository/sample-repository.sql'");
            }
            meta2class.runIt(dir.toString(), "", conn, "/src/main", null, null);

            String orm = "ru/fentetec/platform/business/orm/";
            String pkg = orm.replace('/', '.');
            try (JarFile jf = new JarFile(jar)) {
                // Account$Ref is a nested class of Account; its presence shows nested classes are
                // packed next to their outer class.
                for (String entry : new String[] {"Account.class", "Account$Ref.class", "Client.hbm.xml", "Account.hbm.xml"}) {
                    assertTrue(jf.getEntry(orm + entry) != null, entry);
                }
            }
            // src/main/java compiled (the DAO, its holder, the listener and naming classes)
            List<String> javac = new ArrayList<>(List.of("-d", dir.resolve("classes").toString(), "-nowarn",
                    "-cp", classPath.toString().replace(';', File.pathSeparatorChar)));
            try (Stream<Path> sources = Files.walk(dir.resolve("src/main/java"))) {
                sources.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
            }
            // JavaCompiler.run returns 0 only when compilation succeeds; null streams mean
            // standard input, output and error.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

            try (Statement st = conn.createStatement()) {
                // Client 5 exists before the Account that points to it through client$id is
                // stored.
                st.execute("INSERT INTO Z_CLIENT (ID) VALUES (5)");
            }
            // the container on the settings of the repository README, its pool on this database
            Path settings = Files.createDirectories(dir.resolve("container"));
            Map<String, String> props = new HashMap<>();
            for (String name : new String[] {"settings", "cda-settings", "pool-settings", "jaas-settings"}) {
                try (InputStream in = getClass().getResourceAsStream("/repository/" + name + ".xml")) {
                    // Each settings file is copied with the README's H2 file URL replaced by this
                    // test's URL; settings.xml also gets an entry that puts AccountDAO in the
                    // database unit business.
                    Files.writeString(settings.resolve(name + ".xml"), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replace("jdbc:h2:./sample-repository;MODE=Oracle", connector.getURL()).replace("</properties>",
                            (name.equals("settings") ? "<entry key=\"" + pkg + "dao.AccountDAO.database-unit\">business</entry>" : "") + "</properties>"));
                }
                props.put("ibso.container." + name, settings.resolve(name + ".xml").toString());
            }
            Files.writeString(settings.resolve("hibernate.cfg.xml"), "<hibernate-configuration><session-factory><property name=\"hibernate.connection.provider_class\">"
                    + "ru.fentetec.platform.hibernate.HibernateConnectionProvider</property><property name=\""
                    + "hibernate.id.sequence.increment_size_mismatch_strategy\">fix</property></session-factory></hibernate-configuration>");
            props.put("ibso.container.hibernate.cfg", settings.resolve("hibernate.cfg.xml").toString());
            props.put("IGNITE_HOME", settings.toString());
            for (String port : new String[] {"ru.fentetec.platform.ignite.port", "ru.fentetec.platform.ignite.discovery.port"}) {
                // A ServerSocket on port 0 takes a free port, which is released at once and handed
                // to the Ignite settings.
                try (ServerSocket socket = new ServerSocket(0)) {
                    props.put(port, String.valueOf(socket.getLocalPort()));
                }
            }
            props.forEach(System::setProperty);
            ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
            // The loader sees the classes compiled above, the generated resources and the jar,
            // with the test's loader as parent; it becomes the context loader before the container
            // starts.
            ClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("classes").toUri().toURL(),
                    dir.resolve("src/main/resources").toUri().toURL(), jar.toURI().toURL()}, getClass().getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            try {
                ContainerBootstrap.initalizeContainer();
                // AccountDAO only exists at run time, so its static get is called by reflection;
                // the result is used through the DAO type.
                DAO dao = (DAO) loader.loadClass(pkg + "dao.AccountDAO").getMethod("get").invoke(null);
                Class<?> account = loader.loadClass(pkg + "Account");
                // client$id is not public, so it is opened with setAccessible to set the client id
                // and read it back.
                java.lang.reflect.Field clientId = account.getDeclaredField("client$id");
                clientId.setAccessible(true);
                // The operation context is bound to the DAO and a local session is set up before
                // any save; revoke in finally unbinds it even when an assertion fails.
                OperationContext.establish(dao);
                SessionContext.establishLocal();
                try {
                    Object stored = account.getConstructor().newInstance();
                    account.getField("num").set(stored, "40817");
                    clientId.set(stored, new BigDecimal(5));
                    dao.save(stored);
                    // count uses the test's own connection, so a 1 here shows the commit reached
                    // the database.
                    OperationContext.get().commitTransaction();
                    assertEquals(1, count(conn, "40817"));
                    // a failed insert, then rollback: nothing of the transaction stays, the connection goes on
                    Object rolledBack = account.getConstructor().newInstance();
                    account.getField("num").set(rolledBack, "40818");
                    dao.save(rolledBack);
                    // The first flush sends the 40818 row; the second flush, of an Account with no
                    // fields set, is expected to fail.
                    dao.flush();
                    dao.save(account.getConstructor().newInstance());
                    assertThrows(RuntimeException.class, dao::flush);
                    // After rollback the already flushed 40818 row is gone, and the DAO still
                    // serves a read of the committed row.
                    OperationContext.get().rollbackTransaction();
                    assertEquals(0, count(conn, "40818"));
                    Object read = dao.get(account, (Long) account.getMethod("getIdentifier").invoke(stored));
                    assertEquals("40817", account.getField("num").get(read));
                    assertEquals(new BigDecimal(5), clientId.get(read));
                } finally {
                    OperationContext.revoke();
                }
            } finally {
                // Shutdown, the old context loader and clearing every property set above run even
                // when the test fails, so later tests do not see this container's settings.
                ContainerBootstrap.shutdownContainer();
                Thread.currentThread().setContextClassLoader(testLoader);
                props.keySet().forEach(System::clearProperty);
            }
            // The committed row stays after the container has shut down.
            assertEquals(1, count(conn, "40817"));
        }

        Path res = dir.resolve("src/main/resources");
        Path src = dir.resolve("src/main/java/ru/fentetec/platform/business/orm");
        // The generated files are read from disk: the Account mapping names the Z_ACCOUNT table,
        // mappings.lst lists Client's mapping, and the sources, the DAO and version.info are in
        // place.
        String accountHbm = Files.readString(res.resolve("ru/fentetec/platform/business/orm/Account.hbm.xml"));
        assertTrue(accountHbm.contains("Z_ACCOUNT"), accountHbm);
        assertTrue(Files.readString(res.resolve("META-INF/mappings.lst")).contains("Client.hbm.xml"));
        assertTrue(Files.readString(src.resolve("Account.java")).contains("class Account"));
        assertTrue(Files.exists(src.resolve("Client.java")));
        assertTrue(Files.readString(dir.resolve("version.info")).contains("pl+.version=7.6.0"));
        assertTrue(Files.exists(src.resolve("dao/AccountDAO.java")));
    }

    private static long count(Connection conn, String num) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM Z_ACCOUNT WHERE C_NUM = ?")) {
            ps.setString(1, num);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
