/*
 * Builds the database insert function: it reuses the table handling of DatabaseOutputNode and only
 * names itself, sets its help id, and sets access type 3 on the runtime its superclass made.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.func.IoDatabaseRuntime;
import com.valtano.utillog.Log;

/**
 * A DatabaseOutputNode whose runtime is set to the insert access type.
 */

public class DatabaseInsertNode extends DatabaseOutputNode implements DatabaseTableNode
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String HELP_CONTEXT = "func_databaseinsert";

	public DatabaseInsertNode()
	{
		this(null);
	}

	public DatabaseInsertNode(BaseTypeNode type)
	{
		// The superclass constructor creates the database write runtime, which the cast and
		// setAccessType call below rely on.
		super(type);
		setName("DatabaseInsert");
		setHelpId(HELP_CONTEXT);
		
		((IoDatabaseRuntime) _runtime).setAccessType(3);
	}

}
