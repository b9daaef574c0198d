package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.func.IoDatabaseRuntime;
import com.valtano.utillog.Log;

/**
 * A DatabaseOutputNode whose runtime is set to the update access type: the rows written replace
 * the rows with the same primary key.
 */

public class DatabaseUpdateNode extends DatabaseOutputNode implements DatabaseTableNode
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String HELP_CONTEXT = "func_databaseupdate";

	public DatabaseUpdateNode()
	{
		this(null);
	}

	public DatabaseUpdateNode(BaseTypeNode type)
	{
		// The super constructor must run first, because the cast and setAccessType below act on
		// the _runtime it leaves.
		super(type);
		setName("DatabaseUpdate");
		setHelpId(HELP_CONTEXT);

		// Access type 4 makes the database writer update instead of insert
		((IoDatabaseRuntime) _runtime).setAccessType(4);
	}

}
