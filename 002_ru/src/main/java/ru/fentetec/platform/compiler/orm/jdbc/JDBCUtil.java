/*
 * Reads a repository of class metadata over JDBC and builds from it the MetaModel that the ORM
 * compiler works on, plus helpers to connect and to read named settings. fillMetaModel first loads
 * CLASSES into a map keyed by ID, then attaches attributes, tables, table columns and states to
 * those classes by CLASS_ID, skipping rows whose class is not in the map, so the CLASSES pass must
 * come first and the tables pass must come before the columns pass. Once the classes and entity
 * names are set on the model, it reads column descriptions from DatabaseMetaData for the selected
 * tables and, when a second connection is given, the Oracle object types, and then marks the model
 * as filled. Settings are one-row lookups in SETTINGS by NAME, with a strict, a quiet and a
 * boolean form. Every member is static and the private constructor blocks instances.
 */
package ru.fentetec.platform.compiler.orm.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import ru.fentetec.platform.compiler.oracle.OracleTypeMapper;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClass;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassAttribute;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTable;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleType;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleTypeAttribute;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleTypeMethod;
import ru.fentetec.platform.compiler.orm.metamodel.MetaState;
import ru.fentetec.platform.compiler.orm.metamodel.MetaTableColumnInfo;
import ru.fentetec.platform.compiler.orm.metamodel.MetaTableInfo;
import ru.fentetec.platform.core.container.Version;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Чтение метаданных репозитория (CLASSES, CLASS_TABLES, CLASS_TAB_COLUMNS, CLASS_ATTRIBUTES,
 * STATES, SETTINGS) для компилятора ORM. Все значения передаются параметрами; запросы не
 * используют словарь Oracle, поэтому работают и на H2 в режиме Oracle.
 * Схема репозитория: resources/repository/repository-schema.sql.
 */
public class JDBCUtil {

    /**
     * Shared by every method here: it logs the connection target, driver fallbacks, quiet setting
     * failures and the size of the filled model.
     */
    private static final ILogger logger = Logger.getLogger("ru.fentetec.platform.compiler.orm");

    /** настройка: версия ядра (ТЯ) */
    public static final String SETTING_CORE_VERSION = "CORE.VERSION";
    /** настройка: версия транслятора PL+ (plp2java) */
    public static final String SETTING_PLP_VERSION = "PLP.VERSION";
    /** настройка: ревизия транслятора PL+ */
    public static final String SETTING_PLP_REVISION = "PLP.REVISION";
    /** настройка: идентификатор инсталляции */
    public static final String SETTING_INSTALLATION_ID = "EXECUTOR.INSTALLATION_ID";
    /** настройка: включение ARC_2MCA */
    public static final String SETTING_ARC2MCA = "ARC2MCA.ENABLED";
    /** настройки резолвера DAO: класс DAO, holder фабрики сессий, naming-класс */
    public static final String SETTING_JDAO_BUSINESS_DAO = "JDAO.BUSINESS_DAO";
    /**
     * This setting and the next are read only through getSettingQuietly, so a query error gives
     * null instead of an exception.
     */
    public static final String SETTING_JDAO_SESSION_FACTORY_HOLDER = "JDAO.SESSION_FACTORY_HOLDER";
    public static final String SETTING_JDAO_APPLICATION_NAMING = "JDAO.APPLICATION_NAMING";
    /** свойство класса (CLASSES.PROPERTIES) с именем DAO класса: "DAO <имя>|" */
    private static final String PROPERTY_DAO = "DAO ";

