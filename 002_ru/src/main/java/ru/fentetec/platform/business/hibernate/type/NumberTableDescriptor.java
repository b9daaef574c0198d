/*
 * Binds the generic nested-table Hibernate type to NumberTable by creating empty NumberTable
 * instances and declaring NumberTable as the mapped class.
 */
package ru.fentetec.platform.business.hibernate.type;

import ru.fentetec.platform.business.runtime.type.NumberTable;

public class NumberTableDescriptor extends NestedTableDescriptor {

	@Override
	protected NumberTable newNestedTable() {
		return new NumberTable();
	}
	
	@Override
	public Class<NumberTable> returnedClass() {
		return NumberTable.class;
	}
	
}
