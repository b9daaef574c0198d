/*
 * Makes CLOB-typed attributes travel as plain strings. The binder unwraps each value to String for
 * setString, and the extractor reads getString and lets the JavaType wrap the text. getBinder is
 * overridden to return that binder directly, so ClobJdbcType never gets to pick one of its own
 * stream or Clob binding strategies.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;

/**
 * CLOB attributes on PostgreSQL, where they are stored in text columns: values are bound with
 * setString and read with getString, whatever the Java side holds (String, Clob, char[]).
 */
public class ClobToVarcharTypeCustomDescriptor extends ClobJdbcType {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance. The descriptor keeps no state of its own.
     */
    public static final ClobToVarcharTypeCustomDescriptor INSTANCE = new ClobToVarcharTypeCustomDescriptor();

    /**
     * Overrides the parent's CLOB binder, and getBinder below returns this binder for every value.
     */
    @Override
    protected <X> BasicBinder<X> getClobBinder(final JavaType<X> javaType) {
        return new BasicBinder<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
                // Unwrapping to String loads the whole text into memory, so a Clob is read
                // completely before it is bound.
                st.setString(index, javaType.unwrap(value, String.class, options));
            }

            @Override
            protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
                st.setString(name, javaType.unwrap(value, String.class, options));
            }
        };
    }

    @Override
    public <X> ValueBinder<X> getBinder(JavaType<X> javaType) {
        // Returns getClobBinder's binder unconditionally, so every value goes through setString
        // whatever the binding options are.
        return getClobBinder(javaType);
    }

    @Override
    public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
        return new BasicExtractor<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                // getString returns null for a SQL NULL, and wrap receives that null unchanged.
                return javaType.wrap(rs.getString(paramIndex), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
                // Indexed and named variants do the same for OUT parameters of callable
                // statements.
                return javaType.wrap(statement.getString(index), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
                return javaType.wrap(statement.getString(name), options);
            }
        };
    }
}
