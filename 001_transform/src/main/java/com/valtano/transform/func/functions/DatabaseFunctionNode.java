package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.codegen.RequiresSqlCodeGen;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * This is class invokes a function inside a database.
 */

public class DatabaseFunctionNode extends FuncNodeImpl implements RequiresSqlCodeGen
{
    /**
     * The function name is held in a property; the node needs attention until it is set.
     */
    private final static Log _log = LoggerSupport.makeLogger();

    public static final String FUNCTION = "function";

    public static final String HELP_CONTEXT = "func_databasefunction";

    protected String _function;

    /**
     * Create a new instance of a database function
     */
    public DatabaseFunctionNode(BaseTypeNode type)
    {
        super(type);
        setName("DatabaseFunction");
        setHelpId(HELP_CONTEXT);
        setReturnType(2);
    }

    @Override
    public boolean isAskPropertiesOnAdd()
    {
        return true;
    }

    public String getFunction()
    {
        return _function;
    }

    public void setFunction(String function)
    {
        _function = function;
    }

    /**
     * Returns the error code if something needs to be tended to, or 0 if the
     * object is ready.
     */
    @Override
    public int needsAttention()
    {
        if (getFunction() == null) {
            // Returned while no function name has been set.
            return 3012;
        }
        return 0;
    }

    /**
     * Get the property descriptors
     */
    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {

        // The function property is listed ahead of the descriptors from the superclass.
        PropertyDescriptor[] pd = {
                PropertySupport.createPropertyDescriptor(getClass(), FUNCTION,
                        new Object[] { "displayName", Messages.DatabaseFunctionNode_Function }) };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
