/*
 * Hibernate user type that maps a NestedTable subclass to a SQL ARRAY column. Reads and writes are
 * delegated to NestedTableService implementations, which ServiceLoader finds when the class loads;
 * for each call the first service whose test accepts the ResultSet or PreparedStatement does the
 * work. Subclasses supply the concrete table through newNestedTable and returnedClass, and the
 * generic code uses these to build, fill and cast values. Caching, merging and snapshot copies all
 * go through NestedTable.copy.
 */
package ru.fentetec.platform.business.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

import ru.fentetec.platform.business.runtime.type.NestedTable;
import ru.fentetec.platform.business.runtime.type.NestedTableService;

public abstract class NestedTableDescriptor<J extends NestedTable<?,?>> implements UserType<J> {

    /**
     * Filled once by the static initializer below; iteration follows ServiceLoader order, so when
     * several services accept the same statement, the earliest one wins.
     */
    private static final Collection<NestedTableService> services = new ArrayList<>();

    static {
        ServiceLoader.load(NestedTableService.class).forEach(s -> services.add(s));
    }

    /**
     * Must return a new empty table of the same concrete type that returnedClass names, because
     * nullSafeGet casts the filled result to that class.
     */
    abstract protected NestedTable<?,?> newNestedTable();

    @Override
    public J assemble(Serializable cached, Object owner) {
        // Works because disassemble stores the table object itself, so the cached value is already
        // of the returned class.
        return returnedClass().cast(cached);
    }

    @Override
    public Serializable disassemble(J value) {
        return (Serializable)value;
    }

    @Override
    public J deepCopy(J value) {
        if (value == null){
            return null;
        }
        // A null value passes through unchanged; otherwise NestedTable.copy makes the copy and the
        // cast restores the concrete type.
        return returnedClass().cast(value.copy());
    }

    @Override
    public J replace(J detached, J managed, Object owner) {
        // The managed instance is not updated in place; Hibernate gets a fresh copy of the
        // detached value instead.
        return deepCopy(detached);
    }

    @Override
    public boolean equals(J x, J y) {
        // A null reference and a table whose isNull flag is set both count as empty. Example: x
        // null and y an empty table gives true; two empty tables of different classes give false;
        // an empty x with a non-empty y is decided by y.equals(x), so no method is called on a
        // possibly null x.
        if (x == null || NestedTable.class.cast(x).isNull_booleanValue()) {
            if (y == null || NestedTable.class.cast(y).isNull_booleanValue()) {
                if (x == null || y == null) {
                    return true;
                }
                return x.getClass().equals(y.getClass());
            } else {
                return y.equals(x);
            }
        }
        return x.equals(y);
    }

    @Override
    public int hashCode(J x) {
        return x.hashCode();
    }

    @Override
    public boolean isMutable() {
        // Returning true makes Hibernate take deep copies for its snapshots, so changes to a
        // table's contents are seen as dirty.
        return true;
    }

    @Override
    public J nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
        // The session-aware overloads forward to the session-free variants below, which do the
        // actual work.
        return nullSafeGet(rs, position, owner);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, J value, int index, SharedSessionContractImplementor session) throws SQLException {
        nullSafeSet(st, value, index);
    }

    public J nullSafeGet(ResultSet rs, int position, Object owner) throws HibernateException, SQLException {
        // Services are tried in loader order, and only the first whose test accepts this ResultSet
        // is used.
        for(NestedTableService service: services) {
            if(service.test(rs)) {
                NestedTable<?,?> result = null;
                Object[] array = service.nullSafeGet(rs, position, owner);
                // A null array from the service means SQL NULL, so null is returned; casting null
                // to the returned class is allowed.
                if(array != null) {
                    result = newNestedTable();
                    result.fill(array);
                }
                return returnedClass().cast(result);
            }
        }
        // Reached only when no loaded service accepts the ResultSet, including when no service was
        // loaded at all.
        throw new ServiceConfigurationError("No one service found");
    }

    public void nullSafeSet(PreparedStatement st, J value, int index) throws HibernateException, SQLException {
        NestedTable<?,?> table = NestedTable.class.cast(value);
        for(NestedTableService service: services) {
            if(service.test(st)) {
                // The SQL type name belongs to the concrete table class rather than to the value,
                // so it is read from a throwaway instance; this also works when the value is null.
                String typeName = newNestedTable().getSQLTypeName();
                service.nullSafeSet(st, table, index, typeName);
                return;
            }
        }
        throw new ServiceConfigurationError("No one service found");
    }

    @Override
    public int getSqlType() {
        // Every subclass is bound as java.sql.Types.ARRAY.
        return Types.ARRAY;
    }

}
