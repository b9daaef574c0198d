package ru.fentetec.platform.core.runtime.type;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

/**
 * Встраиваемый CLOB. Предназначен для чтения и записи больших объёмов данных.
 */
public class Clob extends AbstractClob<java.sql.Clob> implements Comparable<Clob>, Clonable<Clob> {
    private static final long serialVersionUID = 1L;

    /**
     * Filled once when the class loads, from ServiceLoader. The first factory whose isSuitableFor
     * accepts the object wins, so the registration order matters.
     */
    private static final Collection<Clob.Factory> clobFactories = new ArrayList<>();

    static {
        ServiceLoader.load(Clob.Factory.class).forEach( clobFactories::add );
    }

    public static Clob.Factory getFactory(Object obj) {
        for (Clob.Factory factory : clobFactories) {
            if (factory.isSuitableFor( obj )) {
                return factory;
            }
        }

        throw new IllegalStateException( "Can't find Clob.Factory" );
    }

    public static java.sql.Clob createEmpty(Connection cn) throws SQLException {
        return getFactory(cn).createEmptyLob();
    }

    public static java.sql.Clob createTemporary(Connection cn) throws SQLException {
        return getFactory(cn).createTemporaryLob(cn);
    }

    public interface Factory extends AbstractClob.Factory<java.sql.Clob> { }

    public interface Locator extends AbstractClob.Locator<java.sql.Clob> { }

    public Clob() {}

    public Clob(Clob other) {
        this.open = other.open;
        this.mode = other.mode;
        this.state = other.state;
        this.kind = other.kind;
        this.locator = other.locator;
        // Copies the locator and state, then rebuilds the value into its own Charary so the two
        // objects share no buffer.
        setLimit();
        if (other.value != null)
            assign(new Charary(other.value));
        else
            value = null;
    }

    public Clob(java.sql.Clob clob) {
        assign( clob );
    }

    /**
     * Конструктор приведения Varchar2.
     *
     * @param varchar2 Строка, которую необходимо преобразовать в CLOB.
     */
    public Clob(Varchar2 varchar2) {
        assign(varchar2);
    }

    /**
     * Конструктор приведения String.
     *
     * @param string Строка, которую необходимо преобразовать в CLOB.
     */
    public Clob(String string) {
        this(new Varchar2(string));
    }

    /**
     * Инициализация значения типа Varchar.
     *
     * @param other Значение, которое присваивается CLOB.
     */
    public void assign(Varchar2 other) {
        // Any Varchar2 assignment turns this into a temporary, read-write CLOB detached from any
        // locator.
        this.locator = null;
        this.open = false;
        this.kind = AbstractClob.Kind.Temporary;
        this.mode = AbstractClob.Mode.READ_WRITE;
        this.state = AbstractClob.State.Normal;
        if (other == null || other.isNull_booleanValue())
            value = null;
        else
            value = new Charary(other.getValue());
    }

    /**
     * Присоединение заданного CLOB к текущему объекту.
     *
     * @param buffer Присоединяемое значение.
     * @return Результат присоединения двух CLOB.
     */
    public Clob concat(Clob buffer) {
        if ( (this == null || isNull_booleanValue() )
                && (buffer == null || buffer.isNull_booleanValue()) )
            return new Clob();
        Varchar2 this_;
        if ( isNull_booleanValue() )
            this_ = new Varchar2();
        else
            this_ = toVarchar2();
        Varchar2 buffer_;
        if ( buffer == null || buffer.isNull_booleanValue() )
            buffer_ = new Varchar2();
        else
            buffer_ = buffer.toVarchar2();
        // Both sides are empty strings here rather than absent. The result is an initialised
        // temporary CLOB instead of a NULL one, and it has no locator.
        if ( this_.isNull_booleanValue() & buffer_.isNull_booleanValue() ) {
            Clob rez = new Clob();
            rez.init();
            rez.kind = AbstractClob.Kind.Temporary;
            rez.locator = null;
            return rez;
        }
        return new Clob(this_.concat( buffer_ ));
    }

    /**
     * Сравнение двух значений типа CLOB.
     *
     * @param clob Значение, с которым необходимо сравнить текущий CLOB.
     * @return Результат сравнения - целое число со знаком.
     */
    @Override
    public int compareTo(Clob clob) {
        // Delegates to the four-argument compareTo with a NULL amount and both offsets 0.
        return compareTo(clob, Null.toNumber(), new Number(0), new Number(0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Clob)) return false;
        Clob clob = (Clob) o;
        // Two NULL values are equal here, while eq returns Boolean.NULL for them.
        return value != null ? value.equals( clob.value ) : clob.value == null;
    }

    @Override
    public Clob copy() {
        return new Clob( this );
    }

    /**
     * Равенство CLOB.
     * @param other Проверяемый CLOB.
     * @return {@link Boolean}.
     * @see Charary#eq(Charary)
     */
    public Boolean eq(Clob other) {
        if (value == null || other.value == null)
            return Boolean.NULL;
        else
            return value.eq( other.value );
    }

    public Boolean ne(Clob other) {
        return Boolean.not( eq( other ) );
    }

    /**
     * Равенство CLOB с Varchar.
     * @param other Проверяемое значение Varchar2.
     * @return {@link Boolean}.
     */
    public Boolean eq(Varchar2 other) {
        // The comparison is delegated to Varchar2.eq; any NULL side gives Boolean.NULL.
        return value == null || other == null || other.isNull_booleanValue() ?
                Boolean.NULL : other.eq( this );
    }

    public Boolean ne(Varchar2 other) {
        return Boolean.not( eq( other ) );
    }

    public Varchar2 toVarchar2() {
        return new Varchar2( getBuffer() );
    }

    @Override
    protected AbstractClob.Factory<java.sql.Clob> getClobFactory(java.sql.Clob clob) {
        return getFactory(clob);
    }

    @Override
    protected java.sql.Clob unwrapClobProxy(java.sql.Clob clob) {
        return unwrapProxy(clob);
    }

    public static java.sql.Clob unwrapProxy(java.sql.Clob clob) {
        return getTypeProxyService().unwrap(clob, java.sql.Clob.class);
    }

    public static java.sql.Clob generateProxy(java.sql.Clob clob) {
        return getTypeProxyService().wrap(clob, java.sql.Clob.class);
    }

}
