/*
 * Base type for user-defined PL/SQL collection types. It wraps a platform Table and delegates
 * almost every collection operation to it. Subclasses supply the element factory, the array type
 * used for JDBC values and the SQL type name. fill turns a plain array into elements at keys 1..n,
 * and toArray does the reverse in the order first/next visit them. Providers of NestedTableService
 * are loaded once per class into a shared list. The first provider that accepts the SQL dialect
 * rewrites queries that use a collection parameter.
 */
package ru.fentetec.platform.business.runtime.type;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.type.ArrayEx;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Table;
import ru.fentetec.platform.core.runtime.util.Statement;
import ru.fentetec.platform.hibernate.SQLDialect;
import ru.fentetec.platform.hibernate.SQLTransformer;

/**
 * Базовый класс для пользовательских типов коллекций PL/SQL
 * 
 * @param <R> тип элемента коллекции
 * @param <T> класс таблицы-наследника
 */
public abstract class NestedTable<R, T extends NestedTable<R, T>> implements ArrayEx<R, T> {

    private static final long serialVersionUID = 1L;

    /**
     * Поставщики сервисов, которые определяют логику преобразования коллекций для разных СУБД и драйверов
     */
    private final static Collection<NestedTableService> services = new ArrayList<>();

    static {
        // Providers are found through the standard service-loader mechanism. If none is
        // registered, the list stays empty and getSQLTransformer fails when it is used.
        ServiceLoader<NestedTableService> sl = ServiceLoader.load(NestedTableService.class);
        sl.forEach(services::add);
    }

    /**
     * Every operation below delegates to this Table, which is seeded with a createValue() result.
     * The initializer runs inside the base constructor, so createValue is called before any
     * subclass field initializers have run.
     */
    Table<R> tbl = new Table<>(createValue());

    /**
     * Factory for one element. It is used to seed the inner table, and subclasses also call it to
     * build each element in fill.
     */
    protected abstract R createValue();

    /**
     * Must return an array whose component type suits the JDBC values, for example BigDecimal for
     * number tables. toArray fills it to exactly count() slots.
     */
    protected abstract Object[] createArray(int size);

    public abstract String getSQLTypeName();

    /**
     * Функция преобразования запроса 
     * с добавлением, где происходит использование имя параметра,
     * реализация зависит от СУБД и драйвера
     * 
     * @param paramName параметр
     * @return интерфейс, который должен использоваться в этом запросе {@link ru.fentetec.platform.hibernate.SQLTransformer}
     */
    public SQLTransformer getSQLTransformer(String paramName) {
        // The anonymous transformer captures paramName from this call, so each transformer is
        // bound to a single parameter.
        return new SQLTransformer() {

            @Override
            public String transformQueryString(SQLDialect dialect, String queryString) {
                return transformQueryString(dialect, queryString, paramName);
            }

            public String transformQueryString(SQLDialect dialect, String queryString, String paramName) {
                // The first service whose test accepts the dialect wins, and any later matches are
                // ignored. The SQL type name is read only at that point.
                for (NestedTableService service : services) {
                    if (service.test(dialect)) {
                        String typeName = getSQLTypeName();
                        return service.transformQueryString(queryString, paramName, typeName);
                    }
                }
                throw new ServiceConfigurationError("No one service found");
            }
        };
    }

    @Override
    public Boolean isNull() {
        return tbl.isNull();
    }

