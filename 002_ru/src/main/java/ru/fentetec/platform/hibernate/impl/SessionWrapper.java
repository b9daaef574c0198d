/*
 * Wraps a Hibernate session delegate and keeps a per-session map from entity keys to SpecialEntity
 * instances, which loadOrGet consults before it falls back to the delegate's load or get. Entities
 * enter the map through loadOrGet and save. They leave it through evict, evictClasses, the
 * expired-entity list drained at each flush, and clear. Leaving the map flags an entity with
 * setNeedRefresh$(true), and an initialized one is also evicted from the delegate. The cache size
 * limit and the proxy-load mode are read once from the factory configuration in the constructor.
 * Close deregisters the delegate from SessionManager before closing it.
 */
package ru.fentetec.platform.hibernate.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.event.spi.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.query.sql.spi.NativeQueryImplementor;

import ru.fentetec.platform.core.dao.SessionManager;
import ru.fentetec.platform.hibernate.SpecialEntity;

public class SessionWrapper extends SessionDelegatorBaseImpl implements  EventSource {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; in that case the limit stays 0 and proxy loading stays off.
     */
    private SessionFactoryImpl factory = null;

    /**
     * Compared with the map size in resetIfLimitExceeded; a value above 0 also makes close clear
     * the cache first.
     */
    private int                cacheSizeLimit = 0;

    /**
     * When true, non-exact loadOrGet calls use load, which may return an uninitialized proxy,
     * instead of get.
     */
    private boolean            entityLoadMode = false;

    /**
     * Filled by addExpiredEntity, removed from the cache with a refresh flag on every flush, and
     * dropped by clear.
     */
    private List<SpecialEntity> expiredEntities = new ArrayList<>(); 

    
    /**
     * Keys are built from the identifier and the persister of the entity's persistent class, so a
     * proxy and its real instance map to the same key.
     */
    private class SpecialEntityCache {

		private class ClassMap extends HashMap<EntityKey, SpecialEntity> {

            private static final long serialVersionUID = 1L;

            /**
             * Removes the entry and, when asked, flags and evicts the removed value from the
             * delegate.
             */
            public SpecialEntity remove(EntityKey key, boolean needRefresh) {
				SpecialEntity value = super.remove(key);
				checkAndEvict(value, needRefresh);
				return value;
			}

            /**
             * Uninitialized proxies are neither flagged nor evicted from the delegate; a null
             * value, meaning the key was absent, is ignored.
             */
            public void checkAndEvict(SpecialEntity value, boolean needRefresh) {
            	if ((value !=null) && (needRefresh) && (Hibernate.isInitialized(value))){
					value.setNeedRefresh$(true);
					delegate.evict(value);
				}
            }
        }
		
        private ClassMap _map = new ClassMap();

        /**
         * Returns null when nothing is cached for this id and class.
         */
        public SpecialEntity get(Serializable id, Class<?> entityClass) {
            EntityPersister entityPersister = getEntityPersister(entityClass.getName(), null);
            EntityKey entityKey = generateEntityKey(id, entityPersister);
            return _map.get(entityKey);
        }

		public void put(SpecialEntity entity, Class<?> entityClass) {
			EntityPersister entityPersister = getEntityPersister(entityClass.getName(), null);
			EntityKey entityKey = generateEntityKey(entity.getIdentifier(), entityPersister);
			_map.put(entityKey, entity);
		}
        
        /**
         * Uses getEntityClass, so a proxy is keyed by its persistent class rather than by its
         * generated subclass.
         */
        public void put(SpecialEntity entity) {
            put(entity,  getEntityClass(entity));
        }

		public void remove(SpecialEntity entity, boolean needRefresh) {
			
			Class<?> entityClass = getEntityClass(entity);
			EntityPersister entityPersister = getEntityPersister(entityClass.getName(), null);
			EntityKey entityKey = generateEntityKey(entity.getIdentifier(), entityPersister);
			_map.remove(entityKey, needRefresh);
		}

