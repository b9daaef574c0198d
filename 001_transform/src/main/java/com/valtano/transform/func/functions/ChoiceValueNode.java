/*
 * Holds one choice of a choice function. It has exactly two arguments, a condition at
 * ARG_CONDITION and a value at ARG_VALUE, and a default flag. The flag is published as an editable
 * property and adds a marker to the node's tree display.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * One choice of a Choice function, made of a condition and a value argument;
 * it can be marked as the default choice.
 * 
 */
public class ChoiceValueNode extends FuncNodeImpl
{
    private static final Log   _log = LoggerSupport.makeLogger();

    public static final String DEFAULT = "default";

    /**
     * Published as the property named DEFAULT in setupPropDescriptors and read by
     * exprTreeDisplayString.
     */
    private boolean            _default;

    public static final String CONDITION_DISPLAY    = "Condition";
    public static final String VALUE_DISPLAY        = "Value";

    /**
     * These indexes follow the order in which the constructor creates the arguments, condition
     * first and value second.
     */
    public static final int    ARG_CONDITION = 0;
    public static final int    ARG_VALUE     = 1;

    public ChoiceValueNode()
    {
        this(null);
    }

    public ChoiceValueNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("ChoiceValue");
        setHelpId("func_choicevalue");
        setReturnType(46);

        // Creation order fixes the argument indexes, so reordering these two calls would break
        // ARG_CONDITION and ARG_VALUE.
        FuncArgNode.createArg(this, CONDITION_DISPLAY, 2, false, true);
        FuncArgNode.createArg(this, VALUE_DISPLAY, 2, false, false);
        // Set after both arguments exist, so the argument list stays at exactly these two.
        _variableArgs = false;
    }

    public void setDefault(boolean flag)
    {
        _default = flag;
    }

    public boolean isDefault()
    {
        return _default;
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = 
        {
                PropertySupport.createPropertyDescriptor(this.getClass(), 
                                                 DEFAULT,
                                                 new Object[] {
                                                       "displayName", Messages.ValueMappingNode_0 }),
        };

        // Merges this node's descriptor with the inherited ones, so the superclass properties stay
        // editable.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /* The default choice gets a marker after the usual display */
    public String exprTreeDisplayString(ExprNode useExpr)
    {
        // A non-default choice appends an empty string, so its display matches the superclass
        // display exactly.
        String useDefault = "";
        if (this.isDefault())
        {
            useDefault = Messages.ValueMappingNode_1;
        }
        return super.exprTreeDisplayString(useExpr) + useDefault;
    }
}
