/*
 * Contract for a pluggable provider that accepts an SQL dialect through its Predicate test,
 * rewrites queries for collection parameters, and reads or binds collection values over JDBC.
 */
package ru.fentetec.platform.business.runtime.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Predicate;

public interface NestedTableService extends Predicate<Object> {

    String transformQueryString(String queryString, String paramName, String typeName);

    @Deprecated
    Object[] nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException;

    Object[] nullSafeGet(ResultSet rs, int position, Object owner) throws SQLException;

    void nullSafeSet(PreparedStatement st, NestedTable<?, ?> value, int index, String type) throws SQLException;

}
