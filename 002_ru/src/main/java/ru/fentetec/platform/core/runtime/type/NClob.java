/*
 * Provides a national-character LOB value built on AbstractClob. Factories for the underlying
 * java.sql.NClob are loaded once through ServiceLoader and chosen per connection or LOB by
 * isSuitableFor. A value built from a string or NVarchar2 is temporary, read-write and has no
 * locator, and it keeps its text in a Charary; a null source gives a null value. eq follows SQL
 * null rules and returns Boolean.NULL when either side has no text, while equals treats two null
 * texts as equal.
 */
package ru.fentetec.platform.core.runtime.type;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

public class NClob extends AbstractClob <java.sql.NClob> implements Comparable <NClob>, Clonable <NClob> {
    public static interface Factory extends AbstractClob.Factory <java.sql.NClob> {
    }
    public static interface Locator extends AbstractClob.Locator <java.sql.NClob> {
    }

    private final static long serialVersionUID = 1L;
    private static final Collection <Factory> clobFactories = new ArrayList<Factory> ();
    static {
        ServiceLoader.load(Factory.class).forEach(clobFactories::add);
    }

    /**
     * Returns the first factory, in load order, that accepts cn, and throws IllegalStateException
     * when none does.
     */
    public static Factory getFactory(Object cn) {
        for (NClob.Factory f : clobFactories) {
            if (f.isSuitableFor(cn)) {
                return f;
            }
        }
        throw new IllegalStateException("Can't find NClob.Factory");
    }

    public static java.sql.NClob createEmpty(final Connection cn) throws SQLException {
        return getFactory(cn).createEmptyLob();
    }

    public static java.sql.NClob createTemporary(final Connection cn) throws SQLException {
        return getFactory(cn).createTemporaryLob(cn);
    }

    public NClob () {
        
    }
    
    /**
     * Copies the state fields and the locator reference, then rebuilds the text from a new Charary
     * made from other's.
     */
    public NClob(NClob other) {
        open = other.open;
        mode = other.mode;
        state = other.state;
        kind = other.kind;
        locator = other.locator;
        setLimit();
        if (other.value != null) {
            assign(new Charary(other.value));
        } else {
            value = null;
        }
    }

    public NClob (java.sql.NClob value) {
        assign(value);
    }

    public NClob(NVarchar2 value) {
        super();
        assign(value);
    }

    public NClob(String value) {
        super();
        assign(new NVarchar2(value));
    }

    /**
     * Resets the object to a detached temporary read-write state before taking the text, so any
     * earlier locator is dropped.
     */
    public void assign(NVarchar2 other) {
        locator = null;
        open = false;
        kind = Kind.Temporary;
        mode = Mode.READ_WRITE;
        state = State.Normal;
        if (other != null && !other.isNull_booleanValue()) {
            value = new Charary(other.getValue());
        } else {
            value = null;
        }
    }
    
    public NClob concat(NClob buffer){
        // If both operands are null, the result is a plain new NClob().
        if (this != null && !isNull_booleanValue() || buffer != null && !buffer.isNull_booleanValue()) {
            NVarchar2 first;
            if (isNull_booleanValue()) {
                first = new NVarchar2();
            } else {
                first = toNVarchar2();
            }
            NVarchar2 second;
            if (buffer != null && !buffer.isNull_booleanValue()) {
                second = buffer.toNVarchar2();
            } else {
                second = new NVarchar2();
            }
            // If both sides yield a null NVarchar2, the result is an initialized temporary NClob
            // without a locator, not the concatenation.
            if (first.isNull_booleanValue() & second.isNull_booleanValue()) {
                NClob result = new NClob();
                result.init();
                result.kind = Kind.Temporary;
                result.locator = null;
                return result;
            }
            return new NClob(first.concat(second));
        }
        return new NClob();
    }
    
     @Override
    public int compareTo(NClob other) {
        return compareTo(other, Null.toNumber(), new Number(0), new Number(0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof NClob))
            return false;
        NClob value = (NClob) o;
        // Compares only the text contents; locator, mode, state and kind are ignored.
        return (this.value != null)
        		? this.value.equals(value.value)
        		: value.value == null;
    }

    @Override
    public NClob copy() {
        return new NClob(this);
    }

    public Boolean eq(NClob value){
        if (this.value == null || value.value == null) {
          return Boolean.NULL;
        }
        return this.value.eq(value.value);  
    }
    
    public Boolean ne(NClob value) {
      return Boolean.not(eq(value));
    }

    public Boolean eq(final NVarchar2 value){
        if (this.value == null || value == null || value.isNull_booleanValue()) {
          return Boolean.NULL;
        }
        // The test is handed to NVarchar2.eq with this LOB as argument.
        return value.eq(this);
    }

    public Boolean ne(NVarchar2 value) {
      return Boolean.not(eq(value));
    }

    public NVarchar2 toNVarchar2() {
      return new NVarchar2(getBuffer());
    }

    @Override
    protected AbstractClob.Factory <java.sql.NClob> getClobFactory(java.sql.NClob clob) {
        return getFactory(clob);
    }

    @Override
    protected java.sql.NClob unwrapClobProxy (final java.sql.NClob clob) {
        return unwrapProxy (clob);
    }

    /**
     * Both proxy helpers go through the type proxy service for java.sql.NClob.
     */
    public static java.sql.NClob unwrapProxy (final java.sql.NClob clob) {
        return getTypeProxyService().unwrap(clob, java.sql.NClob.class);
    }

    public static java.sql.NClob generateProxy(final java.sql.NClob nclob) {
        return getTypeProxyService().wrap(nclob, java.sql.NClob.class);
    }

}
