import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

import ru.fentetec.platform.compiler.orm.app.EditionInfo;
import ru.fentetec.platform.compiler.orm.conf.ConfigBuilder;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.ddl2hbm.Generator;
import ru.fentetec.platform.compiler.orm.ddl2hbm.ModifiedClasses;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.util.ArchUtils;
import ru.fentetec.platform.core.container.Version;

/**
 * Генератор Java-классов на основе метаданных БД. <br>
 *
 */
public class meta2class {

    public static final String SU_TYPE   = "long_version";
    public static final String SU_COLUMN = "su";
    public static final String SU_NAME   = "su";
    public static final String PLP_JAVA_GEN_DAO = "PLP_JAVA_GEN_DAO";

	private static final String CONFIG_FILE_NAME = "config_orm.xml";
    private static final String CONNECTION_NOT_ESTABLISHED_MESSAGE = "Connection is not established";

    public static void main(String[] args) {
    	String argv = "";
    	for (int i=0; i<args.length; i++) {
    		// The joined string is only used for the log line and ends with a trailing space.
    		argv+=args[i]+" ";
    	}
    	System.out.println("Запуск meta2class с параметрами "+argv);
        runIt(args);
    }

    private static void runIt(String [] args) {
    	String configPath="";
    	String classes = "";
    	String sourcePath = null;
        try {
            if (args.length > 0) {
                // The argument positions are fixed: 0 is the config path, 2 is the changed-classes
                // input and 3 is the source path. Index 1 is not read here.
                configPath = args[0];
            }
            if (args.length > 2) {
                ModifiedClasses.input(args[2]);
                classes = ModifiedClasses.getCommaSeparatedListOfClasses();
            }
            if (args.length > 3) {
            	sourcePath = args[3];
            }
            ConfigBuilder builder = new ConfigBuilder(configPath);
            builder.loadConfig();
            Connection conn = JDBCUtil.getConnection(builder.getConfigurator().getConnector());
            // The source path is set after loadConfig so that it overrides the value from the
            // config file.
            if (sourcePath != null) {
            	builder.getConfigurator().setSourcePath(sourcePath);
            }
            String owner = builder.getConfigurator().getConnector().getOwner();
            if (owner != null && !owner.isEmpty()) {
                // The configured owner becomes the session schema, which the overloads below read
                // as the generated schema.
                conn.setSchema(owner);
            }
            // The oracle connection is null, so the Oracle-compatible plugin connection is not
            // used from the command line.
            runIt(builder, classes, conn, null);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Генерация классов по таблицам схемы в соответствии с настройками
     * @param configPath - путь к файлу конфигурации
     * @param classes - список изменённых классов. Если задан, то будут сгенерированы только эти классы в Package-info
     * @param conn - коннект БД
     * @throws Exception -
     */
    public static void runIt(String configPath, String classes, Connection conn, String sourcePath) throws Exception {
        // The connection's current schema is used as the owner. This call throws before the null
        // check below if conn is null.
        runIt (configPath, classes, conn, sourcePath, conn.getSchema(), null);
    }

    /**
     * Генерация классов по таблицам схемы в соответствии с настройками
     * @param configPath - путь к файлу конфигурации
     * @param classes - список изменённых классов. Если задан, то будут сгенерированы только эти классы в Package-info
     * @param conn - коннект БД
     * @param owner - владелец генерируемой схемы
     * @param oracleConnection - коннект для Oracle-совместимого плагина, если требуется (null в противном случае)
     * @throws Exception -
     */
    public static void runIt(String  configPath, String classes, Connection conn, String sourcePath, String owner, Connection oracleConnection) throws Exception {
        if (conn == null) {
            throw new Exception(CONNECTION_NOT_ESTABLISHED_MESSAGE);
        }
        String packageName="ru.fentetec.platform.business.orm";
        ConfigBuilder builder = new ConfigBuilder(configPath, CONFIG_FILE_NAME);
        if (owner != null && !owner.isEmpty()) {
            // The owner and user are set before loadConfig, so the config values are applied to
            // them.
            builder.getConfigurator().getConnector().setOwner(owner);
        }
        String userName = conn.getMetaData().getUserName();
        if (userName != null && !userName.isEmpty()) {
            builder.getConfigurator().getConnector().setUser(userName);
        }
        // A non-empty class list limits generation to changed artifacts. It also suppresses
        // version.info, as shown at the end of this file.
        builder.getConfigurator().setOnlyGenerateChangedArtifacts(StringUtils.isNotEmpty(classes));
		builder.getConfigurator().setSourcePath(sourcePath);
        builder.loadConfig(builder.getConfigurator());
        builder.getConfigurator().setPackageName(packageName);
        runIt(builder, classes, conn, oracleConnection);
    }

    private static void runIt(ConfigBuilder builder, String classes, Connection conn, Connection oracleConnection) throws Exception {
        if (conn == null) {
            throw new Exception(CONNECTION_NOT_ESTABLISHED_MESSAGE);
        }
        // проверка поддержки plp2java версией БД
        JDBCUtil.checkSupportVersionPlp2Java(conn);
        Configurator configurator = builder.getConfigurator();
        // If no tables are configured, every table id from the database is used.
        if (0 == configurator.getTableNames().size()) {
            configurator.setTableNames(JDBCUtil.getTableIds(conn));
        }
        System.out.println("Проверка версии ТЯ и установка параметров, которые могут быть не установлены в конфиг файле");
        boolean DAO_Exist = JDBCUtil.isJdaoResolverExist(conn);
        // This runs before the metamodel is filled, so that the version, su and DAO settings are
        // in place.
        setAutomaticConfigProps(conn, builder, DAO_Exist);
        ArchUtils.initialize(conn);
        MetaModel model = new MetaModel();
        // Загрузить метамодель
        JDBCUtil.fillMetaModel(conn, model, false, configurator, DAO_Exist, oracleConnection);
        configurator.setModel(model);
        String sqlClasses = JDBCUtil.getSQLClasses(conn, configurator.getSqlClasses());
        // SQL-selected classes narrow the generated set, and the changed classes narrow it
        // further.
        if (!sqlClasses.isEmpty()) {
            configurator.setOnlySelectedClasses(sqlClasses);
        }
        if (StringUtils.isNotEmpty(classes)) {
            configurator.setOnlyChangedClasses(classes);
        }
        Generator generator = new Generator(configurator);
        generator.generate(model);
        generator = null;
        if (!configurator.isOnlyGenerateChangedArtifacts()) {
            System.out.println("Создание файла version.info");
            EditionInfo.createFiles(configurator, conn);
        }
    }
    
    
    /**
     * Определить настройки, которые тянутся из Db. по ним принимаются решения
     * генерировать или не генерировать какие то конекретные данные
     * @param connection - соединение
     * @param builder - конфигуратор, проверяется на то является ли заданным значение
     * и устанавливается если возможно конкретное значение
     */
    public static void setAutomaticConfigProps (Connection connection, ConfigBuilder builder, boolean DAO_Exist) {
        // If the core version cannot be read, the default "7.0" is kept and the error is only
        // printed.
        Version version = new Version("7.0");
        try {
            version = new Version(JDBCUtil.getCoreVersion(connection));
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.getConfigurator().setOraVersion(version);
        //если версия ядра >= 7.1 и не задана информация о su,
        //то установлю все переменные связанные с версионной
        if (version.ge("7.1") && builder.getConfigurator().getVersionUser() == null) {
            //информация че в су создастся и как будет называтся
            builder.getConfigurator().setVersionUser(builder.getConfigurator().createNewVersion(SU_TYPE, SU_COLUMN, SU_NAME));
        }
        //генерировать ли DAO для кастомных классов - ищу настройку в БД
        if (builder.getConfigurator().isGenDAO() == null) {
            Boolean genDAO = null;
            try {
                genDAO =  JDBCUtil.isSettingEnabled(connection, PLP_JAVA_GEN_DAO);
                // A null setting counts as enabled. If the query throws, genDAO stays unset in the
                // config.
                builder.getConfigurator().setGenDAO( genDAO == null? true: genDAO );
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // DAO classes come from the database only when its resolver exists. Otherwise the built-in
        // defaults are used.
        if (builder.getConfigurator().isGenDAO_booleanValue()) {
            builder.getConfigurator().setBusinessDAO(DAO_Exist? JDBCUtil.getBusinessDAO(connection)
                                                            : Constants.DEFAULT_BUSINESS_DAO);
            builder.getConfigurator().setBusinessSessionFactoryHolder(DAO_Exist? JDBCUtil.getBusinessSessionFactoryHolder(connection)
                                                                               : Constants.DEFAULT_BUSINESS_HOLDER);
            builder.getConfigurator().setBusinessApplicationNamingImpl(DAO_Exist? JDBCUtil.getBusinessApplicationNamingImpl(connection)
                                                                               :"ru.fentetec.platform.business.runtime.dao.naming.BusinessApplicationMetaClassNamingImpl");
        }
        //настройка getParent c проверкой ссылок, если не определена - выключена
        try {
            Boolean parentGetWithCheckRef = JDBCUtil.isSettingEnabled(connection, "2MCA.PARENT_GET_WITH_CHECK_REF");
            // A missing setting means the check is off. A failed query leaves the config value
            // unchanged.
            builder.getConfigurator().setParentGetWithCheckRef(parentGetWithCheckRef == null? false: parentGetWithCheckRef);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
