/*
 * Creates native SQL, HQL and named queries and performs entity CRUD and locking for the platform
 * Session by unwrapping it to the underlying Hibernate session on every call. Native SQL can first
 * pass through caller-supplied transformers and then the dialect's select rewriting. Extended
 * queries then also go through every PostCreateQueryService found by ServiceLoader: each may
 * rewrite the SQL, and after the query exists each post-processes it. The static factories take an
 * already open SessionImplementor and are called from SessionImpl.
 */
package ru.fentetec.platform.hibernate.impl;

import java.io.Serializable;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.sql.internal.NativeQueryImpl;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.sql.spi.NativeQueryImplementor;

import ru.fentetec.platform.hibernate.DMLReturningQuery;
import ru.fentetec.platform.hibernate.ExtendedSQLQuery;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.PostCreateQueryService;
import ru.fentetec.platform.hibernate.Query;
import ru.fentetec.platform.hibernate.QueryService;
import ru.fentetec.platform.hibernate.QueryWrapper;
import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.SQLQueryCancelable;
import ru.fentetec.platform.hibernate.SQLQueryWrapper;
import ru.fentetec.platform.hibernate.SQLTransformer;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.util.HibernateUtil;

public class QueryServiceImpl implements QueryService {
	
	/**
	 * Filled once, during class initialization, in the order ServiceLoader yields providers. That
	 * order is used by both passes in createExtendedSQLQuery, and the list is shared by all
	 * instances.
	 */
	private static List<PostCreateQueryService> postCreateQueryServices = new ArrayList<>();
	
	static {
		ServiceLoader.load(PostCreateQueryService.class).forEach(postCreateQueryServices::add);
	}

	public static NativeQueryImplementor createSQLQuery(String sql, SessionImplementor session, SQLDialect dialect) {
		session.getFactory();
		// A null transformer array makes applyTransformers return the SQL unchanged, so only the
		// dialect rewriting applies.
		return new NativeQueryImpl<>(transform(sql, dialect, (SQLTransformer[]) null), session);

	}

	@Override
	public SQLQuery createSQLQuery(String sql, Session session) {
		// Unlike the extended variant, this one applies neither transformers nor dialect
		// rewriting; the SQL reaches Hibernate as given.
		return new SQLQueryWrapper(getHibernateSession(session).createNativeQuery(sql));
	}

	@Override
	public String applyTransformers(String sql, Session session, SQLTransformer[] transformer) {
		// Runs the transformers only; the dialect's transformSelectString is not applied here,
		// unlike in transform.
		return applyTransformers(session.getSQLDialect(), sql, transformer);
	}

	@Override
	public SQLQueryCancelable createSQLQueryCancelable(String sql, Session session) {
		// The local class captures the session argument, so cancel calls cancelQuery on the
		// session that created this query, not on the query object.
		class SQLQueryCancelableWrapper extends SQLQueryWrapper implements SQLQueryCancelable {
			SQLQueryCancelableWrapper(NativeQuery inner) {
				super(inner);
			}

			@Override
			public void cancel() {
				QueryServiceImpl.this.getHibernateSession(session).cancelQuery();
			}
		}
		return new SQLQueryCancelableWrapper(getHibernateSession(session).createNativeQuery(sql));
	}

	@Override
	public ExtendedSQLQuery createExtendedSQLQuery(String sql, Session session, SQLTransformer... transformer) {
		// The SQL goes through the transformers, then the dialect, then each post service in turn,
		// so each service sees the output of the one before it.
		String sqlTransform = transform(sql, session.getSQLDialect(), transformer);
		// Keyed by service so that the second pass can give each service the PostResult of its own
		// first pass.
		Map<PostCreateQueryService, PostCreateQueryService.PostResult> data = new HashMap<>();
		for (PostCreateQueryService postCreateQueryService : postCreateQueryServices) {
			PostCreateQueryService.PostResult result = postCreateQueryService.post(sqlTransform);
			sqlTransform = result.getSql();
			data.put(postCreateQueryService, result);
		}
		ExtendedSQLQueryImpl query = new ExtendedSQLQueryImpl(
				getHibernateSession(session).createNativeQuery(sqlTransform));
		// The second pass runs only after the native query exists, in the same order as the first.
		for (PostCreateQueryService postCreateQueryService : postCreateQueryServices) {
			postCreateQueryService.post(query, data.get(postCreateQueryService));
		}
		return query;
	}

