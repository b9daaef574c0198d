/*
 * Binds the generic nested-table Hibernate type to MemoTable by creating empty MemoTable instances
 * and declaring MemoTable as the mapped class.
 */
package ru.fentetec.platform.business.hibernate.type;

import ru.fentetec.platform.business.runtime.type.MemoTable;

public class MemoTableDescriptor extends NestedTableDescriptor {

	@Override
	protected MemoTable newNestedTable() {
		return new MemoTable();
	}
	
	@Override
	public Class<MemoTable> returnedClass() {
		return MemoTable.class;
	}
	
}