    @Override
    public boolean isNull_booleanValue() {
        return tbl.isNull_booleanValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T assign(T value) {
        // A null source is passed through as null. Otherwise the other collection's inner table is
        // handed over, so the copy semantics are those of Table.assign.
        if (value == null) {
            tbl.assign(null);
        } else {
            tbl.assign(value.tbl);
        }
        // The unchecked cast returns this as the subclass type. It holds because each subclass
        // passes itself as T, as NumberTable does.
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T init(@SuppressWarnings("unchecked") R... keys) {
        tbl.init(keys);
        return (T) this;
    }

    @Override
    public void extend() {
        tbl.extend();
    }

    @Override
    public void extend(Number size) {
        tbl.extend(size);
    }

    @Override
    public void extend(Number size, Number fillingValue) {
        tbl.extend(size, fillingValue);
    }

    @Override
    public void trim() {
        tbl.trim();
    }

    @Override
    public void trim(Number rcnt) {
        tbl.trim(rcnt);
    }

    @SuppressWarnings("unchecked")
    public void fill(Object[] data) {

        // Calling the varargs init with no keys resets the contents before the table is sized and
        // refilled.
        init();

        Number sql_idTmp = new Number();

        // An empty array skips extend and leaves an initialized, empty collection. For three
        // values the table is extended by 3.
        if (data.length > 0) {
            extend(sql_idTmp.assign(data.length));
        }

        // Keys are 1-based: data[0] goes to key 1 and data[2] to key 3. The one Number instance is
        // reassigned on every pass.
        for (int i = 0; i < data.length; i++) {
            set(sql_idTmp.assign(i + 1), (R) data[i]);
        }
    }

    @Override
    public Object[] toArray() {

        // A null collection yields a null array, not an empty one.
        if (isNull_booleanValue()) {
            return null;
        }

        // The array is sized from count(), and elements are packed densely in the order first/next
        // visit the keys.
        Object[] data = createArray(count().getIntValue());

        int i = 0;
        Number sql_idTmp = first();
        while (!sql_idTmp.isNull_booleanValue()) {
            data[i] = get(sql_idTmp);
            sql_idTmp = next(sql_idTmp);
            i++;
        }

        return data;
    }

    @Override
    public Number count() {
        return tbl.count();
    }

    @Override
    public void delete(Number key) {
        tbl.delete(key);
    }

    @Override
    public void delete(Number from, Number to) {
        tbl.delete(from, to);
    }

    @Override
    public void delete() {
        tbl.delete();
    }

    @Override
    public Boolean exists(Number key) {
        return tbl.exists(key);
    }

    @Override
    public Number first() {
        return tbl.first();
    }

    @Override
    public R get(Number key) {
        return tbl.get(key);
    }

    @Override
    public R get(Number key, boolean guarantee) {
        return tbl.get(key, guarantee);
    }

    @Override
    public Number last() {
        return tbl.last();
    }

    @Override
    public Number next(Number key) {
        return tbl.next(key);
    }

    @Override
    public Number prior(Number key) {
        return tbl.prior(key);
    }

    @Override
    public R set(Number key, R value) {
        return tbl.set(key, value);
    }

    @Override
    public Number limit() {
        return tbl.limit();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object arg) {
        // The checks run in order: identity, null, type, null-state, count, then element by
        // element.
        if (this == arg) {
            return true;
        }
        if (arg == null) {
            return false;
        }
        if (!(arg instanceof NestedTable)) {
            return false;
        }
        T value = null;
        try {
            value = (T) arg;
        } catch (ClassCastException ex) {
            return false;
        }

        // Two null collections are equal, and a null collection never equals a non-null one.
        if (this.isNull_booleanValue()) {
            return value.isNull_booleanValue();
        }

        if (value.isNull_booleanValue()) {
            return false;
        }

        // Counts must match before elements are compared. Each key of this table is then looked up
        // in the other, and a missing key or an unequal element gives false.
        if (!this.count().eq(value.count()).booleanValue()) {
            return false;
        }

        for (Number i = this.first(); !i.isNull_booleanValue(); i = this.next(i)) {
            Object a1 = this.get(i);
            Object a2;
            try {
                a2 = value.get(i);
            } catch (NoDataFoundException e) {
                return false;
            }
            if (!a1.equals(a2)) {
                return false;
            }
        }

        return true;
    }

    void setTable(String type, PreparedStatement ps, int index) {
        // Binds this collection as parameter index of the statement under the given SQL type name
        // through the Statement utility.
        Statement.set(ps, index, this, type);
    }

}
