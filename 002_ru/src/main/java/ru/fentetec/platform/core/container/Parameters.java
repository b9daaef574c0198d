package ru.fentetec.platform.core.container;

/**
 * Keys for container settings; each constant is the property name looked up in the settings, not
 * the value itself.
 */
public class Parameters {
    public static final String DB_WAIT_INIT_TIME = "wait-init-time";
    public static final String DB_WAIT_INIT_COUNT = "wait-init-count";
    public static final String DB_OWNER = "db.owner";
    public static final String DB_AUDITOR = "db.auditor";
    /**
     * Настройка для папки с пакетами бизнес-сущностей
     */
    public static final String BUSINESS_PACKAGE = "business-package";

    /**
     * Настройка для папки с пакетами, созданных с помощью Project Builder
     */
    public static final String DB_PACKAGE = "db-package";

    /**
     * yes, если установлен модуль архивации
     */
    public static final String EDOC_INSTALLED = "edoc.installed";

    /**
     * каталог для IO.home_path(). пока не заведен в общих настройках, ниже - настройка stdio.home_path
     * использовать в коде данную настройку
     */
    public static final String STDIO_HOME_DIR = "stdio.home_path";
    /**
     * каталог  для  IO.tempdir_path(). пока не заведен в общих настройках, ниже - настройка stdio.temp_path
     * использовать в коде данную настройку
     */
    public static final String STDIO_TEMP_DIR = "stdio.temp_path";
    /**
     * правильный слэш для URL пока не заведен в общих настройках, ниже - настройка stdio.def_slash
     * использовать в коде данную настройку
     */
    public static final String STDIO_DEF_SLASH = "stdio.def_slash";

    /**
     * проверка версий при изменении объектов в Б.П.
     */
    public static final String OBJ_VER_CHECK = "object.version.check";

    /**
     * число попыток
     */
    public static final String LOCK_COUNT = "lock.count";

    /**
     * время ожидания
     */
    public static final String LOCK_SLEEP = "lock.sleep";
    /**
     * числа попыток, для проверки версий
     */
    public static final String OBJ_VER_CHECK_REPS = "object.version.repeats";

    /**
     * Setting key for the report file path; only the key is declared here.
     */
    public static final String FILE_ON_REPORT_PATH = "file.on.report.path";

    /**
     * Автоматически обновлять свойство modified при изменении и сохранении сущностей с помощью ORMService
     */
    public static final String ENTITY_MODIFIED_REFRESH = "entities.modified.refresh";

    /**
     * Setting key that controls locking of a form entity.
     */
    public static final String LOCK_FORM_ENTITY = "lock.form.entity";

    /**
     * Выбор варианта генерации hql запроса для чтения сущности JPA. См. формат в сервисе HibernateEntityLoadStrategyDefiner.
     */
    public static final String HIBERNATE_ENTITY_LOAD = "hibernate.entity.load";
    
    /**
     * Типы для проверки при создании документов.
     * В данном параметре можно указывать через запятую:
     * - названия таблиц c расширением бизнес-процессов;
     * - таблицы, отличные от предыдущих,
     * но содержащие колонки с наименованием файловой операции.
     */
    public static final String VALMGR_CHECK_TYPES = "valmgr.check.types";

    /**
     * Путь директории (без имени файла), если значение не задано, то используется значение перемнной окружения TNS_ADMIN.
     * Содержит файлы ora.ini, tnsnames.ora и sqlnet.ora.
     * 
     */
    public static final String TNS_ADMIN = "oracle.net.tns_admin";
    
    /**
     * Название библиотеки core-database-support-<oracle/postgresql>-plp.jar
     */
    public static final String RUNTIME_PLP_CLASSPATH = "runtime.plp.classpath";

    /**
     * Настройка, управляющая использованием специализированного сервиса
     * обновления времени жизни блокировок в таблице БДС_EDE_LOCK
     */
    public static final String DISABLE_LOCK_TOUCH_SERVICE = "disable-lock-touch-service";

    /**
     * Настройка, управляющая использованием специализированного сервиса
     * миграции пользователей.
     */
    public static final String ENABLE_MIGRATION_SERVICE = "enable-migration-service";

    /**
     * В методе View#executeQuery для видов, заставляющая использовать в качестве возвращаемого типа специализированный тип
     * {@link ru.fentetec.platform.core.container.dao.ListRowCursor} для работы по стандартному протоколу БДС, используя
     * объекты видов в качестве курсоров (в последствии - {@link ru.fentetec.platform.core.container.dao.ViewCursor}.
     */
    public static final String ENABLE_LIGHT_SESSIONS = "enable-light-sessions";

    /**
     * Setting key that switches on the attribute mapping service.
     */
    public static final String ENABLE_ATTR_MAPPING_SERVICE = "enable-attribute-mapping-service"; 

