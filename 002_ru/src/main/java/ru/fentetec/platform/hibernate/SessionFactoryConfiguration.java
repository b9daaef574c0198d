/*
 * Gathers settings, annotated classes, mapping documents and mapping resources.
 * configureAndBuildSessionFactory then turns them into a SessionFactory, taking a connection as
 * its argument. The nested Provider hands out configuration instances.
 */
package ru.fentetec.platform.hibernate;

import java.sql.Connection;
import java.util.Properties;

import ru.fentetec.platform.hibernate.proxy.EntityNotFoundDelegate;

public interface SessionFactoryConfiguration {
    void setGenerateStatistics(boolean isEnabled);

    void setHibernateProxyLoad(boolean isEnabled);

    void setCacheSize(int cacheSize);

    void setEntityNotFoundDelegate(EntityNotFoundDelegate entityNotFoundDelegate);

    void addProperties(Properties properties);

    void addAnnotatedClass(Class<?> annotatedClass);

    SessionFactory configureAndBuildSessionFactory(Connection confConn);

    interface Provider {
        SessionFactoryConfiguration get();
    }

    void addDocument(String document);

    void loadMappingResource(String mappingResource);
}