		/**
		 * Flags every cached entity, initialized or not, but leaves delegate eviction to the
		 * caller; SessionWrapper.clear clears the delegate afterwards.
		 */
		public void clear() {
			
			for (SpecialEntity entity : _map.values()) {
				entity.setNeedRefresh$(true);	
			}
			
			_map.clear();
		}
    }

	/**
	 * For a Hibernate proxy, the lazy initializer gives the mapped class; otherwise the runtime
	 * class is used.
	 */
	private static Class<?> getEntityClass(SpecialEntity entity) {
		if (entity instanceof HibernateProxy) {
			return ((HibernateProxy) entity).getHibernateLazyInitializer().getPersistentClass();
		}
		return entity.getClass();
	}
    
    private SpecialEntityCache cache = new SpecialEntityCache();

    SessionWrapper(SessionImplementor session, SessionFactoryImpl factory) {
        super(session);

        this.factory = factory;

        if (this.factory != null && this.factory.getConfiguration() != null) {
            cacheSizeLimit = this.factory.getConfiguration().getCacheSize();
            entityLoadMode = this.factory.getConfiguration().isHibernateProxyLoad();
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        if (iface.equals(SessionWrapper.class)) {
            return iface.cast(this);
        } else if (iface.equals(Session.class)) {
            return iface.cast(this);
        } else
            return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) {
        if (iface.equals(SessionWrapper.class)) {
            return true;
        } else if (iface.equals(Session.class)) {
            return true;
        }
        return false;
    }

    /**
     * Cache first; on a miss, or when exactly is set and the cached object is an uninitialized
     * proxy, goes to the delegate. Example: proxy mode on, exactly false, miss, so load returns a
     * proxy and caches it. A later call with exactly true finds that proxy uninitialized and
     * reloads with get.
     */
    public <T extends SpecialEntity> T loadOrGet(Class<T> clasz, Class<? extends T> entityClass, Serializable id, boolean exactly) {
        if (id == null) {
            throw new ObjectNotFoundException(id, clasz.toString());
        }

        // A local copy, so a ClassCastException disables proxy loading for this call only.
        boolean entityLoad = entityLoadMode;

        T object = null;

        try {
            //the cache may hold a proxy object for the reverse side of a oneToOne reference,
            //so the proxy can't be cast into the child type and we get ClassCastException
            object = clasz.cast(cache.get(id, entityClass));
        } catch (ClassCastException e) {
            //don't use proxy
            entityLoad = false;
        }

        if (object == null || (exactly && !Hibernate.isInitialized(object))) {
            try {
                if (entityLoad && !exactly)
                    object = clasz.cast(load(entityClass, id));
                else
                    object = clasz.cast(get(entityClass, id));
            } catch (ClassCastException e) {
                //skip
            }
            // A failed cast leaves object null and ends here, as does an id the delegate cannot
            // find.
            if (object == null) {
                throw new ObjectNotFoundException(id, clasz.toString());
            }

            cache.put(object, entityClass);
        }

        return object;
    }

    /**
     * Matches subclasses too, through isAssignableFrom. Removing through the iterator keeps the
     * loop valid after checkAndEvict has flagged and evicted the entity.
     */
    public void evictClasses(Class<? extends SpecialEntity>... classes) {
        if (classes.length == 0)
            throw new IllegalArgumentException();

        Iterator<SpecialEntity> itr = cache._map.values().iterator();
        while (itr.hasNext()) {
            SpecialEntity entity = itr.next();
            Class<?> entityClass = getEntityClass(entity);
            
            for (Class<? extends SpecialEntity> cls : classes) {
                if(cls.isAssignableFrom(entityClass)){
					cache._map.checkAndEvict(entity, true);
                    itr.remove();
                    break;
                }
            }
        }
    }
    
    public void evictExpiredEntities() {
    	Iterator<SpecialEntity> entities = expiredEntities.iterator();
    	while (entities.hasNext()) {
    		SpecialEntity entity = entities.next();
    		// Entities not in the map are only dropped from the list; nothing is evicted from the
    		// delegate for them.
    		cache.remove(entity, true);
    		entities.remove();
    	}
    }

    /**
     * Flush comes first so pending changes are written before the delegate and the cache are
     * emptied.
     */
    public void reset() {
        flush();
        clear();
    }

    /**
     * Example: a limit of 100 with 101 entries flushes and clears; with a limit of 0, any
     * non-empty cache triggers a reset.
     */
    public void resetIfLimitExceeded() {
        if (cacheSizeLimit < cache._map.size())
            reset();
    }

    public void addExpiredEntity(SpecialEntity entity){
    	expiredEntities.add(entity);
    }
    
    /**
     * The finally block drains the expired list even when the delegate flush throws.
     */
    @Override
    public void flush() throws HibernateException {
    	try {
    		delegate.flush();
		} finally {
			evictExpiredEntities();
		}
    }

    @Override
    public void close() throws HibernateException {
        // Deregisters before closing; the cache is cleared only when a positive limit is
        // configured.
        SessionManager.get().getSessions().remove(delegate);
        if (cacheSizeLimit > 0) {
            clear();
        }
        delegate.close();
    }

    @Override
    public void evict(Object object) throws HibernateException {
        // The single-argument form always requests a refresh flag.
        evict(object, true);
    }

    /**
     * A SpecialEntity reaches the delegate's evict only if it is cached and initialized; other
     * objects go straight to the delegate.
     */
    public void evict(Object object, boolean needRefresh) throws HibernateException {
        if (object instanceof SpecialEntity) {
            cache.remove((SpecialEntity) object, needRefresh);
        } else {
            delegate.evict(object);
        }
    }

    @Override
    public Object save(Object object) throws HibernateException {
        // Caching happens after the delegate assigns the identifier that the cache key needs; if
        // save throws, nothing is cached.
        Object id = delegate.save(object);

        if (object instanceof SpecialEntity) {
            cache.put((SpecialEntity) object);
        }

        return id;
    }

    @Override
    public Object save(String entityName, Object object) throws HibernateException {
        Object id = delegate.save(entityName, object);

        if (object instanceof SpecialEntity) {
            cache.put((SpecialEntity) object);
        }

        return id;
    }

    /**
     * Compares identifiers only, across all entity classes, and flags the first match in hash
     * iteration order without removing it.
     */
    public void refreshById(Serializable id) {
        for (EntityKey key : cache._map.keySet()) {
            if (key.getIdentifier().equals(id)) {
                cache._map.get(key).setNeedRefresh$(true);
                return;
            }
        }
    }

    /**
     * Flags matching initialized entities but keeps them cached and attached to the delegate.
     */
    public void refreshByClass(Class<? extends SpecialEntity> cls) {
    	Iterator<SpecialEntity> itr = cache._map.values().iterator();
    	
    	while (itr.hasNext()) {
    		SpecialEntity entity = itr.next();
			if(Hibernate.isInitialized(entity) && cls.isAssignableFrom(getEntityClass(entity))){
				entity.setNeedRefresh$(true);
			}
		}
    }

    @Override
    public void clear() {
        // The wrapper cache is flagged first, then the expired list and the delegate are emptied.
        cache.clear();
        expiredEntities.clear();
        delegate.clear();
    }

    @Override
    public NativeQueryImplementor createNativeQuery(String queryString) throws HibernateException {
        // Pulses the transaction coordinator, then builds the query through QueryServiceImpl with
        // a dialect wrapper taken from the factory's JDBC services.
        getTransactionCoordinator().pulse();
        SessionFactoryImplementor sf = getSessionFactory();
        return QueryServiceImpl.createSQLQuery(queryString, this, new SQLDialectImpl(sf.getJdbcServices().getDialect()));
    }

    /**
     * Lets TriggerServiceImpl reach the configuration through the session.
     */
    SessionFactoryImpl getSessionFactoryImpl() {
        return factory;
    }

}