    /**
     * Настройка, отключающая использование анализатора патернов контекста вида (см. {@link ru.fentetec.platform.core.container.security.ContextAnalyzer})
     * true - устанавливается в .innova в при установке confpack, что позволяет <b>не устанавливать</b> данный анализатор.
     * при отсутствии данной настройки в core.properties анализатор будет использован в работе системы
     */
    public static final String VIEWS_CONTEXT_ANALYZER = "views.context.analyzer";

    /**
     * Настройка, которая включает очистку списков пакетов (tparams, tglobals, tseams...) после вызова {@link Model.Object#updateCore}.
     * Если не задана, то списки очищаются только в {@link ru.fentetec.platform.core.container.Session#releaseParameters()},
     * {@link ru.fentetec.platform.core.container.Session#abort()} и {@link ru.fentetec.platform.core.container.Session#deinitSession}
     */
    public static final String SESSION_PACKAGES_CLEAR = "session.packages.clear";

    /**
     * Настройка для статического размер кэша  JDBC в oracle Statements. Параметр, который интегратор может использовать, поэксперементировать с разными размерами кэша, на стенде нагрузочнного тестирования.
     * Если определен, то при setConnection(), в базу отправится команда "ALTER SESSION SET STATEMENT_CACHE = <STATEMENT_CACHE_SETTING>;" -
     * допустимые значения <STATEMENT_CACHE_SETTING>: целое число (от 0 и более) 
     */
    public static final String STATEMENT_CACHE_SETTING = "oracle.statement.cache.size";
    
    /** 
     * Вызывать процедуру ALTER SESSION SET NLS_DATE_FORMAT ..., чтобы проверить
     * что неизвестный нам класс java.util.Calendar может быть преобразован к дате в БД.
     *
     * Теоретически может пригодиться, если приложение инициирует сохранение в БД даты из (java.util.Calendar)
     * В процедурах ALTER SESSION SET NLS_DATE_FORMAT.. интегратор выбирает NLS_DATE_FORMAT (по-умолчанию 'DD.MM.YYYY')
     *
     * если такой способ не устраивает, можно использовать настройку (параметр oracle.sql.format=mm/dd/yyyy), в oracle jdbc driver'е 
     */
    public static final String ENABLE_JAVA_CALENDAR_CHECK_DATE = "enable-java-calendar-check-date";

    /** 
     * Значения переменных сессии, устанавливаемые при открытии сессии Oracle (см. V_NLS_PARAMETERS).
     * Синтаксис на примере DATE_FORMAT: DATE_FORMAT='DD/MM/YYYY', NUMERIC_CHARACTERS='.,'
     * 
     * Переменной SESSION_NLS_INIT можно присвоить значение 'none', тогда не будут устанавливаться 
     * переменные сессии
     */
    public static final String SESSION_NLS_INIT = "session.nls.init";

    /**
     * Setting key for the server identifier.
     */
    public static final String SERVER_UID = "server.uid";
    
    /** 
     * Настройка для "временного" переключения на старую версию (эмуляцию "прозрачной" транзации) работы JMS.  
     * Если значение настройки не true, то настройка проигнорируется и старого решения по эмуляции транзакции JMS не будет (только для PostgreSQL)
     */ 
    public static final String ENABLE_JMS_TRANSACTION = "enable-jms-transaction"; 
    
    /**
     * Ip Active Directory Server.
     * Если настройка не задана или ее значение имеет значение	пустой строки,
     * то в процессе аутентификации не делается проверки на существование учетной записи.
     */
    public static final String ACTIVE_DIRECTORY_SERVER = "active-directory.server";

    /**
     * OU или DC Active Directory Server.
     */
    public static final String ACTIVE_DIRECTORY_SEARCH_BASE = "active-directory.search-base";

    /**
     * Учетная запись администратора.
     */
    public static final String ACTIVE_DIRECTORY_USERNAME = "active-directory.username";

    /**
     * Setting key for the password of the Active Directory account named by
     * ACTIVE_DIRECTORY_USERNAME.
     */
    public static final String ACTIVE_DIRECTORY_PASSWORD = "active-directory.password";

    /**
     * Домен, который в случае, если пользователь вводит только сам логин, а домен не указан, добавляется при проверке.
     */
    public static final String ACTIVE_DIRECTORY_DEFAULT_DOMAIN = "active-directory.default-domain";

    /**
     * Включение/выключение процедуры синхронизации групп пользователя JAAS с БД.
     */
    public static final String ENABLE_USER_GROUP_SYNCHRONIZATION = "enable-user-group-synchronization";

    /**
     * Включение/выключение установки масок доступности полей аудита для каждой та
     */
    public static final String ENABLE_USER_GROUPS_TRANSFER_TO_MODEL = "enable-user-groups-transfer-to-model";
    
