/*
 * String table variant reported to SQL as TYPE_MEMO_TABLE. Its constructors, copy, init and assign
 * reuse StringTable behaviour and return MemoTable, so chained calls keep the narrower type.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.runtime.type.Varchar2;

public class MemoTable extends StringTable {
	private final static long serialVersionUID = 1L;
	public MemoTable() {
		super();
	}
	public MemoTable(MemoTable tbl) {
		super();
		// The copy constructor fills a fresh empty table through assign.
		assign(tbl);
	}
	@Override
	public String getSQLTypeName() {
		return "TYPE_MEMO_TABLE";
	}
	
	public static Class<?> bindType() {
		return MemoTable.class;
	}
	
    @Override
    public MemoTable copy() {
        return new MemoTable(this);
    }
    
	@Override
	public MemoTable init(Varchar2 ... rows) {
		super.init(rows);
		return this;
	}
	public MemoTable assign(MemoTable other) {
		super.assign(other);
		return this;
	}
}
