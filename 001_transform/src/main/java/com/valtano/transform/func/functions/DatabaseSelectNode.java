/*
 * Provides the DatabaseSelect function, which reads the rows of the element's database struct. The
 * node does not store the where and query strings itself: their getters and setters cast _runtime
 * to IoReadDatabaseRuntime and act on it. They therefore depend on _runtime holding the runtime
 * that createIoRuntime makes.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.func.IoReadDatabaseRuntime;
import com.valtano.transform.runtime.func.IoReadDatabaseRuntimeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * This function reads the rows of the element's database struct. A where string restricts the
 * rows read; a query string replaces the whole query.
 */
public class DatabaseSelectNode extends IoReadNode
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String QUERYSTRING = "queryString";

	public static final String WHERESTRING = "whereString";

	public final static String HELP_CONTEXT = "func_databaseselect";

	public DatabaseSelectNode()
	{
		this(null);
	}

	public DatabaseSelectNode(BaseTypeNode type)
	{
		super(type);
		setName("DatabaseSelect");
		setHelpId(HELP_CONTEXT);
	}

	/**
	 * Each call builds a fresh runtime, so where and query strings set on an earlier runtime are
	 * not carried over to the new one.
	 */
	@Override
	public void createIoRuntime()
	{
		// Access type 1 is the top level (not nested) read
		_runtime = new IoReadDatabaseRuntimeImpl();
		((IoReadDatabaseRuntime) _runtime).setAccessType(1);
	}

	/**
	 * The rows come from the database rather than from a sample document, so no document reference
	 * is asked for.
	 */
	@Override
	public boolean isDocRefNeeded()
	{
		return false;
	}

	@Override
	public String getRepName()
	{
		return "Database";
	}

	public String getQueryString()
	{
		return ((IoReadDatabaseRuntime) _runtime).getQueryString();
	}

	public void setQueryString(String queryString)
	{
		((IoReadDatabaseRuntime) _runtime).setQueryString(queryString);
	}

	public String getWhereString()
	{
		return ((IoReadDatabaseRuntime) _runtime).getWhereString();
	}

	public void setWhereString(String whereString)
	{
		((IoReadDatabaseRuntime) _runtime).setWhereString(whereString);
	}

	/**
	 * Get the property descriptors
	 */
	@Override
	protected PropertyDescriptor[] setupPropDescriptors()
	{
		// The names WHERESTRING and QUERYSTRING match the getWhereString/setWhereString and
		// getQueryString/setQueryString pairs of this class.
		PropertyDescriptor[] pd = {
				PropertySupport.createPropertyDescriptor(getClass(), WHERESTRING,
						new Object[] { "displayName", Messages.DatabaseSelectNode_WhereString }),
				PropertySupport.createPropertyDescriptor(getClass(), QUERYSTRING,
						new Object[] { "displayName", Messages.DatabaseSelectNode_QueryString }) };

		return PropertySupport.combinePds(pd, super.setupPropDescriptors());
	}

	/**
	 * Shows the where string or the query, whichever is set.
	 */
	@Override
	public String exprTreeDisplayString(ExprNode exprNode)
	{
		// The query is checked first, so it is shown when both strings are set. For example, with
		// query "SELECT * FROM t" and where "id=1", the display is "DatabaseSelect: SELECT * FROM
		// t".
		if (getQueryString() != null)
		{
			return getName() + ": " + getQueryString();
		}
		if (getWhereString() != null)
		{
			return getName() + ": " + getWhereString();
		}
		return getName();
	}
}
