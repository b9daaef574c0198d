/*
 * Adds native-SQL operations to Query: mapping result aliases to entities or typed scalars,
 * declaring synchronized entity classes and checking named parameters.
 */
package ru.fentetec.platform.hibernate;

public interface SQLQuery extends Query {
    public SQLQuery addEntity(String alias, Class<?> entityClass);

    public SQLQuery addSynchronizedEntityClass(Class<?> entityClass);

    public SQLQuery addScalar(String columnAlias, Class<?> type);

    public SQLQuery addScalar(String columnAlias, StandardBasicTypes type);

    public boolean hasParameter(String name);
}
