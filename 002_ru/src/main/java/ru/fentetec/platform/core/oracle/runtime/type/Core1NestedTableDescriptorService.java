/*
 * Adapts platform NestedTable values to Oracle collection types. test accepts Oracle result sets
 * and statements, as judged by CompatibilityChecker, and SQL dialects whose database is ORACLE.
 * The nullSafeGet overloads read a collection column as an Object[] by name or by position.
 * nullSafeSet binds a table, or a typed NULL, under a given SQL type name. transformQueryString
 * rewrites each occurrence of a named parameter into table(cast(...)), so a bound collection can
 * be queried like a table.
 */
package ru.fentetec.platform.core.oracle.runtime.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;

import ru.fentetec.platform.business.runtime.type.NestedTable;
import ru.fentetec.platform.business.runtime.type.NestedTableService;
import ru.fentetec.platform.core.oracle.runtime.CompatibilityChecker;
import ru.fentetec.platform.hibernate.SQLDialect;

public class Core1NestedTableDescriptorService implements NestedTableService {

    @Override
    public boolean test(Object object) {
        if (object instanceof ResultSet) {
            return CompatibilityChecker.check((ResultSet) object);
        } else if (object instanceof PreparedStatement) {
            return CompatibilityChecker.check((PreparedStatement) object);
        } else if (object instanceof SQLDialect) {
            return ((SQLDialect) object).getDatabase() == SQLDialect.Database.ORACLE;
        } else {
            return false;
        }
    }

    @Override
    public Object[] nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        OracleResultSet ors = rs.unwrap(OracleResultSet.class);
        // Only the first entry of names is read.
        ARRAY array = ors.getARRAY(names[0]);
        // Returns null when the driver gives no ARRAY or when wasNull reports SQL NULL; otherwise
        // the elements come back as an Object[].
        return array == null || ors.wasNull() ? null : (Object[]) array.getArray();
    }

    @Override
    public Object[] nullSafeGet(ResultSet rs, int position, Object owner) throws SQLException {
        OracleResultSet ors = rs.unwrap(OracleResultSet.class);
        ARRAY array = ors.getARRAY(position);
        return array == null || ors.wasNull() ? null : (Object[]) array.getArray();
    }

    @Override
    public void nullSafeSet(PreparedStatement st, NestedTable<?, ?> table, int index, String typeName) throws SQLException {
        OraclePreparedStatement ops = st.unwrap(OraclePreparedStatement.class);
        // A missing table and a table that reports SQL null both bind a NULL of the named ARRAY
        // type.
        if (table == null || table.isNull_booleanValue()) {
            // TODO не использовать OracleTypes
            ops.setNull(index, OracleTypes.ARRAY, typeName);
        } else {
            OracleConnection oc = ops.getConnection().unwrap(OracleConnection.class);
            // The collection is created through the unwrapped OracleConnection from the SQL type
            // name and the table's elements.
            ARRAY array = oc.createARRAY(typeName, table.toArray());
            ops.setARRAY(index, array);
        }
    }

    @Override
    public String transformQueryString(String queryString, String paramName, String typeName) {
        // Each $ in the parameter name is escaped once, because the same text is used in the
        // pattern and in the replacement, where a bare $ would mean a group reference.
        String paramNameForRegex = ":" + paramName.replace("$", "\\$");
        // A non-word character is required on both sides, so :ids does not match inside :idsX, and
        // an occurrence at the very start or end of the string is left unchanged.
        String regex = String.format("([\\W]+)(%s)([\\W]+)", paramNameForRegex);
        // Example: in "where x in (:ids)" with type NUM_TBL, group 1 is " (" and group 3 is ")",
        // which gives "where x in (table(cast(:ids as NUM_TBL)))".
        String replacement =  String.format("$1table(cast(%s as %s))$3", paramNameForRegex, typeName);
        return queryString.replaceAll(regex, replacement);
    }
}
