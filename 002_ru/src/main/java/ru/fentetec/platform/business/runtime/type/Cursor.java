/*
 * An SqlCursor bound to the current connection of the given DAO, or to that of the current
 * OperationContext when no DAO is given.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;

public class Cursor extends SqlCursor {
	public Cursor() {
		this(null);
	}
	
	
	public Cursor(DAO dao) {
		super( dao == null ? OperationContext.get().getCurrentConnection() : dao.getCurrentConnection());
		
	}
	
    public void setTable(String sqlTypeName, int columnIndex, NestedTable<?,?> x) {
    	// The nested table binds itself to this cursor's statement at the given column.
    	x.setTable(sqlTypeName, ps, columnIndex);
    }
}
