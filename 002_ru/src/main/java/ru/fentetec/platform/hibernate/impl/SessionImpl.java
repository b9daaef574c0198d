/*
 * Implements the platform Session by delegating to one SessionWrapper, which is also the Hibernate
 * session used by QueryServiceImpl. Most methods forward directly. The rest reach into the
 * wrapper's factory, JDBC coordinator or persisters for dialect, connection, cache and table-name
 * information.
 */
package ru.fentetec.platform.hibernate.impl;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.Cache;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;

import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.SQLTransformer;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SpecialEntity;

/**
 * Session wrapper
 */
public class SessionImpl implements Session {

	private SessionWrapper sw;

	public SessionImpl(SessionWrapper sw) {
		this.sw = sw;
	}

	public SessionWrapper getHibernateSessionWrapper() {
		return sw;
	}

	@Override
	public boolean isOpen() {
		return sw.isOpen();
	}

	@Override
	public void flush() {
		sw.flush();
	}

	@Override
	public void clear() {
		sw.clear();
	}

	@Override
	public void close() {
		sw.close();
	}

	@Override
	public <T extends SpecialEntity> T loadOrGet(Class<T> clasz, Class<? extends T> entityClass, Serializable id,
			boolean exactly) {
		return sw.loadOrGet(clasz, entityClass, id, exactly);
	}

	@Override
	public void refreshById(Serializable id) {
		sw.refreshById(id);
	}

	@Override
	public void refreshByClass(Class<? extends SpecialEntity> cls) {
		sw.refreshByClass(cls);
	}

	@Override
	public void addExpiredEntity(SpecialEntity entity) {
		sw.addExpiredEntity(entity);
	}

	@Override
	public void evictExpiredEntities() {
		sw.evictExpiredEntities();
	}

	@Override
	public DMLReturningQuery createDMLReturningQuery(String queryString, SQLTransformer... transformer) {
		// sw itself is passed as the SessionImplementor, and the dialect comes from the factory's
		// JDBC services.
		sw.getTransactionCoordinator().pulse();
		SessionFactoryImplementor sf = sw.getSessionFactory();
		return QueryServiceImpl.createDMLReturningQuery(queryString, sw,
				new SQLDialectImpl(sf.getJdbcServices().getDialect()), transformer);
	}

	@Override
	public Connection getConnection() {
		// Returns the raw physical connection held by the logical connection, not a wrapper around
		// it.
		return sw.getJdbcCoordinator().getLogicalConnection().getPhysicalConnection();
	}

	@Override
	public SQLDialect getSQLDialect() {
		// A new stateless adapter is built on every call around the factory's dialect.
		return new SQLDialectImpl(sw.getSessionFactory().getJdbcServices().getDialect());
	}

	@Override
	public void afterTransactionCompletion(boolean successful) {
		sw.afterTransactionCompletion(successful, false);
	}

	@Override
	public void evict(Object object, boolean needRefresh) {
		sw.evict(object, needRefresh);
	}

	@Override
	public void evictClasses(Class<? extends SpecialEntity>... classes) {
		sw.evictClasses(classes);
	}

	@Override
	public void evictQueryCacheRegion(String regionName) {
		// The query cache belongs to the factory, so this region is evicted for every session, not
		// only this one.
		Cache cache = sw.getSessionFactory().getCache();
		cache.evictQueryRegion(regionName);
	}
	
	@Override
	public String getEntityTableName(String entityName) {
		EntityPersister entityPersister = sw.getEntityPersister(entityName, null);
		if (entityPersister instanceof AbstractEntityPersister) {
			AbstractEntityPersister persister = (AbstractEntityPersister) entityPersister;
			String tableName = persister.getTableName();
			// Trace: a table name of app."ORDERS" o is cut at the space to app."ORDERS", then
			// taken after the last dot as "ORDERS", and the quotes are removed to give ORDERS.
			// With no dot, lastIndexOf gives -1 and the whole name is kept. Persisters that are
			// not AbstractEntityPersister give null.
			if (tableName.indexOf(" ") >= 0) {
				tableName = tableName.substring(0, tableName.indexOf(" "));
			}
			return tableName.substring(tableName.lastIndexOf(".") + 1, tableName.length()).replace("\"", "");
		}
		return null;
	}

	@Override
	public void abortBatch() {
		// Aborts only the current batch of this session's JDBC coordinator.
		sw.getJdbcCoordinator().abortBatch();
	}
}
