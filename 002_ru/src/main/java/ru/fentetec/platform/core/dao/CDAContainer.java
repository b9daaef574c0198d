/*
 * Holds one process-wide container built from the cda-settings.xml file found through
 * Configurator. initalize shuts down any previous instance, parses the file, registers a
 * DatabaseUnit per alias and sets up TransactionContext. It then has every SessionFactoryBuilder
 * listener build its factory inside an established transaction context and fires the initialized
 * event. shutdown fires the shutdown event and drops the instance, get fails until initalize has
 * succeeded, and check opens and validates one connection per defined database type of each unit.
 */
package ru.fentetec.platform.core.dao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.fentetec.platform.configuration.Configurator;
import ru.fentetec.platform.core.dao.datasource.ConnectionFactory;
import ru.fentetec.platform.core.dao.datasource.DataSourceLookup;
import ru.fentetec.platform.core.dao.event.ContainerInitializedEvent;
import ru.fentetec.platform.core.dao.event.ContainerInitializedEventListener;
import ru.fentetec.platform.core.dao.event.ContainerShutdownEvent;
import ru.fentetec.platform.core.dao.event.ContainerShutdownEventListener;
import ru.fentetec.platform.core.dao.event.EventUtil;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Класс конфигурации cda окружения.
 */
public class CDAContainer {

    /**
     * Set only by initalize and cleared only by shutdown; get throws while it is null.
     */
    private static CDAContainer instance;
    private static ILogger log = Logger.getLogger(CDAContainer.class);
    /**
     * Root element of the settings document; static, and replaced each time a container is
     * constructed.
     */
    private static Element cdaConfig;

    private static final String CDA_SETTINGS_FILE_DEFAULT_NAME = "cda-settings.xml";
    /**
     * In seconds, as Connection.isValid expects.
     */
    private static final int VALIDATE_CONNECTION_TIMEOUT = 3;

    /**
     * Читает файл конфигурации и инициализирует контейнер.
     */
    public static void initalize() {
        // Re-initialization first fires the shutdown event, so existing listeners, such as session
        // factory holders, can close what they built before new ones are made.
        if (instance != null) {
            shutdown();
        }
        File f = Configurator.getSettingsAsFile(CDA_SETTINGS_FILE_DEFAULT_NAME);
        if (f != null && f.exists()) {
            // Assigned before the factories are built and the event is fired, so code they run can
            // reach the container through get().
            instance = new CDAContainer(f);
            buildSessionFactories();
            fireContainerInitializedEvent();
        } else {
            // The instance stays null here, even when a previous container existed, because it was
            // already shut down above.
            throw new RuntimeException("File not found: " + CDA_SETTINGS_FILE_DEFAULT_NAME);
        }
    }

    public static CDAContainer get() {
        if (instance == null) {
            throw new AssertionError("No CDA container initalized");
        }
        return instance;
    }

    /**
     * Останавливает контейнер.
     */
    public static void shutdown() {

        if (instance == null) {
            return;
        }
        fireContainerShutdownEvent();
        instance = null;
    }

    private Map<String, DatabaseUnit> dbuMap = new HashMap<>();
    private Class<?> dataSourceAdminServletClass;

