/*
 * String table that reports the SQL type name TYPE_REFSTRING_TABLE; its copy constructor and
 * copy() keep this subclass, so copies keep that type name.
 */
package ru.fentetec.platform.business.runtime.type;

public class RefstringTable extends StringTable {
    private static final long serialVersionUID = 1L;

    public RefstringTable() {}
    
    public RefstringTable(RefstringTable tbl) {
        assign(tbl);
    }
    
    @Override
    public String getSQLTypeName() {
        return "TYPE_REFSTRING_TABLE";
    }
    
    public static Class<?> bindType() {
        return RefstringTable.class;
    }

    @Override
    public RefstringTable copy() {
        return new RefstringTable(this);
    }
}
