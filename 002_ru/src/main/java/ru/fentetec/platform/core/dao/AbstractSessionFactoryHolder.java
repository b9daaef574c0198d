/*
 * Builds a session factory for one database unit and closes it when the container shuts down.
 * buildSessionFactory opens a connection of the default database type and gets a
 * SessionFactoryConfiguration from the first ServiceLoader provider. It hands a Configuration
 * wrapper around that configuration to the doBuildSessionFactory hook, builds the factory from the
 * connection, stores it through setSessionFactory and then calls afterBuildSessionFactory.
 * Subclasses decide where the factory is kept, and onContainerShutdown reads it back through
 * getSessionFactory.
 */
package ru.fentetec.platform.core.dao;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.dao.event.ContainerShutdownEvent;
import ru.fentetec.platform.core.dao.event.ContainerShutdownEventListener;
import ru.fentetec.platform.hibernate.HibernateMapReader;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.SessionFactoryConfiguration;
import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegate;

/**
 * Базовый класс держателя sessionFactory.
 * <p>Настроечный класс получается через {@link ServiceLoader} от первого найденного
 * провайдера {@link SessionFactoryConfiguration.Provider}.</p>
 */
abstract public class AbstractSessionFactoryHolder implements SessionFactoryBuilder, ContainerShutdownEventListener {

    /**
     * Returning null makes buildSessionFactory skip the whole build.
     */
    protected abstract DatabaseUnit getDatabaseUnit();

    protected abstract SessionFactory getSessionFactory();

    protected abstract void setSessionFactory(SessionFactory sessionFactory);

    @Override
    public void buildSessionFactory() {
        if (getDatabaseUnit() != null) {
            try {
                // DatabaseType.getDefault is set by CDAContainer from the defaultDatabaseType
                // attribute while it reads its settings.
                Connection cn = getDatabaseUnit().openConnection(DatabaseType.getDefault());
                SessionFactoryConfiguration sessionFactoryConfiguration = getSessionFactoryConfiguration();
                // The hook runs before configureAndBuildSessionFactory, so settings and mappings
                // it adds through the wrapper are part of the built factory.
                doBuildSessionFactory(new Configuration(sessionFactoryConfiguration));
                setSessionFactory(sessionFactoryConfiguration.configureAndBuildSessionFactory(cn));
                afterBuildSessionFactory();
            } catch (Exception e) {
                // Any failure reaches the caller as a RuntimeException wrapping the cause; if it
                // happens before setSessionFactory, no factory is stored.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Loads providers through the class loader of the Provider interface and returns the result of
     * the first one found. Further providers are ignored, and IllegalStateException is thrown when
     * none is registered.
     */
    private SessionFactoryConfiguration getSessionFactoryConfiguration() {

        ServiceLoader<SessionFactoryConfiguration.Provider> sl = ServiceLoader.load(SessionFactoryConfiguration.Provider.class,
                SessionFactoryConfiguration.Provider.class.getClassLoader());

        for (Iterator iterator = sl.iterator(); iterator.hasNext(); ) {
            SessionFactoryConfiguration.Provider p = (SessionFactoryConfiguration.Provider) iterator.next();
            return p.get();
        }
        throw new IllegalStateException("SessionFactoryConfiguration provider not found!");
    }

    /**
     * Конфигурирует sessionFactory
     *
     * @param configuration конфигурация
     */
    protected void doBuildSessionFactory(Configuration configuration) {
    }

    /**
     * Выполняется после конфигурирования sessionFactory и присвоения его в getSessionFactory()
     */
    protected void afterBuildSessionFactory() {
    }

    @Override
    public void onContainerShutdown(ContainerShutdownEvent event) {
        // A null factory, as when no build took place, is left alone.
        SessionFactory factory = getSessionFactory();
        if (factory != null) {
            factory.close();
        }
    }

    /**
     * Обеспечивает простейшее получение хибернатного маппинга из xml.
     */
    public static class Configuration {

        /**
         * The same object the holder builds the factory from afterwards, so each setter here
         * affects that factory.
         */
        private SessionFactoryConfiguration sessionFactoryConfiguration;
        /**
         * Created on the first loadMappingResource call; readMappings relies on that call having
         * happened.
         */
        private HibernateMapReader mapReader;

        /**
         * Package-private, so only code in this package, such as the holder, creates the wrapper.
         */
        Configuration(SessionFactoryConfiguration sessionFactoryConfiguration) {
            this.sessionFactoryConfiguration = sessionFactoryConfiguration;
        }

        /**
         * @param resourceName - путь до файла конфигурации
         */
        public void loadMappingResource(String resourceName) throws Exception {
            // On first use, registers the long_version typedef from an inline mapping before any
            // resource is loaded, so loaded mappings can refer to that type name.
            if (mapReader == null) {
                mapReader = new HibernateMapReader(sessionFactoryConfiguration);
                mapReader.processMappingAsString(
                                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                        "<hibernate-mapping>\n" +
                                        "<typedef name=\"long_version\" class=\"ru.fentetec.platform.hibernate.type.LongVersionType\"/>\n" +
                                        "</hibernate-mapping>"
                );
            }
            mapReader.loadMappingResource(resourceName);
        }

        /**
         * Включает статистику
         */
        public void enableStatisticsGeneration() {
            Properties props = new Properties();
            props.put("hibernate.generate_statistics", "true");
            sessionFactoryConfiguration.addProperties(props);
        }

        public void readMappings() {
            mapReader.readMappings();
        }

        public void readMappings(String resourceName) {
            mapReader.readMappings(resourceName);
        }

        /**
         * настраивает размер кэша
         *
         * @param size - размер
         */
        public void setCacheSize(int size) {
            sessionFactoryConfiguration.setCacheSize(size);
        }

        /**
         * настраивает возможность работы с хибернатными ленивыми прокси-объектами
         *
         * @param enabled - включено прокисирование
         */
        public void setHibernateProxyLoad(boolean enabled) {
            sessionFactoryConfiguration.setHibernateProxyLoad(enabled);
        }

        /**
         * настраивает генерацию статистики.
         *
         * @param enabled - включена генерация
         */
        public void setGenerateStatistics(boolean enabled) {
            sessionFactoryConfiguration.setGenerateStatistics(enabled);
        }

        /**
         * Определяет делегат, генерирующий нужную ошибку в случае отсутствия сущности.
         *
         * @param delegate - делегат
         */
        public void setEntityNotFoundDelegate(EntityNotFoundDelegate delegate) {
            sessionFactoryConfiguration.setEntityNotFoundDelegate(delegate);
        }

        /**
         * Добавляет аннотированный класс
         *
         * @param annotatedClass - аннотированный класс
         */
        public void addAnnotatedClass(Class<?> annotatedClass) {
            sessionFactoryConfiguration.addAnnotatedClass(annotatedClass);
        }

    }
}
