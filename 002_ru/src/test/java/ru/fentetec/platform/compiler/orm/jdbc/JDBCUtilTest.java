/*
 * Each test gets its own in-memory H2 database in Oracle mode, loaded with the repository schema
 * and the sample data, and closed afterwards. The tests check what JDBCUtil reads from it: class
 * ids, the filled MetaModel and its DAO choice, setting flags, the core and translator versions,
 * and a configured class query turned into a comma list.
 */
package ru.fentetec.platform.compiler.orm.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClass;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.metamodel.MetaTableColumnInfo;
import ru.fentetec.platform.compiler.orm.metamodel.MetaTableInfo;

/**
 * The repository reads of the ORM compiler against the shipped schema and sample repository on H2
 * (Oracle mode), reached through the &lt;url&gt; of the connector.
 */
public class JDBCUtilTest {

    /**
     * This is the business DAO set on the configurator, expected on classes that get no DAO of
     * their own.
     */
    private static final String BUSINESS_DAO = "ru.fentetec.platform.business.runtime.dao.BusinessDAO";
    private Connection conn;

    @BeforeEach
    public void createRepository() throws SQLException {
        Connector connector = new Connector();
        // The random suffix keeps the databases of the tests apart. Without DB_CLOSE_DELAY the
        // database is dropped when close() ends the connection.
        connector.setURL("jdbc:h2:mem:repo" + UUID.randomUUID() + ";MODE=Oracle");
        connector.setUser("SA");
        connector.setPsw("");
        conn = JDBCUtil.getConnection(connector);
        try (Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/repository/repository-schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/repository/sample-repository.sql'");
        }
    }

    @AfterEach
    public void close() throws SQLException {
        conn.close();
    }

    /**
     * Updates VALUE in the SETTINGS row of that name, where null stores SQL NULL. Nothing is
     * inserted when no row has the name.
     */
    private void setSetting(String name, String value) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("update SETTINGS set \"VALUE\" = ? where NAME = ?")) {
            ps.setString(1, value);
            ps.setString(2, name);
            ps.executeUpdate();
        }
    }

    /**
     * Sets the business DAO, then fills a new MetaModel. daoExist chooses whether class DAOs are
     * read from the repository, as the second test shows.
     */
    private MetaModel fill(Configurator configurator, boolean daoExist) throws SQLException {
        configurator.setBusinessDAO(BUSINESS_DAO);
        MetaModel model = new MetaModel();
        JDBCUtil.fillMetaModel(conn, model, false, configurator, daoExist, null);
        return model;
    }

    @Test
    public void metaModelHoldsClassesTablesColumnsAndTheReference() throws SQLException {
        Configurator configurator = new Configurator();
        List<String> tables = new ArrayList<String>(JDBCUtil.getTableIds(conn));
        // getTableIds gives class ids, not table names; the table of ACCOUNT is Z_ACCOUNT.
        assertEquals(List.of("ACCOUNT", "CLIENT"), tables);
        configurator.setTableNames(tables);

        MetaModel model = fill(configurator, false);

        assertTrue(model.getFilled());
        MetaClass account = model.getClasses().get("ACCOUNT");
        assertEquals("Z_ACCOUNT", account.getTable().getName());
        assertEquals(3, account.getAttribs().size());
        // The reference column is keyed by CLIENT, but its physical name is C_CLIENT and its base
        // class is REFERENCE.
        MetaClassTabColumn ref = account.getTable().getCols().get("CLIENT");
        assertEquals("C_CLIENT", ref.getName());
        assertEquals("REFERENCE", ref.getBaseClassId());
        assertEquals("CLIENT", ref.getTargetClassId());
        // With daoExist false, ACCOUNT takes the configured business DAO.
        assertEquals(BUSINESS_DAO, account.getDAO());
        assertEquals(2, account.getStates().size());

        MetaTableInfo info = model.getTablesInfo().get("Z_ACCOUNT");
        List<String> columns = new ArrayList<String>();
        for (MetaTableColumnInfo c : info.getColumns()) {
            columns.add(c.getName());
        }
        // The table info lists the physical columns in table order, ID included, so there are four
        // where the class has three attributes.
        assertEquals(List.of("ID", "C_NUM", "C_CLIENT", "C_SALDO"), columns);
    }

    @Test
    public void classDaoComesFromItsPropertiesWhenTheResolverExists() throws SQLException {
        assertTrue(JDBCUtil.isJdaoResolverExist(conn));
        assertEquals(BUSINESS_DAO, JDBCUtil.getBusinessDAO(conn));

        MetaModel model = fill(new Configurator(), true);

        // With daoExist true, ACCOUNT takes its own DAO from the repository properties, while
        // CLIENT falls back to the business DAO.
        assertEquals("ru.fentetec.platform.business.orm.dao.AccountDAO", model.getClasses().get("ACCOUNT").getDAO());
        assertEquals(BUSINESS_DAO, model.getClasses().get("CLIENT").getDAO());

        try (Statement st = conn.createStatement()) {
            // Deleting the JDAO settings is enough to make isJdaoResolverExist report false.
            st.execute("delete from SETTINGS where NAME like 'JDAO.%'");
        }
        assertFalse(JDBCUtil.isJdaoResolverExist(conn));
    }

    @Test
    public void settingFlagsAreTrueFalseOrAbsent() throws SQLException {
        // isSettingEnabled is three-valued: TRUE, FALSE, or null, as for APPLICATION.DBI.
        assertEquals(Boolean.TRUE, JDBCUtil.isSettingEnabled(conn, "PLP_JAVA_GEN_DAO"));
        assertEquals(Boolean.FALSE, JDBCUtil.isSettingEnabled(conn, "2MCA.PARENT_GET_WITH_CHECK_REF"));
        assertNull(JDBCUtil.isSettingEnabled(conn, "APPLICATION.DBI"));
        assertEquals("7.1", JDBCUtil.getCoreVersion(conn));
    }

    @Test
    public void translatorVersionBelowTheMinimumIsRejected() throws SQLException {
        // The version in the sample repository passes, while 7.5.9 and a NULL version both throw
        // SQLException.
        JDBCUtil.checkSupportVersionPlp2Java(conn);

        setSetting(JDBCUtil.SETTING_PLP_VERSION, "7.5.9");
        assertThrows(SQLException.class, () -> JDBCUtil.checkSupportVersionPlp2Java(conn));

        setSetting(JDBCUtil.SETTING_PLP_VERSION, null);
        assertThrows(SQLException.class, () -> JDBCUtil.checkSupportVersionPlp2Java(conn));
    }

    @Test
    public void configuredClassQueryGivesCommaSeparatedIds() throws SQLException {
        assertEquals("ACCOUNT,CLIENT",
                JDBCUtil.getSQLClasses(conn, "select CLASS_ID from CLASS_TABLES order by CLASS_ID"));
        // A null query gives an empty string, not null.
        assertEquals("", JDBCUtil.getSQLClasses(conn, null));
    }
}
