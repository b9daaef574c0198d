package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

/**
 * A database lookup that also takes an update argument.
 */

public class DatabaseLookupAndUpdateNode extends DatabaseLookupNode
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String HELP_CONTEXT = "func_databaselookupandupdate";

	public DatabaseLookupAndUpdateNode(BaseTypeNode type)
	{
		// The super constructor sees this instance and skips its output arg, so the update arg is
		// created first and the output arg lands after it.
		super(type);
		setName("DatabaseLookupAndUpdate");
		setHelpId(HELP_CONTEXT);
		setReturnType(2);

		FuncArgNode.createArg(this, "Update", 1);
		createOutputArg();
		// This node sets the lookup cache to 2 at construction; a plain lookup keeps the int
		// default of 0.
		setLookupCache(2);
	}

	/**
	 * The output column arg is in position 2 instead of 1, after the update
	 * arg.
	 */
	@Override
	public int getOutputColumnArg()
	{
		// Must match the order of argument creation in the constructor: condition, update, output
		// column.
		return 2;
	}

	/**
	 * Lookup and update always has side effects.
	 */
	@Override
	public boolean isHasSideEffects()
	{
		// Reported as having side effects in every case, since the function also updates.
		return true;
	}

}
