/*
 * Starts one PostgreSQL server for the whole class in startServer and stops it in stopServer. The
 * static fields dir, server and url are set once at startup and read by every helper and by
 * stopServer. Each test creates its own database (users, rules, lists, domains, inverse) from the
 * schema and sample scripts on the class path, so tests share the server but no data. The tests
 * drive ISecadmin and IRules through the adapter. They check results through IUadmDao and by
 * querying object_rights and aud.diary3 directly.
 */
package ru.fentetec.platform.securityadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.securityadmin.dao.IDao;
import ru.fentetec.platform.securityadmin.dao.IUadmDao;
import ru.fentetec.platform.securityadmin.dao.MetadataDao;
import ru.fentetec.platform.securityadmin.model.IUser;
import ru.fentetec.platform.securityadmin.model.UserLockStatus;

/**
 * Security administration on PostgreSQL: the shipped schema and sample on a server of the test's
 * own (initdb and postgres of /usr/lib/postgresql/VERSION/bin, in a temporary folder on a free
 * port, run as postgres when the test runs as root), worked through SecurityadminAdapter with
 * IDao.createUadmDao and MetadataDao.
 */
class SecurityadminPostgresTest {

    /**
     * Read from the user.name property. When true, the folder is handed to postgres and every
     * command is prefixed with runuser, because the PostgreSQL server refuses to run as root.
     */
    private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
    /**
     * The temporary folder holding data, the Unix socket, the log and postmaster.pid; stopServer
     * deletes it.
     */
    private static Path dir;
    /**
     * The started process; when running as root this is runuser, the parent of postgres.
     */
    private static Process server;
    /**
     * Base JDBC URL ending in "/"; helpers append a database name.
     */
    private static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Keeps only version folders whose bin/postgres is executable. listFiles returns null when
        // /usr/lib/postgresql does not exist, hence the null check.
        File[] bins = new File("/usr/lib/postgresql").listFiles(f -> new File(f, "bin/postgres").canExecute());
        if (bins == null || bins.length == 0) {
            throw new IllegalStateException("no PostgreSQL under /usr/lib/postgresql/*/bin (.ci/run installs it)");
        }
        // The first entry is used. listFiles gives no set order, so with several versions
        // installed, which one runs is not fixed.
        String bin = bins[0].getPath() + "/bin/";
        dir = Files.createTempDirectory("secadmin-pg");
        if (ROOT) {
            // initdb runs as postgres and must be able to create the data folder inside this
            // directory.
            Files.setOwner(dir, dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
        }
        int port;
        // Port 0 lets the system pick a free port; closing the socket frees it for postgres.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Trust authentication lets the tests connect as postgres with an empty password.
        // --no-sync skips fsync, and --no-locale uses the C locale.
        Process initdb = command(bin + "initdb", "-D", dir + "/data", "-U", "postgres", "-A", "trust", "-E", "UTF8",
                "--no-locale", "--no-sync").start();
        // initdb must exit with 0 before the server is started on its data folder.
        assertEquals(0, initdb.waitFor(), "initdb");
        // -k puts the Unix socket in the temporary folder, and listen_addresses limits TCP to
        // localhost.
        server = command(bin + "postgres", "-D", dir + "/data", "-p", String.valueOf(port), "-k", dir.toString(),
                "-c", "listen_addresses=localhost").start();
        url = "jdbc:postgresql://localhost:" + port + "/";
        // Polls every 100 ms until a connection opens. It rethrows the last SQLException after 300
        // retries (about 30 seconds) or as soon as the server process has exited.
        for (int i = 0; ; i++) {
            try (Connection c = DriverManager.getConnection(url + "postgres", "postgres", "")) {
                break;
            } catch (SQLException e) {
                if (i == 300 || !server.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Callers must set dir first, because the output file is resolved inside it.
     */
    private static ProcessBuilder command(String... args) {
        List<String> cmd = new ArrayList<>();
        if (ROOT) {
            cmd.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        cmd.addAll(List.of(args));
        // Both streams go to dir/log. Each redirect truncates that file, so the server's output
        // replaces initdb's.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
    }

    @AfterAll
    static void stopServer() throws Exception {
        // the server's own PID (runuser, when root, is only its parent)
        Path pidFile = dir.resolve("data/postmaster.pid");
        // The first line of postmaster.pid is the server's PID; destroy asks that process to
        // terminate normally.
        if (Files.exists(pidFile)) {
            ProcessHandle.of(Long.parseLong(Files.readAllLines(pidFile).get(0).trim())).ifPresent(ProcessHandle::destroy);
        }
        // Waits up to 60 seconds for the started process to exit, and kills it forcibly otherwise.
        if (server != null && !server.waitFor(60, TimeUnit.SECONDS)) {
            server.destroyForcibly();
        }
        // Reverse order visits children before their parents, so each folder is empty when its
        // delete runs; failed deletes are ignored.
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * A missing resource gives a null stream, and reading it then throws NullPointerException.
     */
    private static String resource(String name) throws IOException {
        try (InputStream in = SecurityadminPostgresTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new database db holding the shipped schema and sample, connected with currentSchema=app. */
    private static Connection sample(String db) throws Exception {
        // The database is created from the maintenance database postgres. The name is concatenated
        // unquoted, so it must be a plain identifier.
        try (Connection c = DriverManager.getConnection(url + "postgres", "postgres", "");
             Statement st = c.createStatement()) {
            st.execute("create database " + db);
        }
        // With currentSchema=app, unqualified names such as object_rights resolve in schema app.
        // The schema script runs before the sample script.
        Connection conn = DriverManager.getConnection(url + db + "?currentSchema=app", "postgres", "");
        try (Statement st = conn.createStatement()) {
            st.execute(resource("/repository/securityadmin-postgresql.sql"));
            st.execute(resource("/repository/securityadmin-sample.sql"));
        }
        // The caller owns this connection and closes it.
        return conn;
    }

    /** The adapter as the README's example wires it, acting as the owner IBS. */
    private static SecurityadminAdapter adapter(Connection conn, IUadmDao uadm) {
        SecurityadminAdapter adapter = new SecurityadminAdapter();
        adapter.setUadmDao(uadm);
        MetadataDao metadata = new MetadataDao();
        metadata.setConnection(conn);
        adapter.setMetadataDao(metadata);
        // Every operation in these tests runs as IBS.
        adapter.setCurrentUser("IBS");
        return adapter;
    }

    @Test
    void ownerMakesUsersAndGroupsAndGivesRights() throws Exception {
        try (Connection conn = sample("users")) {
            IUadmDao uadm = IDao.createUadmDao(conn);
            ISecadmin secadmin = adapter(conn, uadm).getSecadmin();

            // Created as lower-case ivanov; from here on, ivanov and IVANOV refer to the same
            // user.
            secadmin.createUser("ivanov", "Ivan Ivanov", null, null, null, null, null);
            secadmin.createGroup("CLERKS", "Clerks", null, null);
            secadmin.changeGroupWithUser("IVANOV", "CLERKS", ChangeModeEnum.ADD);
            // Rights are given by name, while the hasXRights checks below query by the ids 1001,
            // 1002 and 1003.
            secadmin.changeMethodRights("ACCOUNT", "OPEN", "CLERKS", ChangeModeEnum.ADD);
            secadmin.changeCriteriaRights("ACCOUNT", "VW_ACCOUNTS", "CLERKS", ChangeModeEnum.ADD);
            secadmin.changeTransitionRights("ACCOUNT", "CLOSE", "IVANOV", ChangeModeEnum.ADD);
            secadmin.lockUser("IVANOV", null, null);

            IUser ivanov = secadmin.getUser("ivanov");
            assertEquals("Ivan Ivanov", ivanov.getFullName());
            assertEquals(UserLockStatus.LOCKED, ivanov.getUserLockStatus());
            assertEquals(List.of("CLERKS"), uadm.getOwnSubjEqual("IVANOV"));
            // No class right was given directly, yet CLERKS must have class rights on ACCOUNT
            // after the method and criteria rights.
            assertTrue(uadm.hasClassRights("CLERKS", "ACCOUNT"));
            assertTrue(uadm.hasMethodRights("CLERKS", "ACCOUNT", "1001"));
            assertTrue(uadm.hasCriteriaRights("CLERKS", "ACCOUNT", "1002", null));
            assertTrue(uadm.hasTransitionRights("IVANOV", "ACCOUNT", "1003"));

            // refused: a user the application does not know, a name taken, the owner's own lock
            assertThrows(SecadminException.class, () -> secadmin.createUser("SIDOROV", "S", null, null, null, null, null));
            assertThrows(SecadminException.class, () -> secadmin.createUser("IVANOV", "I", null, null, null, null, null));
            assertThrows(SecadminException.class, () -> secadmin.lockUser("IBS", null, null));

            // Deleting the group takes its method rights and its membership with it, and getGroup
            // then returns null.
            secadmin.deleteGroup("CLERKS");
            assertFalse(uadm.hasMethodRights("CLERKS", "ACCOUNT", "1001"));
            assertEquals(List.of(), uadm.getOwnSubjEqual("IVANOV"));
            assertEquals(null, uadm.getGroup("CLERKS"));

            // The eight successful changes above set the floor of eight diary rows. Equal min and
            // max mean every non-null user_id is postgres.IBS, the database login and the current
            // user joined by a dot.
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("select count(*), min(user_id), max(user_id) from aud.diary3")) {
                rs.next();
                assertTrue(rs.getInt(1) >= 8, "diary rows: " + rs.getInt(1));
                assertEquals("postgres.IBS", rs.getString(2));
                assertEquals("postgres.IBS", rs.getString(3));
            }
        }
    }

    @Test
    void rejectRuleTakesObjectRightsAway() throws Exception {
        try (Connection conn = sample("rules")) {
            try (Statement st = conn.createStatement()) {
                // Builds a minimal ACCOUNT class. Z#ACCOUNT is quoted because # is not allowed in
                // an unquoted name. It is registered in class_tables, exposes column C_STATUS
                // under qual STATUS, and gets a class_relations row linking ACCOUNT to itself.
                st.execute("create table \"Z#ACCOUNT\" (id numeric, c_status varchar);"
                        + "insert into \"Z#ACCOUNT\" values (1, 'OPEN'), (2, 'CLOSED');"
                        + "insert into class_tables (class_id, table_name) values ('ACCOUNT', 'Z#ACCOUNT');"
                        + "insert into class_tab_columns (class_id, column_name, qual, deleted, base_class_id)"
                        + " values ('ACCOUNT', 'C_STATUS', 'STATUS', '0', 'STRING');"
                        + "insert into class_relations values ('ACCOUNT', 'ACCOUNT', 0)");
            }
            SecurityadminAdapter adapter = adapter(conn, IDao.createUadmDao(conn));
            adapter.getSecadmin().createUser("PETROV", "Petr Petrov", null, null, null, null, null);
            IRules rules = adapter.getRules();
            // Both conditions carry number 1. The "%" condition admits any status, and "-" on
            // CLOSED rejects those rows. So only row 1 (OPEN) is expected, not row 2 (CLOSED).
            rules.changeRule("ACCOUNT", "PETROV", "STATUS", "%", 1, "", ChangeModeEnum.ADD);
            rules.changeRule("ACCOUNT", "PETROV", "STATUS", "CLOSED", 1, "-", ChangeModeEnum.ADD);

            // Applying the rules writes object_rights rows for PETROV, and REMOVE clears them all.
            rules.setSubjClassRights("PETROV", "ACCOUNT", ChangeModeEnum.ADD);
            assertEquals(List.of("1"), objectRights(conn));
            rules.setSubjClassRights("PETROV", "ACCOUNT", ChangeModeEnum.REMOVE);
            assertEquals(List.of(), objectRights(conn));
        }
    }

    @Test
    void listRulesGiveObjectRights() throws Exception {
        try (Connection conn = sample("lists")) {
            try (Statement st = conn.createStatement()) {
                st.execute("create table \"Z#ACCOUNT\" (id numeric, c_cur varchar, c_sum numeric,"
                        + " c_date date);"
                        + "insert into \"Z#ACCOUNT\" values (1, 'USD', 500, '2024-01-15'),"
                        + " (2, 'EUR', 1000, '2024-03-01'), (3, 'RUB', 700, '2024-02-01'),"
                        + " (4, 'EUR', 2000, '2024-03-01'), (5, 'USD', 500, '2024-02-01'),"
                        + " (6, 'RUB', 700, '2024-03-01'), (7, 'EUR', 1000, '2024-05-20');"
                        + "insert into class_tables (class_id, table_name) values ('ACCOUNT', 'Z#ACCOUNT');"
                        + "insert into class_tab_columns (class_id, column_name, qual, deleted, base_class_id)"
                        + " values ('ACCOUNT', 'C_CUR', 'CUR', '0', 'STRING'),"
                        + " ('ACCOUNT', 'C_SUM', 'SUM', '0', 'NUMBER'),"
                        + " ('ACCOUNT', 'C_DATE', 'DAY', '0', 'DATE');"
                        + "insert into class_relations values ('ACCOUNT', 'ACCOUNT', 0)");
            }
            SecurityadminAdapter adapter = adapter(conn, IDao.createUadmDao(conn));
            adapter.getSecadmin().createUser("PETROV", "Petr Petrov", null, null, null, null, null);
            IRules rules = adapter.getRules();
            // (USD or EUR) and (500 or 2000) and (15 Jan or 1 Mar), or neither USD nor EUR nor
            // 15 Jan nor 1 Mar, or 20 May
            String dates = "(2024-01-15,2024-03-01)";
            rules.changeRule("ACCOUNT", "PETROV", "CUR", "(USD,EUR)", 1, "", ChangeModeEnum.ADD);
            rules.changeRule("ACCOUNT", "PETROV", "SUM", "(500,2000)", 1, "", ChangeModeEnum.ADD);
            rules.changeRule("ACCOUNT", "PETROV", "DAY", dates, 1, "", ChangeModeEnum.ADD);
            rules.changeRule("ACCOUNT", "PETROV", "CUR", "!(USD,EUR)", 2, "", ChangeModeEnum.ADD);
            rules.changeRule("ACCOUNT", "PETROV", "DAY", "!" + dates, 2, "", ChangeModeEnum.ADD);
            rules.changeRule("ACCOUNT", "PETROV", "DAY", "2024-05-20", 3, "", ChangeModeEnum.ADD);

            rules.setSubjClassRights("PETROV", "ACCOUNT", ChangeModeEnum.ADD);
            // Number 1 admits row 1 (USD, 500, 15 Jan) and row 4 (EUR, 2000, 1 Mar). It rejects
            // row 2 for its sum and row 5 for its date. Number 2 admits row 3 (RUB, 1 Feb) but not
            // row 6 (RUB, 1 Mar). Number 3 admits row 7 (20 May). The result is 1, 3, 4, 7.
            assertEquals(List.of("1", "3", "4", "7"), objectRights(conn));
            rules.setSubjClassRights("PETROV", "ACCOUNT", ChangeModeEnum.REMOVE);
            assertEquals(List.of(), objectRights(conn));
        }
    }

    @Test
    void domainAdminCreatesUsersOnlyInADomain() throws Exception {
        try (Connection conn = sample("domains")) {
            IUadmDao uadm = IDao.createUadmDao(conn);
            // The test expects that, acting as IVANOV (created with "|UADMIN|" and domain D1),
            // creating a user with no domain is refused with exactly the Secadmin_DoNotHaveRights
            // text.
            adapter(conn, uadm).getSecadmin().createUser("IVANOV", "Ivan Ivanov", "|UADMIN|", null, null, null, "D1");
            // A second adapter on the same connection and DAO is switched to IVANOV, leaving the
            // owner's adapter unchanged.
            SecurityadminAdapter ivanov = adapter(conn, uadm);
            ivanov.setCurrentUser("IVANOV");
            assertEquals(Messages.Secadmin_DoNotHaveRights, assertThrows(SecadminException.class,
                    () -> ivanov.getSecadmin().createUser("PETROV", "Petr Petrov", null, null, null, null, null)).getMessage());
        }
    }

    @Test
    void inverseFlipsAnAllowedObjectToRejected() throws Exception {
        try (Connection conn = sample("inverse")) {
            IUadmDao uadm = IDao.createUadmDao(conn);
            SecurityadminAdapter adapter = adapter(conn, uadm);
            adapter.getSecadmin().createUser("PETROV", "Petr Petrov", null, null, null, null, null);
            // No Z#ACCOUNT table is built here: the right is set and then inverted directly on
            // object id 1.
            adapter.getRules().changeObjectRight("PETROV", "ACCOUNT", "1", false, ChangeModeEnum.ADD, null);
            adapter.getRules().changeObjectRight("PETROV", "ACCOUNT", "1", false, ChangeModeEnum.INVERSE, null);
            assertFalse(uadm.getAllowMetaObjectRight("PETROV", "1"));
        }
    }

    /**
     * Reads PETROV's rows straight from the table rather than through the DAO. The ids are sorted
     * so that list comparisons are stable.
     */
    private static List<String> objectRights(Connection conn) throws SQLException {
        List<String> ids = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select obj_id from object_rights where subj_id = 'PETROV' order by obj_id")) {
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
        }
        return ids;
    }
}
