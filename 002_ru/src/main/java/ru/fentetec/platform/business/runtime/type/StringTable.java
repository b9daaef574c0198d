/*
 * Collection of Varchar2 values bound to the SQL type TYPE_STRING_TABLE, converting to and from
 * plain String arrays. fill rebuilds the table from an array at keys 1 through n. toArray reads
 * the values back in key order.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class StringTable extends NestedTable<Varchar2, StringTable> {
    private static final long serialVersionUID = 1L;
    
    public StringTable() {}
    
    public StringTable(StringTable tbl) {
        assign(tbl);
    }
    
    @Override
    protected String[] createArray(int size) {
        return new String[size];
    }
    
    @Override
    protected Varchar2 createValue() {
        return new Varchar2();
    }
    
    @Override
    public String getSQLTypeName() {
        return "TYPE_STRING_TABLE";
    }
    
    public static Class<?> bindType() {
        return StringTable.class;
    }

    @Override
    public StringTable copy() {
        return new StringTable(this);
    }
    
    /**
     * Resets to an empty table and extends it to the array's length before setting elements, so
     * ["a","b"] ends up as key 1 = "a" and key 2 = "b". Each element is cast to String, so a
     * non-String element throws ClassCastException.
     */
    @Override
    public void fill(Object[] array) {
        init(new Varchar2[]{});
        Number n = new Number();
        if (array.length > 0) extend(n.assign(array.length));
        for (int i = 0; i < array.length; i++) {
            set(n.assign(i+1), new Varchar2((String)array[i]));
        }
    }
    
    /**
     * A null table yields null. Otherwise the array length equals count() and its elements follow
     * key order from first() onward.
     */
    @Override
    public Object[] toArray() {
        if (isNull_booleanValue()) return null;
        
        String[] result = createArray(count().getIntValue());
        int i = 0;
        for (Number n = first(); !n.isNull_booleanValue(); n = next(n)) {
            result[i] = get(n).getValue();
            i++;
        }
        
        return result;
    }

}
