/*
 * Swaps the stream binding and Blob reading of the parent BLOB descriptor for plain byte arrays.
 * On binding, the attribute's JavaType unwraps the value to byte[] and passes it to setBytes. On
 * reading, getBytes supplies the array and the JavaType wraps it back. The type code and friendly
 * name are inherited unchanged from the parent.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;

import ru.fentetec.platform.hibernate.type.BlobTypeCustomDescriptor;

/**
 * BLOB attributes on PostgreSQL, where they are stored in bytea columns: values are bound with
 * setBytes and read with getBytes, whatever the Java side holds (byte[], Blob). Type code and
 * name are those of the Oracle BLOB descriptor.
 */
public class BlobToByteaTypeCustomDescriptor extends BlobTypeCustomDescriptor {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance. The descriptor has no fields, so one object can serve every mapping that
     * uses it.
     */
    public static final BlobToByteaTypeCustomDescriptor INSTANCE = new BlobToByteaTypeCustomDescriptor();

    @Override
    public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
        // BasicBinder sends null values to its own null binding, so these doBind overrides only
        // receive non-null values.
        return new BasicBinder<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
                // Unwrapping to byte[] puts the whole value in one array in memory, so a Blob is
                // read in full before the statement runs.
                st.setBytes(index, javaType.unwrap(value, byte[].class, options));
            }

            @Override
            protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
                st.setBytes(name, javaType.unwrap(value, byte[].class, options));
            }
        };
    }

    @Override
    public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
        // The extractor reads raw bytes. Turning them into the attribute's Java form is left to
        // the JavaType.
        return new BasicExtractor<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                // getBytes returns null for a SQL NULL, and that null is handed to wrap as it is.
                return javaType.wrap(rs.getBytes(paramIndex), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
                // Indexed and named variants read OUT parameters of callable statements in the
                // same way.
                return javaType.wrap(statement.getBytes(index), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
                return javaType.wrap(statement.getBytes(name), options);
            }
        };
    }
}