    /**
     * The double quotes make VALUE a delimited identifier, matched exactly as written, so it works
     * as a column name even where VALUE is a keyword.
     */
    private static final String SQL_SETTING = "select \"VALUE\" from SETTINGS where NAME = ?";
    /**
     * count(*) always returns one row, so existence is read from its value, not from whether a row
     * came back.
     */
    private static final String SQL_SETTING_EXISTS = "select count(*) from SETTINGS where NAME = ?";
    /**
     * Ordered so that getTableIds returns the ids in a stable CLASS_ID order.
     */
    private static final String SQL_TABLE_IDS = "select CLASS_ID from CLASS_TABLES order by CLASS_ID";
    /**
     * Every column listed here is read by label in fillMetaModel; a column added to one place must
     * be added to the other.
     */
    private static final String SQL_CLASSES = "select ID, NAME, PARENT_ID, HAS_INSTANCES, DATA_SIZE, DATA_PRECISION, KERNEL,"
            + " INTERFACE, BASE_CLASS_ID, TARGET_CLASS_ID, ENTITY_ID, AGREGATE, INPUT_MASK, MIN_VALUE, MAX_VALUE,"
            + " CRITERIA_ID, INIT_STATE_ID, SHORT_NAME, STORAGE_GROUP, PROPERTIES from CLASSES";
    /**
     * POSITION is read as a BigDecimal and SELF_CLASS_ID decides whether the attribute is the
     * class's own.
     */
    private static final String SQL_ATTRIBUTES = "select CLASS_ID, ATTR_ID, SELF_CLASS_ID, NAME, SEQUENCED, POSITION, REQUIRED"
            + " from CLASS_ATTRIBUTES";
    /**
     * CACHED and CURRENT_KEY are read as BigDecimal, so both numeric and NULL values are handled.
     */
    private static final String SQL_TABLES = "select CLASS_ID, TABLE_NAME, CACHED, CURRENT_KEY, LOG_TABLE from CLASS_TABLES";
    /**
     * DELETED is read too, so that deleted columns can be dropped after the row is read.
     */
    private static final String SQL_TAB_COLUMNS = "select CLASS_ID, QUAL, COLUMN_NAME, DELETED, INDEXED, SELF_CLASS_ID, BASE_CLASS_ID,"
            + " TARGET_CLASS_ID, LOGGING, STATIC, NULLABLE, TABLE_NAME, MAPPED_FROM, NOT_NULL, NOT_CACHED from CLASS_TAB_COLUMNS";
    /**
     * States are attached to their class by CLASS_ID and keyed by ID.
     */
    private static final String SQL_STATES = "select ID, CLASS_ID, NAME, VALIDATE_METHOD_SN from STATES";
    /**
     * These dictionary queries run only on the Oracle connection; any failure in them is caught in
     * loadOracleTypes.
     */
    private static final String SQL_ORA_TYPES = "select TYPE_NAME, TYPECODE, ATTRIBUTES, METHODS from USER_TYPES";
    /**
     * Ordered by ATTR_NO so that each type's attributes are appended in declaration order.
     */
    private static final String SQL_ORA_TYPE_ATTRS = "select TYPE_NAME, ATTR_NAME, ATTR_TYPE_NAME, LENGTH from USER_TYPE_ATTRS"
            + " order by TYPE_NAME, ATTR_NO";
    /**
     * Ordered by METHOD_NO, so methods are appended in declaration order as well.
     */
    private static final String SQL_ORA_TYPE_METHODS = "select TYPE_NAME, METHOD_NAME from USER_TYPE_METHODS order by TYPE_NAME, METHOD_NO";
    /**
     * Only rows whose TYPE_NAME is already among the loaded types get an element type.
     */
    private static final String SQL_ORA_COLL_TYPES = "select TYPE_NAME, ELEM_TYPE_NAME from USER_COLL_TYPES";

    /**
     * Колонка таблицы: имя, java-тип и длина (0, если не задана).
     */
    public static class Column {
        /**
         * Column name as the driver reports it in COLUMN_NAME.
         */
        public String name;
        /**
         * One of BigDecimal, java.util.Date or String, as chosen by javaTypeOf.
         */
        public Class<?> javaType;
        /**
         * COLUMN_SIZE from the driver, or 0 when the column description could not be found.
         */
        public int sqlColumnLength;

        public Column(String name, Class<?> javaType, int sqlColumnLength) {
            this.name = name;
            this.javaType = javaType;
            this.sqlColumnLength = sqlColumnLength;
        }
    }

    /**
     * Only static helpers, so no instance is ever made.
     */
    private JDBCUtil() {
    }