	public static DMLReturningQuery createDMLReturningQuery(String sql, SessionImplementor session, SQLDialect dialect,
			SQLTransformer... transformer) {
		session.getFactory();
		return new DMLReturningQueryImpl(
				new DMLReturningHibernateQueryImpl(transform(sql, dialect, transformer), session));
	}

	/**
	 * Transformers run first and the dialect rewrites their combined output.
	 */
	private static String transform(String sql, SQLDialect dialect, SQLTransformer... transformer) {
		return dialect.transformSelectString(applyTransformers(dialect, sql, transformer));
	}

	/**
	 * Null array elements are skipped and each transformer receives the previous one's output, so
	 * [a, null, b] yields b(a(sql)). A null or empty array returns the SQL unchanged.
	 */
	private static String applyTransformers(SQLDialect dialect, String transformedSql, SQLTransformer[] transformer) {
		if (transformer != null) {
			for (int i = 0; i < transformer.length; i++) {
				if (transformer[i] != null) {
					transformedSql = transformer[i].transformQueryString(dialect, transformedSql);
				}
			}
			return transformedSql;
		} else {
			return transformedSql;
		}
	}

	@Override
	public Query getNamedQuery(String queryName, Session session) {
		return new QueryWrapper(getHibernateSession(session).getNamedQuery(queryName));
	}

	@Override
	public Query createQuery(String queryString, Session session) {
		return new QueryWrapper(getHibernateSession(session).createQuery(queryString));
	}

	@Override
	public Blob createBlob(byte[] value, Session session) {
		return getHibernateSession(session).getLobHelper().createBlob(value);
	}

	@Override
	public <T> T get(Class<T> clasz, Serializable id, Session session) {
		// Class.cast passes null through, so a missing row gives null rather than an exception.
		return clasz.cast(getHibernateSession(session).get(clasz, id));
	}

	@Override
	public <T> T get(Class<T> clasz, Serializable id, LockMode lockMode, Session session) {
		return clasz.cast(getHibernateSession(session).get(clasz, id, HibernateUtil.getHibernateLockMode(lockMode)));
	}

	@Override
	public <T> T load(Class<T> clasz, Serializable id, Session session) {
		return clasz.cast(getHibernateSession(session).load(clasz, id));
	}

	@Override
	public void save(Object object, Session session) {
		getHibernateSession(session).save(object);
	}

	@Override
	public void update(Object object, Session session) {
		getHibernateSession(session).update(object);
	}

	@Override
	public void delete(Object object, Session session) {
		getHibernateSession(session).delete(object);
	}

	@Override
	public void refresh(Object object, Session session) {
		getHibernateSession(session).refresh(object);
	}

	@Override
	public void refresh(Object object, LockMode lockMode, Session session) {
		getHibernateSession(session).refresh(object, HibernateUtil.getHibernateLockMode(lockMode));
	}

	@Override
	public void lock(Object object, LockMode lockMode, Session session) {
		getHibernateSession(session).lock(object, HibernateUtil.getHibernateLockMode(lockMode));
	}

	/**
	 * Every Session passed to this service must be a SessionImpl; any other implementation throws
	 * ClassCastException. The returned SessionWrapper is used directly as the Hibernate session.
	 */
	private org.hibernate.Session getHibernateSession(Session session) {
		return ((SessionImpl) session).getHibernateSessionWrapper();
	}
}
