/*
 * Exchanges timestamp values with the driver as LocalDateTime, while the attribute side still
 * works with java.sql.Timestamp. Binding unwraps the value to Timestamp, takes its local date-time
 * and hands that to setObject. Extraction requests a LocalDateTime from the driver and rebuilds a
 * Timestamp with toTimestamp before the JavaType wraps it. Both conversions read and build the
 * fields in the JVM default zone, so the wall-clock value, down to nanoseconds, is preserved.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.TimestampJdbcType;

/**
 * TIMESTAMP (and TIME) values on PostgreSQL, exchanged with the driver as
 * java.time.LocalDateTime: the columns are "timestamp without time zone", and a local date-time
 * keeps the driver from shifting the value by the JVM's zone offset.
 */
public class TimestampPgTypeDescriptor extends TimestampJdbcType {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance. The descriptor keeps no per-use state.
     */
    public static final TimestampPgTypeDescriptor INSTANCE = new TimestampPgTypeDescriptor();

    @Override
    public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
        return new BasicBinder<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
                // Timestamp.toLocalDateTime keeps the year, month, day, hours, minutes, seconds
                // and nanos as seen in the default zone. The driver therefore receives the
                // wall-clock value with no offset applied.
                st.setObject(index, javaType.unwrap(value, Timestamp.class, options).toLocalDateTime());
            }

            @Override
            protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
                // Same conversion for named parameters of callable statements.
                st.setObject(name, javaType.unwrap(value, Timestamp.class, options).toLocalDateTime());
            }
        };
    }

    @Override
    public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
        return new BasicExtractor<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                // The driver is asked for LocalDateTime rather than Timestamp. A SQL NULL yields
                // null, which toTimestamp passes through.
                return javaType.wrap(toTimestamp(rs.getObject(paramIndex, LocalDateTime.class)), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
                // OUT parameters, by index or by name, use the same conversion.
                return javaType.wrap(toTimestamp(statement.getObject(index, LocalDateTime.class)), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
                return javaType.wrap(toTimestamp(statement.getObject(name, LocalDateTime.class)), options);
            }
        };
    }

    /**
     * Null-safe conversion used by every extract path. Timestamp.valueOf reads the fields in the
     * default zone, which reverses what the binder did.
     */
    private static Timestamp toTimestamp(LocalDateTime value) {
        return value == null ? null : Timestamp.valueOf(value);
    }
}
