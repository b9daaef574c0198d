import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;

/**
 * AppCompileLogParser on the sample compile log against the sample repository (H2, Oracle mode):
 * the old errors of the compiled methods are removed and the ERROR entry lands in HOST_ERRORS with
 * the line, the column shifted by the source line's indentation, the caret length and the message.
 * (On H2 the given "truncate … via executeQuery" and "LOCK TABLE … NOWAIT" statements fail and are
 * logged, so HOST_ERRORS_HIST and the statuses stay as they were.)
 */
public class AppCompileLogParserTest {

    @TempDir
    Path dir;

    @Test
    public void errorOfTheLogIsStoredForItsMethod() throws Exception {
        String url = "jdbc:h2:mem:acl" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        Connector connector = new Connector();
        connector.setURL(url);
        connector.setUser("SA");
        connector.setPsw("");
        try (Connection conn = JDBCUtil.getConnection(connector)) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/repository/repository-schema.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/repository/sample-repository.sql'");
                st.execute("insert into HOST_ERRORS values ('M_ACCOUNT_CALC', 1, 1, 1, 'old error')");
            }
            Path log = dir.resolve("build.log");
            try (InputStream in = getClass().getResourceAsStream("/repository/sample-compile.log")) {
                Files.copy(in, log, StandardCopyOption.REPLACE_EXISTING);
            }
            Path config = dir.resolve("config_orm.xml");
            Files.writeString(config, "<compilator><orm>"
                    + "<connection><url>" + url + "</url><user>SA</user><psw></psw></connection>"
                    + "<common><action><hbm/></action></common>"
                    + "<ddl2hbm><generator>native</generator></ddl2hbm><hbm2java/>"
                    + "</orm></compilator>");

            AppCompileLogParser.main(new String[] {config.toString(), "_", log.toString()});

            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("select METHOD_ID, LINE, POS, LEN, TEXT from HOST_ERRORS")) {
                assertEquals(true, rs.next());
                assertEquals("M_ACCOUNT_CALC", rs.getString(1));
                assertEquals(3, rs.getInt(2));
                assertEquals(34, rs.getInt(3));
                assertEquals(5, rs.getInt(4));
                assertEquals("sald0 cannot be resolved to a variable", rs.getString(5));
                assertFalse(rs.next());
            }
        }
    }

}
