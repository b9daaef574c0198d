/*
 * Binds the generic nested-table Hibernate type to RefstringTable by creating empty RefstringTable
 * instances and declaring RefstringTable as the mapped class.
 */
package ru.fentetec.platform.business.hibernate.type;

import ru.fentetec.platform.business.runtime.type.RefstringTable;

public class RefstringTableDescriptor extends NestedTableDescriptor {

	@Override
	protected RefstringTable newNestedTable() {
		return new RefstringTable();
	}
	
	@Override
	public Class<RefstringTable> returnedClass() {
		return RefstringTable.class;
	}
	
}
