/*
 * Each test seeds a new in-memory H2 repository, writes or copies a compile log, runs the parser's
 * main on a config that points at that same database, and then compares HOST_ERRORS rendered one
 * row per line. The database name carries a random UUID, so tests share no data. DB_CLOSE_DELAY=-1
 * keeps the database alive between the test's connection and the one the parser opens from the
 * config. repository() has to run before parse(), since the parser works on the seeded sources and
 * old errors.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * AppCompileLogParser against the sample repository (H2, Oracle mode): the old errors of the
 * methods the log compiled are removed, and each ERROR entry lands in HOST_ERRORS with the line,
 * the column shifted by the source line's indentation, the caret length and the message.
 * (On H2 the given "truncate … via executeQuery" and "LOCK TABLE … NOWAIT" statements fail and are
 * logged, so HOST_ERRORS_HIST and the statuses stay as they were.)
 */
public class AppCompileLogParserTest {

    @TempDir
    Path dir;

    private Connection repository(String url) throws Exception {
        Connector connector = new Connector();
        connector.setURL(url);
        connector.setUser("SA");
        connector.setPsw("");
        Connection conn = JDBCUtil.getConnection(connector);
        try (Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/repository/repository-schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/repository/sample-repository.sql'");
            // One old error for each of two methods; which of them survive shows which methods the
            // parser took as compiled.
            st.execute("insert into HOST_ERRORS values ('M_ACCOUNT_CALC', 1, 1, 1, 'old error')");
            st.execute("insert into HOST_ERRORS values ('M_CLIENT_NEW', 1, 1, 1, 'old error')");
        }
        return conn;
    }

    private void parse(String url, Path log) throws Exception {
        Path config = dir.resolve("config_orm.xml");
        // The parser takes its connection from this file, so the URL must be the one the
        // repository was seeded on; the empty psw element matches the empty SA password.
        Files.writeString(config, "<compilator><orm>"
                + "<connection><url>" + url + "</url><user>SA</user><psw></psw></connection>"
                + "<common><action><hbm/></action></common>"
                + "<ddl2hbm><generator>native</generator></ddl2hbm><hbm2java/>"
                + "</orm></compilator>");
        AppCompileLogParser.main(new String[] {config.toString(), "_", log.toString()});
    }

    /**
     * Rows are ordered by METHOD_ID so the expected string is stable; each row ends with a
     * newline, so an empty table gives an empty string.
     */
    private static String errors(Connection conn) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("select METHOD_ID, LINE, POS, LEN, TEXT from HOST_ERRORS order by METHOD_ID")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('|').append(rs.getInt(2)).append('|').append(rs.getInt(3))
                        .append('|').append(rs.getInt(4)).append('|').append(rs.getString(5)).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void errorOfTheMavenLogReplacesTheOldErrorsOfTheCompiledMethods() throws Exception {
        String url = "jdbc:h2:mem:acl" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        try (Connection conn = repository(url)) {
            Path log = dir.resolve("build.log");
            try (InputStream in = getClass().getResourceAsStream("/repository/sample-compile.log")) {
                Files.copy(in, log, StandardCopyOption.REPLACE_EXISTING);
            }

            parse(url, log);

            // The old error of M_CLIENT_NEW is gone with nothing in its place, and M_ACCOUNT_CALC
            // holds only the error taken from the sample log.
            assertEquals("M_ACCOUNT_CALC|3|34|5|sald0 cannot be resolved to a variable\n", errors(conn));
        }
    }

    @Test
    public void antLogTakesTheCompiledFilesFromItsFileList() throws Exception {
        String url = "jdbc:h2:mem:acl" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        try (Connection conn = repository(url)) {
            Path log = dir.resolve("ant.log");
            // The Account path comes after the dashed line, so it is not part of the file list and
            // Account's old error must stay.
            Files.writeString(log, "Apache Ant(TM) version 1.10.14\n"
                    + "    [javac] Files to be compiled:\n"
                    + "    [javac]     /build/app/src/main/java/ru/fentetec/platform/business/sample/Client.java\n"
                    + "    [javac] ----------\n"
                    + "    [javac]     /build/app/src/main/java/ru/fentetec/platform/business/sample/Account.java\n");

            parse(url, log);

            // only Client was compiled, so only its old error is gone
            assertEquals("M_ACCOUNT_CALC|1|1|1|old error\n", errors(conn));
        }
    }

    @Test
    public void moduleWhoseNameIsPartOfAnEarlierOneGetsItsOwnId() throws Exception {
        String url = "jdbc:h2:mem:acl" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        try (Connection conn = repository(url); Statement st = conn.createStatement()) {
            // AccountX is a second module whose name begins with Account, and its error comes
            // first in the log; each ERROR must still land on its own method id.
            st.execute("insert into HOST_SOURCES (ID, MODULE, CODE) values"
                    + " ('M_ACCOUNT_X', 'ru.fentetec.platform.business.sample.AccountX', 'x')");
            // The source line and the caret line both start with a tab, so the caret under the
            // first character gives column 1 and length 1 in the expected rows.
            String error = " ERROR in /build/app/src/main/java/ru/fentetec/platform/business/sample/%s.java (at line 1)\n"
                    + "\tx\n\t^\nx cannot be resolved\n";
            Path log = dir.resolve("build.log");
            // Only Account.java is listed as added, so Client's old error stays while
            // M_ACCOUNT_CALC's is replaced.
            Files.writeString(log, "Apache Maven 3.9.6\n"
                    + "[DEBUG] adding entry /build/app/src/main/java/ru/fentetec/platform/business/sample/Account.java\n"
                    + "1." + String.format(error, "AccountX") + "2." + String.format(error, "Account"));

            parse(url, log);

            assertEquals("M_ACCOUNT_CALC|1|1|1|x cannot be resolved\nM_ACCOUNT_X|1|1|1|x cannot be resolved\n"
                    + "M_CLIENT_NEW|1|1|1|old error\n", errors(conn));
        }
    }
}