    private CDAContainer(File descriptionFile) {
        // false turns off DTD validation; the resolver below still supplies the DTD whenever the
        // parser resolves an external entity.
        SAXReader reader = new SAXReader(false);
        reader.setEntityResolver(new EntityResolver() {

            private static final String DTD_NAME = "cda-settings.dtd";

            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                InputStream is = Thread.currentThread().getContextClassLoader().
                        getResourceAsStream(DTD_NAME);
                if (is == null) {
                    throw new IOException(DTD_NAME + " not found in resource path!");
                }
                return new InputSource(is);
            }
        });
        try {
            Document cdaConfigDoc = reader.read(descriptionFile);
            // The root has to be stored before the two initializers, which read it. Any failure is
            // rethrown as a RuntimeException, and initalize then never assigns the instance.
            cdaConfig = cdaConfigDoc.getRootElement();
            initializeDatabases();
            initializeTransactionContext();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает единицу базы данных по ее alias
     *
     * @param alias - строковый ключ
     * @return юнит
     */
    public DatabaseUnit getDatabaseUnit(String alias) {
        // An unknown alias throws instead of returning null.
        DatabaseUnit dsu = dbuMap.get(alias);
        if (dsu == null) {
            throw new IllegalArgumentException("No database unit found by alias " + alias);
        }
        return dsu;
    }

    /**
     * Возвращает все единицы баз данных.
     *
     * @return - коллекция юнитов
     */
    public Collection<DatabaseUnit> getDatabaseUnits() {
        // Returns a copy, so callers cannot change the container's map through it.
        return new LinkedList<>(dbuMap.values());
    }

    /**
     * Выдает все базы данных
     *
     * @return - стрим баз данных
     */
    public Stream<Database> getAllDatabases() {
        return getDatabaseUnits().stream()
                .flatMap(DatabaseUnit::getDatabases);
    }

    /**
     * Проверяет подключение к БД, определенную в конфиге.
     */
    public void check() {
        // Connections are opened inside an established transaction context, which is revoked even
        // when a check throws.
        TransactionContext.establish();
        try {
            for (DatabaseUnit dbu : getDatabaseUnits()) {
                for (DatabaseType t : DatabaseType.values()) {
                    if (dbu.hasDatabaseDefined(t)) {
                        checkConnection(dbu, t);
                    }
                }
            }
        } finally {
            TransactionContext.revoke();
        }
    }

    public Class<?> getDataSourceAdminServletClass() {
        return dataSourceAdminServletClass;
    }

    public void setDataSourceAdminServletClass(Class<?> servletClass) {
        dataSourceAdminServletClass = servletClass;
    }

    private void initializeDatabases() {
        try {
            // The top-level lookup class is required, and a missing element fails initialization
            // through the catch below. It is created with its no-argument constructor and is the
            // default for every group.
            Element element = cdaConfig.element("data-source-lookup-class");
            DataSourceLookup dslDefault = (DataSourceLookup) Class.forName(element.getTextTrim()).newInstance();
            element = cdaConfig.element("connection-factory-class");
            // The connection factory is optional; when the element is absent, each DatabaseUnit
            // receives null.
            ConnectionFactory cf = element == null ? null : (ConnectionFactory) Class.forName(element.getTextTrim()).newInstance();
            List<Element> dbuEls = cdaConfig.elements("database-units");
            for (Element dbuElement : dbuEls) {
                DataSourceLookup dsl = dslDefault;
                // A database-units group can override the lookup class for its own units.
                Element dslElem = dbuElement.element("data-source-lookup-class");
                if (dslElem != null) {
                    dsl = (DataSourceLookup) Class.forName(dslElem.getTextTrim()).newInstance();
                }
                Iterator<?> i = dbuElement.elementIterator("database-unit");
                while (i.hasNext()) {
                    element = (Element) i.next();
                    String alias = element.attributeValue("alias");
                    DatabaseUnit dsu = new DatabaseUnit(dsl, cf, element);
                    // A repeated alias replaces the earlier unit.
                    dbuMap.put(alias, dsu);
                }
                // Called once per database-units group, after that group's units are created.
                DatabaseType.setDefault(dbuElement.attributeValue("defaultDatabaseType"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void initializeTransactionContext() {
        // The transaction-manager-lookup-class element is required; without it initialization
        // fails.
        TransactionContext.initialize(cdaConfig.element("transaction-manager-lookup-class").getTextTrim());
    }

    private static void buildSessionFactories() {
        TransactionContext.establish();
        try {
            // If one builder throws, the remaining builders are not run. The context is still
            // revoked, and the exception leaves initalize after the instance has already been set.
            for (SessionFactoryBuilder builder : EventUtil.getListeners(SessionFactoryBuilder.class)) {
                builder.buildSessionFactory();
            }
        } finally {
            TransactionContext.revoke();
        }
    }

    private static void fireContainerInitializedEvent() {
        ContainerInitializedEvent event = new ContainerInitializedEvent();
        for (ContainerInitializedEventListener listener : EventUtil.getListeners(ContainerInitializedEventListener.class)) {
            listener.onContainerInitialized(event);
        }
    }

    private static void fireContainerShutdownEvent() {
        ContainerShutdownEvent event = new ContainerShutdownEvent();
        for (ContainerShutdownEventListener listener : EventUtil.getListeners(ContainerShutdownEventListener.class)) {
            listener.onContainerShutdown(event);
        }
    }

    /**
     * Logs the URL on success, and an error when no connection is returned, the connection is
     * invalid or an SQLException occurs. Nothing is thrown, and any opened connection is closed.
     */
    private void checkConnection(DatabaseUnit dbu, DatabaseType type) {
        Connection cn = null;
        try {
            cn = dbu.openConnection(type);
            if (cn == null || !cn.isValid(VALIDATE_CONNECTION_TIMEOUT)) {
                log.error("Database access error occurs.");
            } else {
                log.info("Connected to " + cn.getMetaData().getURL());
            }
        } catch (SQLException e) {
            log.error("Database access error occurs. " + e.getMessage());
        } finally {
            try {
                if (cn != null) { //Close the connection
                    cn.close();
                }
            } catch (SQLException e) {
                log.error("Database access error occurs. " + e.getMessage());
            }
        }
    }
}
