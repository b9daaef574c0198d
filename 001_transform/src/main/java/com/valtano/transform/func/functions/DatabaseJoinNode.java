package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.func.IoReadDatabaseRuntime;
import com.valtano.transform.runtime.func.IoReadDatabaseRuntimeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * This function joins parent and child database elements (columns).
 * 
 * The properties specify the join type and a where string.
 */
public class DatabaseJoinNode extends IoReadNode
{
	private final static Log _log = LoggerSupport.makeLogger();

	public static final String JOINTYPE = "joinType";

	public static final int ARG_PARENT_ELEMS = 0;

	public static final int ARG_CHILD_ELEMS = 1;

	// Pairs of display name and join type value
	public static final Object[] JOIN_TYPES = { Messages.DatabaseJoinNode_Inner,
			1, Messages.DatabaseJoinNode_LeftOuter,
			2, Messages.DatabaseJoinNode_RightOuter,
			3 };

	public final static String HELP_CONTEXT = "func_databasejoin";

	public DatabaseJoinNode(BaseTypeNode type)
	{
		super(type);
		setName("DatabaseJoin");
		setHelpId(HELP_CONTEXT);
		setReturnType(42);
	}

	/**
	 * have this node manage it's own arg creation
	 */
	@Override
	protected void argsSetup()
	{
		// Turning off offset args lets addSubclassArgs create exactly the two column arguments
		// itself.
		_useOffsetArgs = false;
	}

	@Override
	protected int addSubclassArgs(int argNum)
	{
		// Parent elements must stay argument 0 and child elements argument 1 to match
		// ARG_PARENT_ELEMS and ARG_CHILD_ELEMS.
		FuncArgNode.createArg(this, "Parent Elements (Columns)", 268435456, true,
				false);
		FuncArgNode.createArg(this, "Child Elements (Columns)", 268435456, true, false);
		// Two arguments were added, so the next free argument number advances by two.
		return argNum + 2;
	}

	@Override
	public void createIoRuntime()
	{
		// The runtime starts with access type 2 and join type 1, which is the value paired with
		// the inner join label in JOIN_TYPES.
		_runtime = new IoReadDatabaseRuntimeImpl();
		((IoReadDatabaseRuntime) _runtime).setAccessType(2);
		((IoReadDatabaseRuntime) _runtime).setJoinType(1);
	}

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

	/**
	 * This node never needs attention.
	 */
	@Override
	public int needsAttention()
	{
		return 0;
	}

	public int getJoinType()
	{
		// The join type and where string are held only in the runtime, so createIoRuntime must
		// have run before these accessors.
		return ((IoReadDatabaseRuntime) _runtime).getJoinType();
	}

	public void setJoinType(int type)
	{
		((IoReadDatabaseRuntime) _runtime).setJoinType(type);
	}

	public String getWhereString()
	{
		return ((IoReadDatabaseRuntime) _runtime).getWhereString();
	}

	public void setWhereString(String queryString)
	{
		((IoReadDatabaseRuntime) _runtime).setWhereString(queryString);
	}

	/**
	 * Get the property descriptors
	 */
	@Override
	protected PropertyDescriptor[] setupPropDescriptors()
	{

		// Both properties are listed ahead of the descriptors from the superclass.
		PropertyDescriptor[] pd = {
				PropertySupport.createPropertyDescriptor(getClass(), "whereString",
						new Object[] { "displayName", Messages.DatabaseJoinNode_WhereString }),
				PropertySupport.createPropertyDescriptor(getClass(), JOINTYPE,
						new Object[] { "displayName", Messages.DatabaseJoinNode_JoinType }) };

		return PropertySupport.combinePds(pd, super.setupPropDescriptors());
	}

	/**
	 * Get the string for the map which is displayed in the map editor. This
	 * string should only convey the descriptive information of the object. It
	 * should be a single line. Information about whether there problems or what
	 * the function does will be displayed at other places (error markers,
	 * tooltip descriptions).
	 */
	@Override
	public String exprTreeDisplayString(ExprNode exprNode)
	{
		return getName();
	}
}
