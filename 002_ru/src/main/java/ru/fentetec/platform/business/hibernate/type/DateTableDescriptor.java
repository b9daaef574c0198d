/*
 * Binds the generic nested-table Hibernate type to DateTable by creating empty DateTable instances
 * and declaring DateTable as the mapped class.
 */
package ru.fentetec.platform.business.hibernate.type;

import ru.fentetec.platform.business.runtime.type.DateTable;

public class DateTableDescriptor extends NestedTableDescriptor {

	@Override
	protected DateTable newNestedTable() {
		return new DateTable();
	}
	
	@Override
	public Class<DateTable> returnedClass() {
		return DateTable.class;
	}
	
}
