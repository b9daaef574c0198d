/*
 * Wraps a Hibernate SessionFactoryImplementor together with the platform configuration. It opens
 * platform sessions and registers event listeners in the factory's EventListenerRegistry.
 * openSession places the caller's JDBC connection in a static slot of HibernateConnectionProvider
 * only while the session is being opened, begins a transaction and records the new session in the
 * SessionManager. appendEventListener and enableFlushOnSave change listener groups of the whole
 * factory, not of one session.
 */
package ru.fentetec.platform.hibernate.impl;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.hibernate.EmptyInterceptor;
import org.hibernate.SessionBuilder;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.event.internal.DefaultSaveEventListener;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PersistContext;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;

import ru.fentetec.platform.core.dao.ConnectionReleaseMode;
import ru.fentetec.platform.core.dao.SessionManager;
import ru.fentetec.platform.hibernate.HibernateConnectionProvider;
import ru.fentetec.platform.hibernate.HibernateListener;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.SessionInterceptor;
import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;
import ru.fentetec.platform.hibernate.event.CustomFlushEntityEventListener;
import ru.fentetec.platform.hibernate.event.CustomLoadEventListener;
import ru.fentetec.platform.hibernate.event.ReplaceOriginalStrategySuperClassEventListener;

public class SessionFactoryImpl implements SessionFactory {

	private SessionFactoryImplementor sessionFactory;
	private CommonConfiguration configuration = null;

	public SessionFactoryImpl(SessionFactoryImplementor sessionFactory, CommonConfiguration configuration) {
		this.sessionFactory = sessionFactory;
		this.configuration = configuration;
	}

	public CommonConfiguration getConfiguration() {
		return configuration;
	}

	public org.hibernate.SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/**
	 * Any other iface also receives this object, which throws ClassCastException unless this
	 * object is an instance of it; isWrapperFor returns false for such types.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.equals(SessionFactoryImpl.class))
			return iface.cast(this);
		if (iface.equals(SessionFactory.class))
			return iface.cast(this);
		if (iface.equals(org.hibernate.SessionFactory.class))
			return iface.cast(sessionFactory);
		return iface.cast(this);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (iface.equals(SessionFactoryImpl.class))
			return true;
		if (iface.equals(SessionFactory.class))
			return true;
		if (iface.equals(org.hibernate.SessionFactory.class))
			return true;
		return false;
	}

	@Override
	public void close() {
		sessionFactory.close();
	}

	@Override
	public Session openSession(SessionInterceptor sessionInterceptor, Supplier<Connection> connectionSupplier,
			ConnectionReleaseMode crm) {
		// withOptions gives a per-session builder, so the interceptor below applies only to this
		// session.
		SessionBuilder builder = sessionFactory.withOptions();
		if (sessionInterceptor != null) {
			// Dirty flushes and saves both go to onChange with the entity's state and property
			// names. Its boolean goes back to Hibernate, which reads it as whether the state array
			// was modified.
			builder.interceptor(new EmptyInterceptor() {
				private static final long serialVersionUID = 6969884247209689414L;

				@Override
				public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState,
						Object[] previousState, String[] propertyNames, Type[] types) {
					return sessionInterceptor.onChange(entity, currentState, propertyNames);
				}

				@Override
				public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames,
						Type[] types) {
					return sessionInterceptor.onChange(entity, state, propertyNames);
				}
			});
		}
		// The supplier is called exactly once, before the session opens. The finally resets the
		// slot to null whether opening succeeds or throws.
		HibernateConnectionProvider.setConnection(connectionSupplier.get());
		try {
			SessionImplementor si = (SessionImplementor) builder.openSession();
			SessionWrapper sw = new SessionWrapper(si, this);
			// A returned session therefore always has a transaction already begun.
			sw.beginTransaction();
			Session ss = new SessionImpl(sw);
			// Keyed by the Hibernate SessionImplementor, so code that holds only the Hibernate
			// session can find the platform wrapper.
			SessionManager.get().getSessions().put(si, ss);
			return ss;
		} finally {
			HibernateConnectionProvider.setConnection(null);
		}
	}

	@Override
	public void appendEventListener(HibernateListener listener) {
		EventListenerRegistry registry = getEventListenerRegistry();
		// Each of the eight event types gets its own HibernateEventInterceptor instance around the
		// same listener.
		registry.getEventListenerGroup(EventType.PRE_INSERT).appendListener(new HibernateEventInterceptor(listener));
		registry.getEventListenerGroup(EventType.POST_INSERT).appendListener(new HibernateEventInterceptor(listener));
		registry.getEventListenerGroup(EventType.PRE_UPDATE).appendListener(new HibernateEventInterceptor(listener));
		registry.getEventListenerGroup(EventType.POST_UPDATE).appendListener(new HibernateEventInterceptor(listener));
		registry.getEventListenerGroup(EventType.PRE_DELETE).appendListener(new HibernateEventInterceptor(listener));
		registry.getEventListenerGroup(EventType.POST_DELETE).appendListener(new HibernateEventInterceptor(listener));
		registry.getEventListenerGroup(EventType.POST_LOAD).appendListener(new HibernateEventInterceptor(listener));
		registry.getEventListenerGroup(EventType.FLUSH_ENTITY).appendListener(new HibernateEventInterceptor(listener));
		// The duplication strategy is added before the custom listener is appended, so it is
		// already in effect for that append; LOAD below follows the same order. Calling this
		// method again repeats every append.
		registry.getEventListenerGroup(EventType.FLUSH_ENTITY)
				.addDuplicationStrategy(new ReplaceOriginalStrategySuperClassEventListener());
		registry.getEventListenerGroup(EventType.FLUSH_ENTITY).appendListener(new CustomFlushEntityEventListener());
		registry.getEventListenerGroup(EventType.LOAD)
				.addDuplicationStrategy(new ReplaceOriginalStrategySuperClassEventListener());
		registry.getEventListenerGroup(EventType.LOAD).appendListener(new CustomLoadEventListener());
	}

	@Override
	public void enableFlushOnSave() {
		EventListenerRegistry registry = getEventListenerRegistry();
		// Clearing the group removes every existing SAVE listener, so this subclass becomes the
		// only one.
		registry.getEventListenerGroup(EventType.SAVE).clear();
		registry.getEventListenerGroup(EventType.SAVE).appendListener(new DefaultSaveEventListener() {
			private static final long serialVersionUID = -2674299361615181643L;

			// flushes the session before an identity insert that is not delayed
			@Override
			protected Object performSaveOrReplicate(Object entity, EntityKey key, EntityPersister persister,
					boolean useIdentityColumn, PersistContext context, EventSource source,
					final boolean requiresImmediateIdAccess) {

				// shouldDelayIdentityInserts is true only outside a transaction when the id is not
				// needed at once. With inTxn true, as in sessions from openSession, it is false
				// and every identity-column save flushes the session first.
				boolean inTxn = source.getTransactionCoordinator().isTransactionActive();
				boolean shouldDelayIdentityInserts = !inTxn && !requiresImmediateIdAccess;
				if (useIdentityColumn && !shouldDelayIdentityInserts) {
					source.flush();
				}
				return super.performSaveOrReplicate(entity, key, persister, useIdentityColumn, context, source,
						requiresImmediateIdAccess);
			}

		});
	}

	private EventListenerRegistry getEventListenerRegistry() {
		return sessionFactory.getServiceRegistry().getService(EventListenerRegistry.class);
	}
}
