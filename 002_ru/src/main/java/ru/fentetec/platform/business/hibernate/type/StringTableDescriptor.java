/*
 * Binds the generic nested-table Hibernate type to StringTable by creating empty StringTable
 * instances and declaring StringTable as the mapped class.
 */
package ru.fentetec.platform.business.hibernate.type;

import ru.fentetec.platform.business.runtime.type.StringTable;

public class StringTableDescriptor extends NestedTableDescriptor {

	@Override
	protected StringTable newNestedTable() {
		return new StringTable();
	}
	
	@Override
	public Class<StringTable> returnedClass() {
		return StringTable.class;
	}
	
}