    /**
     * Соединение по параметрам из config_orm.xml. Заданный &lt;url&gt; имеет приоритет перед
     * server/port/database. Владелец (&lt;owner&gt;) здесь не устанавливается.
     */
    public static Connection getConnection(Connector connector) throws SQLException {
        // The connector builds the URL; an explicit url wins over server, port and database.
        String url = connector.getConnectionURL();
        // Only the URL and user go to the log, never the password.
        logger.info("connecting to " + url + " as " + connector.getUser());
        try {
            // A LinkageError here comes from a driver that failed to initialise while
            // DriverManager scanned the registered drivers, not from the target database.
            return DriverManager.getConnection(url, connector.getUser(), connector.getPsw());
        } catch (LinkageError e) {
            // another registered driver failed to initialise (e.g. Ignite's thin driver without its
            // --add-opens flags); look for a driver of the url among the ones that do load
            logger.warn("DriverManager failed (" + e + "), searching the JDBC drivers directly");
            // The fallback uses the same URL and credentials, so a working driver still gets the
            // same connection.
            return connectDirectly(url, connector.getUser(), connector.getPsw());
        }
    }

    /**
     * Builds the standard JDBC "user" and "password" properties, leaving out any that are null,
     * and asks each driver found by ServiceLoader in turn.
     */
    private static Connection connectDirectly(String url, String user, String psw) throws SQLException {
        Properties props = new Properties();
        if (user != null) {
            props.setProperty("user", user);
        }
        if (psw != null) {
            props.setProperty("password", psw);
        }
        // ServiceLoader reads the drivers listed under META-INF/services; a provider that cannot
        // load throws from hasNext or next, which is why both calls sit inside the try.
        Iterator<Driver> it = ServiceLoader.load(Driver.class).iterator();
        while (true) {
            Driver driver;
            try {
                if (!it.hasNext()) {
                    break;
                }
                driver = it.next();
            } catch (ServiceConfigurationError | LinkageError e) {
                // A broken provider is skipped and the loop asks the iterator for the next one.
                continue;
            }
            // The first driver that accepts the URL makes the connection; an SQLException from
            // connect is passed to the caller.
            if (driver.acceptsURL(url)) {
                return driver.connect(url, props);
            }
        }
        // Reached when the iterator is exhausted with no driver accepting the URL, matching
        // DriverManager's own message.
        throw new SQLException("No suitable driver found for " + url);
    }

