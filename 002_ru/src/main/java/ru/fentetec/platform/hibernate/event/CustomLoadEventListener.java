/*
 * Load listener that loads an entity from the database and, when the entity's actual runtime type
 * maps to a different persister than the one requested, loads it again with that persister. It
 * also records association fetches in the statistics. loadEntityByPersistser does each load and
 * unwraps any proxy, so callers get the implementation object.
 */
package ru.fentetec.platform.hibernate.event;

import org.hibernate.event.internal.DefaultLoadEventListener;
import org.hibernate.event.spi.LoadEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.stat.spi.StatisticsImplementor;

/**
 * Собственный Listener загрузки, догружающий сущность персистером её фактического типа
 */

public class CustomLoadEventListener extends DefaultLoadEventListener {

    @Override
    protected Object loadFromDatasource(LoadEvent event, EntityPersister persister) {
        Object entity = loadEntityByPersistser(event, persister, event.getInstanceToLoad());

        // Only single-table persisters are rechecked, and null results or proxies are returned as
        // they were loaded.
        if ( persister instanceof SingleTableEntityPersister &&
                entity != null &&
                !(entity instanceof HibernateProxy)
        ) {
            // Passing null as the entity name makes the session resolve the persister from the
            // instance itself.
            EntityPersister persisterLoadedEntity = event.getSession().getEntityPersister(
                    null,
                    entity
            );

            // For example, a request for a base entity whose row turns out to be a subclass is
            // loaded again as that subclass, with the first result passed as the instance to load
            // into.
            if (!persisterLoadedEntity.getEntityName().equals(persister.getEntityName()))
                entity = loadEntityByPersistser(event, persisterLoadedEntity, entity);
        }

        final StatisticsImplementor statistics = event.getSession().getFactory().getStatistics();
        if ( event.isAssociationFetch() && statistics.isStatisticsEnabled() ) {
            statistics.fetchEntity( event.getEntityClassName() );
        }

        return entity;
    }

    private Object loadEntityByPersistser(LoadEvent event, EntityPersister persister, Object entity) {
        Object loadedEntity = persister.load(
                event.getEntityId(),
                entity,
                event.getLockOptions(),
                event.getSession(),
                event.getReadOnly()
        );

        // getImplementation initializes the proxy if needed and returns the real object behind it.
        if (loadedEntity instanceof HibernateProxy)
            loadedEntity = ((HibernateProxy)loadedEntity).getHibernateLazyInitializer().getImplementation();
        return loadedEntity;
    }
}
