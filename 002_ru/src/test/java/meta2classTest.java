import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;

/**
 * meta2class in library mode on the sample repository (H2, Oracle mode): it writes the mappings,
 * the Java sources, the DAO of ACCOUNT, META-INF/mappings.lst and version.info, and compiles the
 * classes (Client before Account, which refers to it) into the jar.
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
                + "<ddl2hbm><generator>native</generator><gsrtmode>true</gsrtmode><dtdfile>" + dtd + "</dtdfile></ddl2hbm>"
                + "<hbm2java><compilatoroptions><compilatoroption name=\"-cp\">" + classPath
                + "</compilatoroption></compilatoroptions></hbm2java></orm></compilator>", StandardCharsets.UTF_8);

        try (Connection conn = JDBCUtil.getConnection(connector)) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/repository/repository-schema.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/repository/sample-repository.sql'");
            }
            meta2class.runIt(dir.toString(), "", conn, "/src/main", null, null);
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
        try (JarFile jf = new JarFile(jar)) {
            assertTrue(jf.getEntry("Account.class") != null && jf.getEntry("Client.class") != null);
        }
    }
}
