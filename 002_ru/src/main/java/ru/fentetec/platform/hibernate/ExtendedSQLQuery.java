/*
 * Adds to SQLQuery a default method that calls addSynchronizedEntityClass for each array element
 * in order and returns this for chaining.
 */
package ru.fentetec.platform.hibernate;

@Deprecated
public interface ExtendedSQLQuery extends SQLQuery {

	default ExtendedSQLQuery addSynchronizedEntityClasses(Class<?>[] entityClasses) {
		for (Class<?> entityClass : entityClasses) {
			addSynchronizedEntityClass(entityClass);
		}
		return this;
	}

}