    /**
     * Setting key that switches off column control.
     */
    public static final String DISABLE_COLUMN_CONTROL = "disable-column-control";
    
    /**
     * Настройка специальных сервлетов, вынесенных в отдельный jar (см. приложение Исключение сервлетов)
     */
    public static final String DISABLED_SERVLETS = "disabled-servlets";
    
    /**
     * Настройка включающая проверку совместимости приложения с сервером
     */
    public static final String ENABLE_APP_COMPATIBILITY_CHECK = "enable-app-compatibility-check";
    
    /**
     * Настройка включающая таймаут сессии Servlet API (Http сессии)
     */
    public static final String ENABLE_SERVLET_HTTP_SESSION_TIMEOUT = "enable-servlet-http-session-timeout";

    /**
     * Включает механизм преобразования произвольных XML тегов в ключ/значение в java коде из файлов настроек.
     * см. {@link ru.fentetec.platform.core.container.util.internal.Transformer}{@link ru.fentetec.platform.core.container.util.internal.transform.XMLTypeTransformer}
     */
    public static final String ENABLE_JAVA_XMLTYPE_TRANSFORM = "enable-java-xmltype-transform";
    
    /**
     * Настройка включающая альтернативное решение конвертации объекта oracle.sql.ARRAY в объект HashMap,
     * с помощью oracle.sql.ARRAY.getDescriptor(), oracle.sql.ARRAYDescriptor.getMetaData().getColumnName(i) по имени пакета 
     * на помощи DBMS_XMLGEN.convert(XMLTYPE varchar, long number).
     * см. {@link ru.fentetec.platform.core.container.dao.util.JavaDbmsXmlgenJdbcClient#convert(ARRAY, Class<T>)}
     */
    public static final String ENABLE_JAVA_DBMSXMLGEN_CONVERT = "enable-java-dbmsxmlgen-convert";
    
    /**
     * Позволяет установить java версию реализации для старого хранимого пакета DBMS_LOB для oracle версии до 11g 
     * dbms_lob.substr(blob, integer, integer) повторяет ошибку dbmslob.clb_to_blob и для больших blob (255 > blob < 2000) интегратора
     * отдает HEXADECIMAL соответсвующий BASE-64, которая работает в виде BASE-64, но печалит разработчика.  
     * несмотря на то, что на хранимый пакет DBMS_LOB завязано в системе только одно место, будем предоставлять все же возможность - 
     * включить java реализацию для oracle версии до 11g
     */
    public static final String ENABLE_JAVA_DBMSLOB_CONVERT = "enable-java-dbmslob-convert";
    
    /**
     * Настройка для работы с CoreStatementFilterInterceptor
     * позволит для всех авторизации пользователя на видах через платформу применять 
     * CoreStatementFilterInterceptor
     */
    public static final String PROCESS_ONLY_BINDPARAMETER_FILTER = "process.only.bindparameter.filter";

    /**
     * Настройка для изменения длины сессии, если форма открыта.
     * Измеряется в секундах.
     */
    @Deprecated
    public static final String FORM_LONG_SESSION = "form.long.session";
    
    /**
     * Setting key choosing the web API implementation; the three constants below are its accepted
     * names.
     */
    public static final String SETTING_WEB_API_IMPL = "web.api.impl";
    public static final String WEB_API_IMPL_NAME_PROXY = "proxy";
    public static final String WEB_API_IMPL_NAME_APP_SERVER = "appserver";
    public static final String WEB_API_IMPL_NAME_CBR = "cbr";

    /**
     * Указывает без учета каких БП создавать список атрибутов для видов.
     */
    public static final String IGNORE_BUSINESS_APPLICATION_SETTING = "ignore.business.application";
    /**
     * При попадании сюда, это значит, что jaas должен взять правила для jdbc из CoreOracleJDBCLoginModule
     */
    public static final String DEFAULT_JDBC_LOGIN_CONFIG = "CoreOracleJDBCLoginModule";
    
    /**
     * Определяет JAAS конфигурацию для авторизации
     */
    public static final String JAAS_CONFIG_SETTING = "core.jaas.config.name";
    /**
     * Fully qualified class name read once by SessionContextFactory; the class needs a
     * (ContextBackend, String) constructor or the default SessionContext is used instead.
     */
    public static final String SESSION_CONTEXT_CLASS = "session-context-class";
    /**
     * Для формирования JAAS конфигурации, используемой механизмами авторизации Tomcat.
     * Определяет список имён правил в цепочке authentication для JAAS конфигурации.
     */
    public static final String CHAIN_WEB_AUTH_SETTING ="core.web.auth.chain.names";
    /**
     * Same role as CHAIN_WEB_AUTH_SETTING, but lists the rule names for the choice part of the
     * JAAS configuration.
     */
    public static final String CHOICE_WEB_AUTH_SETTING ="core.web.auth.choice.names";
}
