import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.core.dao.AbstractSessionFactoryHolder;
import ru.fentetec.platform.core.dao.ConnectionReleaseMode;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.SessionFactoryConfiguration;
import ru.fentetec.platform.hibernate.cfg.CommonConfigurationProvider;
import ru.fentetec.platform.hibernate.impl.QueryServiceImpl;

/**
 * meta2class in library mode on the sample repository (H2, Oracle mode): it writes the mappings,
 * the Java sources, the DAO of ACCOUNT, META-INF/mappings.lst and version.info, and compiles the
 * classes (Client before Account, which refers to it) into the jar in their package folders, with
 * nested classes and mappings. The jar's mappings build a session factory through the holder's
 * configuration (its long_version typedef, the sequence generator on the build connection), and an
 * Account stored with its unlinked client id reads back by its id.
 */
public class meta2classTest {

    @TempDir
    Path dir;

    @Test
    public void sampleRepositoryGivesMappingsSourcesAndJar() throws Exception {
        Connector connector = new Connector();
        connector.setURL("jdbc:h2:mem:m2c" + UUID.randomUUID() + ";MODE=Oracle");
        connector.setUser("SA");
        connector.setPsw("");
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
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                classPath.append(';').append(new File(url.toURI()));
            }
        }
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
            try (JarFile jf = new JarFile(jar)) {
                for (String entry : new String[] {"Account.class", "Account$Ref.class", "Client.hbm.xml", "Account.hbm.xml"}) {
                    assertTrue(jf.getEntry(orm + entry) != null, entry);
                }
            }
            String dao = dir.resolve("src/main/java/" + orm + "dao/AccountDAOSessionFactoryHolder.java").toString();
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("dao").toString(),
                    "-cp", classPath.toString().replace(';', File.pathSeparatorChar), "-nowarn", dao));

            Path cfg = dir.resolve("hibernate.cfg.xml");
            Files.writeString(cfg, "<hibernate-configuration><session-factory><property name=\"hibernate.connection.provider_class\">"
                    + "ru.fentetec.platform.hibernate.HibernateConnectionProvider</property><property name=\""
                    + "hibernate.id.sequence.increment_size_mismatch_strategy\">fix</property></session-factory></hibernate-configuration>");
            System.setProperty("ibso.container.hibernate.cfg", cfg.toString());
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            SessionFactoryConfiguration sfc = new CommonConfigurationProvider().get();
            Constructor<AbstractSessionFactoryHolder.Configuration> holderCfg =
                    AbstractSessionFactoryHolder.Configuration.class.getDeclaredConstructor(SessionFactoryConfiguration.class);
            holderCfg.setAccessible(true);
            holderCfg.newInstance(sfc).loadMappingResource(orm + "Account.hbm.xml");
            SessionFactory sf = sfc.configureAndBuildSessionFactory(conn);
            Session session = sf.openSession(null, () -> conn, ConnectionReleaseMode.values()[0]);
            Class<?> account = loader.loadClass("ru.fentetec.platform.business.orm.Account");
            Object stored = account.getConstructor().newInstance();
            account.getField("num").set(stored, "40817");
            java.lang.reflect.Field clientId = account.getDeclaredField("client$id");
            clientId.setAccessible(true);
            clientId.set(stored, new BigDecimal(5));
            try (Statement st = conn.createStatement()) {
                st.execute("INSERT INTO Z_CLIENT (ID) VALUES (5)");
            }
            new QueryServiceImpl().save(stored, session);
            session.flush();
            session.clear();
            Object read = new QueryServiceImpl().get(account, (Long) account.getMethod("getIdentifier").invoke(stored), session);
            assertEquals("40817", account.getField("num").get(read));
            assertEquals(new BigDecimal(5), clientId.get(read));
            session.close();
            sf.close();
        }

        Path res = dir.resolve("src/main/resources");
        Path src = dir.resolve("src/main/java/ru/fentetec/platform/business/orm");
        String accountHbm = Files.readString(res.resolve("ru/fentetec/platform/business/orm/Account.hbm.xml"));
        assertTrue(accountHbm.contains("Z_ACCOUNT"), accountHbm);
        assertTrue(Files.readString(res.resolve("META-INF/mappings.lst")).contains("Client.hbm.xml"));
        assertTrue(Files.readString(src.resolve("Account.java")).contains("class Account"));
        assertTrue(Files.exists(src.resolve("Client.java")));
        assertTrue(Files.readString(dir.resolve("version.info")).contains("pl+.version=7.6.0"));
        assertTrue(Files.exists(src.resolve("dao/AccountDAO.java")));
    }
}