    /**
     * Значение настройки из SETTINGS или null, если настройки нет.
     */
    public static String getSetting(Connection conn, String name) throws SQLException {
        // Only the first row is read; no row and a row with a NULL VALUE both give null.
        try (PreparedStatement ps = conn.prepareStatement(SQL_SETTING)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Признак из SETTINGS: null, если настройки нет или значение пусто; true для 1/Y/YES/TRUE/ON
     * (без учёта регистра), иначе false.
     */
    public static Boolean isSettingEnabled(Connection conn, String name) throws SQLException {
        // toBoolean turns the raw text into the three-way result described above.
        return toBoolean(getSetting(conn, name));
    }

    /**
     * Example: " yes " trims and upper-cases to "YES" and gives true; "0" gives false; "   " gives
     * null, the same as a missing setting.
     */
    static Boolean toBoolean(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Upper-casing makes "on", "On" and "ON" equal; any value outside the five listed words
        // gives false.
        String v = value.trim().toUpperCase();
        return "1".equals(v) || "Y".equals(v) || "YES".equals(v) || "TRUE".equals(v) || "ON".equals(v);
    }

    /**
     * Включён ли ARC_2MCA; отсутствующая настройка значит "выключен".
     */
    public static boolean getArc2MCAEnabled(Connection conn) throws SQLException {
        // Both a missing setting (null) and a false value end as false.
        return Boolean.TRUE.equals(isSettingEnabled(conn, SETTING_ARC2MCA));
    }

    /**
     * Версия ядра; исключение, если она в SETTINGS не задана.
     */
    public static String getCoreVersion(Connection conn) throws SQLException {
        // Unlike the three getters below, a missing or blank version is an error here and the
        // value comes back trimmed.
        return requireSetting(conn, SETTING_CORE_VERSION);
    }

    public static String getInstallationId(Connection conn) throws SQLException {
        return getSetting(conn, SETTING_INSTALLATION_ID);
    }

    public static String getTraslatorVersion(Connection conn) throws SQLException {
        return getSetting(conn, SETTING_PLP_VERSION);
    }

    public static String getTraslatorRevision(Connection conn) throws SQLException {
        return getSetting(conn, SETTING_PLP_REVISION);
    }

    /**
     * Throws for null or blank; otherwise returns the trimmed value, e.g. " 5.2 " becomes "5.2".
     */
    private static String requireSetting(Connection conn, String name) throws SQLException {
        String value = getSetting(conn, name);
        if (value == null || value.trim().isEmpty()) {
            throw new SQLException("Setting " + name + " is absent in SETTINGS");
        }
        return value.trim();
    }

    /**
     * Проверка, что версия транслятора PL+ в БД не ниже {@link Configurator#MIN_VER_PLP2JAVA_SUPPORTED}.
     */
    public static void checkSupportVersionPlp2Java(Connection conn) throws SQLException {
        // Checked first so that a missing connection gives a clear message instead of a
        // NullPointerException from getSetting.
        if (conn == null) {
            throw new SQLException("Connection is not established");
        }
        String version = getTraslatorVersion(conn);
        if (version == null || version.trim().isEmpty()) {
            throw new SQLException("PLP2JAVA version is not defined in the database (setting " + SETTING_PLP_VERSION + ")");
        }
        Version v;
        try {
            // An unparsable version string is rethrown as an SQLException with the cause kept, so
            // callers handle a single exception type.
            v = new Version(version);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Database PLP2JAVA version " + version + " is not recognized", e);
        }
        // Only a version strictly lower than the minimum is rejected; an equal version passes.
        if (v.lt(Configurator.MIN_VER_PLP2JAVA_SUPPORTED)) {
            throw new SQLException("Database PLP2JAVA version " + version + " is not supported. Minimal version - "
                    + Configurator.MIN_VER_PLP2JAVA_SUPPORTED);
        }
    }

    /**
     * Идентификаторы всех классов, имеющих таблицу.
     */
    public static List<String> getTableIds(Connection conn) throws SQLException {
        List<String> res = new ArrayList<String>();
        // Both the statement and the result set close when the block ends, even when a read fails.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(SQL_TABLE_IDS)) {
            while (rs.next()) {
                res.add(rs.getString(1));
            }
        }
        return res;
    }

    /**
     * Резолвер DAO есть, если в SETTINGS задан класс DAO бизнес-приложения.
     */
    public static boolean isJdaoResolverExist(Connection conn) throws SQLException {
        // Counts rows instead of reading VALUE, so a row with a NULL value still counts as present
        // while getBusinessDAO returns null for it.
        try (PreparedStatement ps = conn.prepareStatement(SQL_SETTING_EXISTS)) {
            ps.setString(1, SETTING_JDAO_BUSINESS_DAO);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Missing setting and query failure both give null here; the failure is only logged.
     */
    public static String getBusinessDAO(Connection conn) {
        return getSettingQuietly(conn, SETTING_JDAO_BUSINESS_DAO);
    }

    public static String getBusinessSessionFactoryHolder(Connection conn) {
        return getSettingQuietly(conn, SETTING_JDAO_SESSION_FACTORY_HOLDER);
    }

    public static String getBusinessApplicationNamingImpl(Connection conn) {
        return getSettingQuietly(conn, SETTING_JDAO_APPLICATION_NAMING);
    }

    /**
     * Turns an SQLException into a logged error and a null result, for callers that treat these
     * settings as optional.
     */
    private static String getSettingQuietly(Connection conn, String name) {
        try {
            return getSetting(conn, name);
        } catch (SQLException e) {
            logger.error("cannot read setting " + name, e);
            return null;
        }
    }

    /**
     * Выполняет заданный в конфигурации (&lt;meta2class&gt;&lt;sql&gt;) запрос и возвращает значения
     * его первой колонки через запятую; пустая строка, если запрос не задан.
     */
    public static String getSQLClasses(Connection conn, String sql) throws SQLException {
        // A null or blank query returns "" without touching the connection.
        if (sql == null || sql.trim().isEmpty()) {
            return "";
        }
        // The set keeps the first-seen order and drops duplicates after trimming; null values are
        // skipped. Example: rows " 10", "20", "10" give "10,20".
        Set<String> ids = new LinkedHashSet<String>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String id = rs.getString(1);
                if (id != null) {
                    ids.add(id.trim());
                }
            }
        }
        return String.join(",", ids);
    }

    /**
     * Загрузка метамодели: классы, атрибуты, таблицы и их колонки, состояния; для таблиц -
     * описание колонок из DatabaseMetaData. DAO класса берётся из свойства "DAO имя|" класса
     * (если резолвер DAO есть), иначе это DAO бизнес-приложения из конфигурации.
     *
     * @param full      загрузить также сведения о колонках всех таблиц (tablesInfo) для всех классов,
     *                  а не только для заданных в конфигурации
     * @param oracleConnection соединение Oracle-совместимого плагина, из словаря которого читаются
     *                  объектные типы Oracle; null - типы не читаются
     */
    public static void fillMetaModel(Connection conn, MetaModel model, boolean full, Configurator configurator,
            boolean daoExist, Connection oracleConnection) throws SQLException {
        // Keyed by class ID; every later pass finds its class here by CLASS_ID.
        Map<String, MetaClass> classes = new HashMap<String, MetaClass>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(SQL_CLASSES)) {
            while (rs.next()) {
                MetaClass cls = new MetaClass();
                cls.setId(rs.getString("ID"));
                cls.setName(rs.getString("NAME"));
                cls.setParentId(rs.getString("PARENT_ID"));
                // toBool maps a NULL or unrecognised flag to FALSE, so these flags are never null.
                cls.setHasInstances(toBool(rs.getString("HAS_INSTANCES")));
                // plain removes exponent notation, so a size read as 4E+3 is stored as 4000.
                cls.setDataSize(plain(rs.getBigDecimal("DATA_SIZE")));
                cls.setDataPrecision(plain(rs.getBigDecimal("DATA_PRECISION")));
                cls.setKernel(toBool(rs.getString("KERNEL")));
                cls.setInterface_(rs.getString("INTERFACE"));
                cls.setBaseClassId(rs.getString("BASE_CLASS_ID"));
                cls.setTargetClassId(rs.getString("TARGET_CLASS_ID"));
                cls.setEntityId(rs.getString("ENTITY_ID"));
                cls.setAgregate(rs.getString("AGREGATE"));
                cls.setInputMask(rs.getString("INPUT_MASK"));
                cls.setMinValue(rs.getString("MIN_VALUE"));
                cls.setMaxValue(rs.getString("MAX_VALUE"));
                cls.setCriteriaId(rs.getString("CRITERIA_ID"));
                cls.setInitStateId(rs.getString("INIT_STATE_ID"));
                cls.setShortName(rs.getString("SHORT_NAME"));
                cls.setStorageGroup(rs.getString("STORAGE_GROUP"));
                cls.setPropertiesString(rs.getString("PROPERTIES"));
                // The class's own DAO is used only when a resolver exists. Example: PROPERTIES
                // "DAO OrderDao|X y|" gives "OrderDao"; no DAO item gives null and the configured
                // business DAO is used.
                String dao = daoExist ? getProperty(cls.getPropertiesString(), PROPERTY_DAO) : null;
                cls.setDAO(dao != null ? dao : configurator.getBusinessDAO());
                // A repeated ID replaces the earlier class in the map.
                classes.put(cls.getId(), cls);
            }
        }
        // Stops before the other queries, since every later pass needs classes to attach to.
        if (classes.isEmpty()) {
            throw new SQLException("No classes in the repository (CLASSES is empty)");
        }
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(SQL_ATTRIBUTES)) {
            while (rs.next()) {
                MetaClass cls = classes.get(rs.getString("CLASS_ID"));
                if (cls == null) {
                    continue;
                }
                MetaClassAttribute attr = new MetaClassAttribute();
                attr.setClassId(cls.getId());
                attr.setAttrId(rs.getString("ATTR_ID"));
                attr.setSelfClassId(rs.getString("SELF_CLASS_ID"));
                attr.setName(rs.getString("NAME"));
                attr.setSequenced(rs.getString("SEQUENCED"));
                BigDecimal pos = rs.getBigDecimal("POSITION");
                // A NULL position becomes 0; intValue drops any fraction.
                attr.setPosition(pos == null ? 0 : pos.intValue());
                attr.setRequired(rs.getString("REQUIRED"));
                // An attribute is the class's own when it names no owning class or names this
                // class itself.
                attr.setOwnAttrib(attr.getSelfClassId() == null || cls.getId().equals(attr.getSelfClassId()));
                // Keyed by ATTR_ID, so a repeated id keeps the last row.
                cls.getAttribs().put(attr.getAttrId(), attr);
            }
        }
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(SQL_TABLES)) {
            while (rs.next()) {
                MetaClass cls = classes.get(rs.getString("CLASS_ID"));
                if (cls == null) {
                    continue;
                }
                MetaClassTable table = new MetaClassTable();
                table.setClassId(cls.getId());
                table.setName(rs.getString("TABLE_NAME"));
                BigDecimal cached = rs.getBigDecimal("CACHED");
                // Kept as text without exponent notation, or null when the column is NULL.
                table.setCached(cached == null ? null : cached.toPlainString());
                BigDecimal key = rs.getBigDecimal("CURRENT_KEY");
                table.setCurrentKey(key == null ? null : key.intValue());
                table.setLogTable(rs.getString("LOG_TABLE"));
                // A class holds one table; a second row for the same class replaces the first.
                cls.setTable(table);
            }
        }
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(SQL_TAB_COLUMNS)) {
            while (rs.next()) {
                MetaClass cls = classes.get(rs.getString("CLASS_ID"));
                // Columns of a class without a table row are skipped, which is why the tables pass
                // must run first.
                if (cls == null || cls.getTable() == null) {
                    continue;
                }
                MetaClassTabColumn col = new MetaClassTabColumn();
                col.setClassId(cls.getId());
                col.setQual(rs.getString("QUAL"));
                col.setName(rs.getString("COLUMN_NAME"));
                col.setDeleted(toBool(rs.getString("DELETED")));
                col.setIndexed(toBool(rs.getString("INDEXED")));
                col.setSelfClassId(rs.getString("SELF_CLASS_ID"));
                col.setBaseClassId(rs.getString("BASE_CLASS_ID"));
                col.setTargetClassId(rs.getString("TARGET_CLASS_ID"));
                col.setLogging(rs.getString("LOGGING"));
                col.setStaticAttr(toBool(rs.getString("STATIC")));
                col.setNullable(toBool(rs.getString("NULLABLE")));
                col.setTableName(rs.getString("TABLE_NAME"));
                col.setMappedFrom(rs.getString("MAPPED_FROM"));
                col.setNotNull(toBool(rs.getString("NOT_NULL")));
                col.setNotCached(toBool(rs.getString("NOT_CACHED")));
                // The column is built first and dropped only afterwards if marked deleted; the
                // ones kept are keyed by QUAL.
                if (Boolean.TRUE.equals(col.getDeleted())) {
                    continue;
                }
                cls.getTable().getCols().put(col.getQual(), col);
            }
        }
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(SQL_STATES)) {
            while (rs.next()) {
                MetaClass cls = classes.get(rs.getString("CLASS_ID"));
                if (cls == null) {
                    continue;
                }
                MetaState state = new MetaState();
                state.setId(rs.getString("ID"));
                state.setClassId(cls.getId());
                state.setName(rs.getString("NAME"));
                state.setValidateMethodSN(rs.getString("VALIDATE_METHOD_SN"));
                cls.getStates().put(state.getId(), state);
            }
        }
        // The classes are set on the model before entity names are made, so makeEntityName runs on
        // a model that already holds them.
        model.setClasses(classes);
        Map<String, String> entityNames = new HashMap<String, String>();
        for (MetaClass cls : classes.values()) {
            entityNames.put(cls.getId(), model.makeEntityName(cls.getId()));
        }
        model.setClassEntityNames(entityNames);

        // Configured table names are compared with class IDs below; an empty set means no filter.
        Set<String> wanted = new LinkedHashSet<String>(configurator.getTableNames());
        Map<String, MetaTableInfo> tablesInfo = new HashMap<String, MetaTableInfo>();
        DatabaseMetaData md = conn.getMetaData();
        String schema = configurator.getConnector().getOwner();
        for (MetaClass cls : classes.values()) {
            // Skips classes without a table and, unless full is set, classes outside a non-empty
            // wanted set. Example: full=false, wanted {"A"} reads only class A; wanted empty reads
            // every class that has a table.
            if (cls.getTable() == null || (!full && !wanted.isEmpty() && !wanted.contains(cls.getId()))) {
                continue;
            }
            MetaTableInfo info = new MetaTableInfo(cls.getTable().getName(), cls.getId());
            // Columns are read with the connector's owner as schema; a class whose table is not
            // found gets an empty list.
            info.setColumns(readColumns(md, schema, cls.getTable().getName()));
            // Keyed by table name, so two classes mapped to one table keep the columns of the last
            // one visited.
            tablesInfo.put(info.getTableName(), info);
        }
        model.setTablesInfo(tablesInfo);
        // With no Oracle connection the object types are simply not read and the model is still
        // marked filled.
        if (oracleConnection != null) {
            loadOracleTypes(oracleConnection, model);
        }
        // The full flag is recorded so the model tells whether tablesInfo covers all classes or
        // only the configured ones.
        model.setFilled(true);
        model.setFullFilled(full);
        logger.info("meta model filled: " + classes.size() + " classes, " + tablesInfo.size() + " tables");
    }

    /**
     * Объектные типы и коллекции схемы Oracle (словарь USER_TYPES, USER_TYPE_ATTRS,
     * USER_TYPE_METHODS, USER_COLL_TYPES). Если словаря нет, типы не загружаются.
     */
    private static void loadOracleTypes(Connection conn, MetaModel model) {
        // Keyed by TYPE_NAME; the attribute, method and collection passes find their type here and
        // skip unknown names.
        Map<String, MetaOracleType> types = new HashMap<String, MetaOracleType>();
        // Sets shared static state on OracleTypeMapper before allowSizeLimit and getJavaType are
        // called below.
        OracleTypeMapper.model = model;
        try {
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery(SQL_ORA_TYPES)) {
                while (rs.next()) {
                    MetaOracleType type = new MetaOracleType();
                    type.setName(rs.getString("TYPE_NAME"));
                    type.setCode(rs.getString("TYPECODE"));
                    type.setAttributeCount(rs.getInt("ATTRIBUTES"));
                    type.setMethodCount(rs.getInt("METHODS"));
                    types.put(type.getName(), type);
                }
            }
            // Set right after the first query, so a failure in a later query still leaves the
            // model with these types.
            model.setOracleTypes(types);
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery(SQL_ORA_TYPE_ATTRS)) {
                while (rs.next()) {
                    MetaOracleType type = types.get(rs.getString("TYPE_NAME"));
                    if (type == null) {
                        continue;
                    }
                    String attrType = rs.getString("ATTR_TYPE_NAME");
                    // Length is read only for types that allow a size limit; all others get 0.
                    int length = OracleTypeMapper.allowSizeLimit(attrType) ? rs.getInt("LENGTH") : 0;
                    type.getAttributes().add(new MetaOracleTypeAttribute(rs.getString("ATTR_NAME"),
                            OracleTypeMapper.getJavaType(attrType), length));
                }
            }
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery(SQL_ORA_TYPE_METHODS)) {
                while (rs.next()) {
                    MetaOracleType type = types.get(rs.getString("TYPE_NAME"));
                    if (type != null) {
                        type.getMethods().add(new MetaOracleTypeMethod(rs.getString("METHOD_NAME")));
                    }
                }
            }
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery(SQL_ORA_COLL_TYPES)) {
                while (rs.next()) {
                    MetaOracleType type = types.get(rs.getString("TYPE_NAME"));
                    if (type != null) {
                        type.setColElementType(rs.getString("ELEM_TYPE_NAME"));
                    }
                }
            }
            logger.info("oracle types loaded: " + types.size());
        } catch (SQLException e) {
            logger.warn("Oracle object types are not loaded: " + e.getMessage());
        }
    }

    /**
     * Колонки таблицы из DatabaseMetaData в порядке ORDINAL_POSITION; имя ищется как есть и в
     * верхнем регистре.
     */
    private static List<MetaTableColumnInfo> readColumns(DatabaseMetaData md, String schema, String table)
            throws SQLException {
        // A null table name gives an empty list instead of a metadata query.
        List<MetaTableColumnInfo> cols = new ArrayList<MetaTableColumnInfo>();
        if (table == null) {
            return cols;
        }
        // An upper-case name is tried once; otherwise the name as written is tried first, then
        // upper-cased. Example: "Obj_T" tries "Obj_T", then "OBJ_T".
        String[] names = table.equals(table.toUpperCase()) ? new String[] {table} : new String[] {table, table.toUpperCase()};
        for (String name : names) {
            // A null or empty owner becomes null, which JDBC treats as no schema filter; otherwise
            // the owner is upper-cased.
            String sch = schema == null || schema.isEmpty() ? null : schema.toUpperCase();
            try (ResultSet rs = md.getColumns(null, sch, name, null)) {
                while (rs.next()) {
                    cols.add(new MetaTableColumnInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                            rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
                }
            }
            // Stops at the first spelling that returns columns, so a match is never read twice.
            if (!cols.isEmpty()) {
                break;
            }
        }
        return cols;
    }

    /**
     * Первичный ключ таблицы (первая колонка ключа) с java-типом по типу SQL, либо null.
     */
    public static Column getPrimaryKeyColumn(Connection conn, String schema, String table) throws SQLException {
        // Unlike readColumns, schema and table go to the driver exactly as given, with no case
        // change.
        DatabaseMetaData md = conn.getMetaData();
        String pk = null;
        try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
            // Only the first key row is used, so a composite key yields a single column.
            if (rs.next()) {
                pk = rs.getString("COLUMN_NAME");
            }
        }
        // A table without a primary key gives null.
        if (pk == null) {
            return null;
        }
        try (ResultSet rs = md.getColumns(null, schema, table, pk)) {
            if (rs.next()) {
                return new Column(pk, javaTypeOf(rs.getInt("DATA_TYPE")), rs.getInt("COLUMN_SIZE"));
            }
        }
        // The key column exists but has no column description, so String with length 0 is assumed.
        return new Column(pk, String.class, 0);
    }

    /**
     * All integer and decimal SQL types map to BigDecimal, DATE and TIMESTAMP to java.util.Date,
     * and every other code, such as VARCHAR or CLOB, to String.
     */
    static Class<?> javaTypeOf(int sqlType) {
        switch (sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
                return BigDecimal.class;
            case Types.DATE:
            case Types.TIMESTAMP:
                return java.util.Date.class;
            default:
                return String.class;
        }
    }

    /**
     * Значение свойства вида "NAME value|" из строки свойств класса, либо null.
     */
    static String getProperty(String properties, String prefix) {
        // No property string means no value, not an error.
        if (properties == null) {
            return null;
        }
        // Items are split on '|' and the first item that starts with the prefix wins; the match is
        // case-sensitive. Example: "DAO  X |Y" with prefix "DAO " gives "X".
        for (String item : properties.split("\\|")) {
            if (item.startsWith(prefix)) {
                String v = item.substring(prefix.length()).trim();
                // An item holding only the prefix, such as "DAO |", gives null instead of "".
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    /** The number without exponent notation (some drivers return 4000 as 4E+3). */
    static BigDecimal plain(BigDecimal v) {
        // Example: 4E+3 has unscaled value 4 and scale -3; toPlainString gives "4000", which
        // parses back with scale 0.
        return v == null ? null : new BigDecimal(v.toPlainString());
    }

    /**
     * Unlike toBoolean, NULL and blank values become FALSE instead of null.
     */
    private static Boolean toBool(String v) {
        Boolean b = toBoolean(v);
        return b == null ? Boolean.FALSE : b;
    }
}
