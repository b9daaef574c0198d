/*
 * Lets Hibernate go on seeing DATE values as java.sql.Date while the driver receives and returns
 * LocalDate. Binding unwraps the attribute to java.sql.Date, converts it with toLocalDate and
 * passes the result to setObject. Extraction asks the driver for a LocalDate, turns it back into
 * java.sql.Date through toDate, and lets the JavaType wrap that. Both conversions use the JVM
 * default zone, so a date written and read back keeps the same year, month and day.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaType;
import org.hibernate.type.descriptor.jdbc.BasicBinder;
import org.hibernate.type.descriptor.jdbc.BasicExtractor;
import org.hibernate.type.descriptor.jdbc.DateJdbcType;

/**
 * DATE columns on PostgreSQL, exchanged with the driver as java.time.LocalDate. A date has no
 * time zone, and passing it as LocalDate keeps the driver from shifting it by the JVM's zone
 * offset, as it may with java.sql.Date.
 */
public class LocalDatePgTypeDescriptor extends DateJdbcType {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance. The descriptor holds no state.
     */
    public static final LocalDatePgTypeDescriptor INSTANCE = new LocalDatePgTypeDescriptor();

    @Override
    public <X> ValueBinder<X> getBinder(final JavaType<X> javaType) {
        return new BasicBinder<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
                // Date.toLocalDate takes the year, month and day as seen in the JVM default zone.
                // That is the zone Date.valueOf uses on the way back, so the calendar date
                // survives the round trip.
                st.setObject(index, javaType.unwrap(value, Date.class, options).toLocalDate());
            }

            @Override
            protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
                // Same conversion for named parameters of callable statements.
                st.setObject(name, javaType.unwrap(value, Date.class, options).toLocalDate());
            }
        };
    }

    @Override
    public <X> ValueExtractor<X> getExtractor(final JavaType<X> javaType) {
        return new BasicExtractor<X>(javaType, this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected X doExtract(ResultSet rs, int paramIndex, WrapperOptions options) throws SQLException {
                // getObject with LocalDate.class asks the driver for a java.time value directly. A
                // SQL NULL comes back as null and stays null through toDate.
                return javaType.wrap(toDate(rs.getObject(paramIndex, LocalDate.class)), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
                // Index-based and name-based OUT parameters are read with the same LocalDate
                // conversion.
                return javaType.wrap(toDate(statement.getObject(index, LocalDate.class)), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
                return javaType.wrap(toDate(statement.getObject(name, LocalDate.class)), options);
            }
        };
    }

    /**
     * Null-safe conversion shared by all three extract paths. Date.valueOf builds midnight of that
     * day in the JVM default zone.
     */
    private static Date toDate(LocalDate value) {
        return value == null ? null : Date.valueOf(value);
    }
}
