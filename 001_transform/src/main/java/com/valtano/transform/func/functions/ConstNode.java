/*
 * Produces a fixed value that is stored as a string, or null when the null flag is set. execute
 * asks the execution engine to convert the stored string to the type the caller requests.
 * setDataType keeps _dataType and the node's return type together. Value, data type, description
 * and null are published as editable properties. The tree display shows the name, then the quoted
 * value or a null marker, then the description if there is one.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

public class ConstNode extends FuncNodeImpl
{
    private static final Log    _log = LoggerSupport.makeLogger();

    /** Help for the Const function */
    public static final String HELP_CONTEXT = "func_const";

    public static final String VALUE        = "value";
    public static final String NULL         = "null";
    public static final String DATATYPE     = "dataType";

    public static final String NULL_VALUE   = "_osdt987Null";

    /**
     * May be null; getValue reports that as "".
     */
    protected String            _value;
    /**
     * Takes precedence over _value in both execute and exprTreeDisplayString.
     */
    protected boolean           _null;
    protected int               _dataType;

    public ConstNode()
    {
        this(null);
    }

    public ConstNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("Constant");
        setHelpId(HELP_CONTEXT);
        
        // A constant takes no variable argument list.
        _variableArgs = false;
        
        // The data type defaults to string
        setDataType(Types.STRING);
    }

    public String getValue()
    {
        // Returning "" keeps the display from showing a literal null for an unset value.
        if (_value == null)
        {
            return "";
        }
        return _value;
    }

    public void setValue(String argValue)
    {
        this._value = argValue;
    }
    
    public boolean isNull()
    {
        return _null;
    }
    
    public void setNull(boolean nullValue)
    {
        _null = nullValue;
    }

    public int getDataType()
    {
        return _dataType;
    }

    public void setDataType(int argDataType)
    {
        // Every data type change also resets the return type, so the constructor's call here
        // leaves the return type at Types.STRING.
        _dataType = argDataType;
        setReturnType(_dataType);
    }   
 
    public int needsAttention()
    {
        if (getValue() == null && ! isNull())
        {
            return 3001;
        }
        return 0;
    }
    
    public Object execute(int returnType, ExprNode expr, ExprNode useExpr,
            ExecuteContext executeContext)
    {
        // The null flag is checked first, so _value is ignored when it is set.
        if (_null)
        {
            return null;
        }
        // Passes the raw field rather than getValue, so an unset value reaches the converter as
        // null, not "". The target is the caller's returnType, which may differ from _dataType.
        return executeContext.getExecutionEngine().convert(
                2, 0, _value, returnType);
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
       // Four properties are published: value, dataType, description and null.
       PropertyDescriptor[] pd = { 
               PropertySupport.createPropertyDescriptor(
                    this.getClass(),
                    VALUE,
                    new Object[] {
                       "shortDescription",
                    		Messages.ConstNode_ValueOfConstant,
                       "displayName",
                    		Messages.ConstNode_Value, }),
                PropertySupport.createPropertyDescriptor(
                    this.getClass(),
                    DATATYPE,
                    new Object[]
                    { 
                        "shortDescription", 
                        Messages.ConstNode_DataTypeDesc,
                        "displayName", 
                        Messages.ConstNode_DataType, }),
                PropertySupport.createPropertyDescriptor(
                    this.getClass(), 
                    "description",
                    new Object[] 
                    {
                        "displayName", 
                        Messages.ConstNode_Description, }),
                PropertySupport.createPropertyDescriptor(
                    this.getClass(),
                    NULL,
                    new Object[] {
                       "shortDescription",
                            Messages.ConstNode_NullDesc,
                       "displayName",
                            Messages.ConstNode_Null,
                    })
        };
        
           // Merges these descriptors with the inherited ones, so the superclass properties stay
           // editable.
           return PropertySupport.combinePds(pd,
                                          super.setupPropDescriptors());
    }
   
 
    public String exprTreeDisplayString(ExprNode useExpr)
    {
        String retVal;
        // The attention hint replaces the value display entirely.
        if (useExpr.needsAttention() > 0)
        {
            retVal = getName() + Messages.ConstNode_SpecifyConstValue;
        }
        else
        {
            if (isNull())
            {
                retVal = getName() + " (" + Messages.ConstNode_Null + ")";
            }
            else
            {
                // For example, name "Constant" and value abc give "Constant 'abc'"; with
                // description x this becomes "Constant 'abc' - x".
                retVal = getName() + " '" + getValue() + "'";
            }
        }
        
        // The description is appended in every case, including the attention and null displays.
        if (getDescription() != null)
        {
            retVal += " - " + getDescription();
        }
        return retVal;
    }
}
