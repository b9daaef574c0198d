package ru.fentetec.platform.hibernate.cfg;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import org.hibernate.CustomEntityDirtinessStrategy;
import org.hibernate.DuplicateMappingException;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

import ru.fentetec.platform.configuration.Configurator;
import ru.fentetec.platform.hibernate.HibernateConnectionProvider;
import ru.fentetec.platform.hibernate.HibernateMapReader;
import ru.fentetec.platform.hibernate.SessionFactoryConfiguration;
import ru.fentetec.platform.hibernate.impl.SessionFactoryImpl;
import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegate;
import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegateWrapper;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Класс инициализации конфигурации сесcии для hibernate
 *
 */

public class CommonConfiguration implements SessionFactoryConfiguration {
    private static final ILogger LOG = Logger.getLogger(CommonConfiguration.class);

    /**
     * Наименование файла настроек hibernate по умолчанию
     */
    private static final String HIBERNATE_SETTINGS_FILE_DEFAULT_NAME = "hibernate.cfg.xml";

    /**
     * Наименование дефолтного файла настроек кэша по умолчанию
     */
    private static final String EHCACHE_SETTINGS_FILE_DEFAULT_NAME = "ehcache.xml";

    /**
     * Имя свойства с путём к файлу настроек кэша
     */
    private final String NET_SF_EHCACHE_CONFIGURATION_RESOURCE_NAME="net.sf.ehcache.configurationResourceName";
    /**
     * Static and shared by every configuration instance, and never pruned here, so each built
     * factory stays reachable.
     */
    private static List<SessionFactory> factories = new ArrayList<>();
    private boolean generateStatistics = false;
    private boolean hibernateProxyLoad = false;
    private int cacheSize = 0;

    /**
     * Each instance owns one Configuration, so all added classes, documents and properties
     * accumulate until configure runs.
     */
    private Configuration cfg = new Configuration(new BootstrapServiceRegistryBuilder().applyIntegrator(new MetadataCapture()).build());

    /**
     * Mapping model of the last session factory built from this configuration; Hibernate keeps it
     * (with the meta attributes of the mapping files) only while it builds the factory.
     */
    private volatile Metadata metadata;

    private class MetadataCapture implements Integrator {
        @Override
        public void integrate(Metadata metadata, BootstrapContext bootstrapContext, SessionFactoryImplementor sessionFactory) {
            CommonConfiguration.this.metadata = metadata;
        }

        @Override
        public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        }
    }

    public boolean isGenerateStatistics() {
        return generateStatistics;
    }

    @Override
    public void setGenerateStatistics(boolean generateStatistics) {
        this.generateStatistics = generateStatistics;
    }

    public boolean isHibernateProxyLoad() {
        return hibernateProxyLoad;
    }

    @Override
    public void setHibernateProxyLoad(boolean hibernateProxyLoad) {
        this.hibernateProxyLoad = hibernateProxyLoad;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    @Override
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    @Override
    public ru.fentetec.platform.hibernate.SessionFactory configureAndBuildSessionFactory(Connection connection) {
        try {
            HibernateConnectionProvider.setConnection(connection);
            SessionFactory factory = configure().buildSessionFactory();
            // Removing before adding keeps one entry per factory when equals reports an existing
            // one, instead of listing it twice.
            factories.remove(factory);
            factories.add(factory);
            // Statistics are switched after the build, so the flag set before this call takes
            // effect on the new factory.
            factory.getStatistics().setStatisticsEnabled(generateStatistics);
            return new SessionFactoryImpl((SessionFactoryImplementor) factory, this);
        } finally {
            HibernateConnectionProvider.setConnection(null);
        }
    }

    /**
     * Инициализация конфигурации и настроек для hibernate
     *
     * @return Конфигурация с настройками
     */
    private Configuration configure() {

        Properties extraProperties = new Properties();

        // Если установлена возможность кастомной стратегии грязности, то получаем её и добавляем в экстра настроечные свойства
		Iterator iterator = ServiceLoader.load(CustomEntityDirtinessStrategy.class).iterator();
        // Only the first service found is used; any further implementations are ignored.
        if (iterator.hasNext()) {
            CustomEntityDirtinessStrategy cedf = (CustomEntityDirtinessStrategy) iterator
                    .next();
            extraProperties.put("hibernate.entity_dirtiness_strategy", cedf);
        }

		// Если задан файл ehcache, то добавляет его в переменную что бы  hibernate  его учитывал
        try {
            // Any failure to resolve the ehcache URL falls back to the bare default name, so
            // configuration never stops here.
            String nsecrnValue =
                    Configurator.getSettingsAsUrl(EHCACHE_SETTINGS_FILE_DEFAULT_NAME)
                            .toURI()
                            .toString();
            extraProperties.put(NET_SF_EHCACHE_CONFIGURATION_RESOURCE_NAME, nsecrnValue);
        } catch (Exception e) {
            extraProperties.put(NET_SF_EHCACHE_CONFIGURATION_RESOURCE_NAME, EHCACHE_SETTINGS_FILE_DEFAULT_NAME);
        }

        // Загружаются полученные экстра настройки
        addProperties(extraProperties);

        // Создаёт Mapper , который загружает конфигурационный класс для последующего использования
        new HibernateMapReader(this);

        // Возвращает конфигурацию, настроенную по файлу настроек hibernate
        return cfg.configure(Configurator.getSettingsAsUrl(HIBERNATE_SETTINGS_FILE_DEFAULT_NAME));
    }

    public static List<SessionFactory> getFactories() {
        return factories;
    }

    // region DEFAULT overrides
    @Override
    public void addAnnotatedClass(Class<?> annotatedClass) {
        cfg.addAnnotatedClass(annotatedClass);
    }

    @Override
    public void setEntityNotFoundDelegate(
            EntityNotFoundDelegate entityNotFoundDelegate) {
        cfg.setEntityNotFoundDelegate(
                new EntityNotFoundDelegateWrapper(entityNotFoundDelegate));
    }

    /**
     * добавление свойств
     * @param properties добавляемые свойства
     */
    @Override
    public void addProperties(Properties properties) {
        cfg.addProperties(properties);
    }

    /**
     * Mapping of the entity in the last session factory built; null before the first build or for
     * an unknown entity.
     */
    public PersistentClass getClassMapping(String entityName) {
        Metadata built = metadata;
        return built == null ? null : built.getEntityBinding(entityName);
    }

    @Override
    public void addDocument(String xml) {
        // Uses the platform default charset, so non-ASCII mapping text depends on the JVM
        // encoding.
        cfg.addInputStream(new ByteArrayInputStream(xml.getBytes()));
    }
    // endregion

    /**
     * добавляет описание мапппинга
     * @param resourceName описание
     */
    @Override
    public void loadMappingResource(String resourceName) {
        try {
            // A duplicate mapping is only logged, letting the same resource be loaded twice
            // without failing the build.
            cfg.addInputStream(Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName));
        } catch (DuplicateMappingException e) {
            LOG.warn("Duplicate mapping resources found " + resourceName);
        }
    }

}
