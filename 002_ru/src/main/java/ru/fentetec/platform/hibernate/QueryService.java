/*
 * Declares Session-scoped data access, where each method takes the Session to act on. Its methods
 * create named, HQL, SQL, extended SQL and cancelable queries or a Blob. Others get, load, save,
 * update, delete, refresh and lock entities, some with a LockMode, or apply SQLTransformers to SQL
 * text.
 */
package ru.fentetec.platform.hibernate;

import java.io.Serializable;
import java.sql.Blob;

public interface QueryService {

    Query getNamedQuery(String name, Session session);
	
	Query createQuery(String hql, Session session);

	SQLQuery createSQLQuery(String sql, Session session);

	/**
	 * The transformers are varargs, so a call may pass none.
	 */
	ExtendedSQLQuery createExtendedSQLQuery(String sql, Session session, SQLTransformer...transformers);

	@Deprecated
	SQLQueryCancelable createSQLQueryCancelable(String sql, Session session);

	Blob createBlob(byte[] data, Session session);

	<T> T get(Class<T> entityClass, Serializable id, Session session);

	<T> T get(Class<T> entityClass, Serializable id, LockMode lockMode, Session session);

	<T> T load(Class<T> entityClass, Serializable id, Session session);

	void save(Object entity, Session session);

	void update(Object entity, Session session);

	void delete(Object entity, Session session);

	void refresh(Object entity, Session session);

	void refresh(Object entity, LockMode lockMode, Session session);

	void lock(Object entity, LockMode lockMode, Session session);

	String applyTransformers(String sql, Session session, SQLTransformer[] transformers);
}
