/*
 * Combines the boolean results of any number of argument expressions using the condition property,
 * which is either "and" or "or". execute evaluates each argument as Types.BOOLEAN. Zero arguments
 * give false, and a single argument's result is returned as it is. Two or more arguments are
 * folded with the condition. doExport and doImportProperties save and restore the condition under
 * a version tag before delegating to the superclass, so both must handle the same fields in the
 * same order.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;

public class BooleanNode extends FuncNodeImpl
{
    private static final Log    _log = LoggerSupport.makeLogger();

    public static final String CONDITION = "condition";
    public static final String CONDITION_AND = "and";
    public static final String CONDITION_OR = "or";
    /**
     * Must be CONDITION_AND or CONDITION_OR once execute sees two or more arguments; any other
     * value reaches Util.impossible.
     */
    protected String _condition;

    public BooleanNode()
    {
        this(null);
    }

    public BooleanNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(1);
        setVarArgType(1);
    }

    public String getCondition()
    {
        return _condition;
    }

    public void setCondition(String condition)
    {
        this._condition = condition;
    }

    public Object execute(int returnType, ExprNode expr, ExprNode useExpr,
            ExecuteContext executeContext)
    {
        // The argument count is resolved through useExpr, and both the short cases and the fold
        // below use that count.
        int childCount = expr.getArgCount(useExpr);

        if (childCount == 0)
        {
            return Boolean.FALSE;
        }
        if (childCount == 1)
        {
            // With one argument the condition is never read, so this path works even when
            // _condition is unset.
            ExprNode childNode = (ExprNode)expr.getArgValue(0, useExpr);
            return childNode.execute(Types.BOOLEAN, useExpr, executeContext);
            
        }

        boolean cumValue = false;
        
        // The seed is the identity for the operator: true for "and", so a single false makes the
        // result false, and false for "or".
        if (_condition.equals(CONDITION_AND))
        {
            cumValue = true;
        }
        else if (_condition.equals(CONDITION_OR))
        {
            cumValue = false;
        }
        else
        {
            Util.impossible("Invalid condition: " + _condition);
        }
        
        // Every argument is evaluated, even after the result is already settled. For example,
        // "and" over (true, false, true) gives true, then false, then false.
        for (int i = 0; i < childCount; i++)
        {
            ExprNode childNode = (ExprNode)expr.getArgValue(i, useExpr);
            // Each argument must yield a non-null Boolean, because it is unboxed below.
            Boolean elemVal = (Boolean)childNode.execute(Types.BOOLEAN,
                    useExpr, executeContext);

            // If we're using and, we start with true
            // if we're using or, we start with false
            // and combine every argument into the result
            if (_condition.equals(CONDITION_AND))
            {
                cumValue &= elemVal.booleanValue();
            }
            else
            {
                cumValue |= elemVal.booleanValue();
            }
        }

        return new Boolean(cumValue);
    }

    public void doExport(ImportExportContext iec) throws IOException
    {
        final int currentVersion = 1;
        // Writes the type number and version 1 first; doImportProperties reads them back in the
        // same order.
        iec.exportVersion(NodeTypeNumbers.FUNC_BOOLEANNODE, currentVersion);
        if (currentVersion >= 1)
        {
            iec.exportPropString(_condition, CONDITION);
        }
        super.doExport(iec);
    }

    public void doImportProperties(ImportExportContext iec) throws IOException
    {
        // The condition is read only when the stored version is at least 1.
        int version = iec.importVersion(NodeTypeNumbers.FUNC_BOOLEANNODE, 1);
        if (version >= 1)
        {
            _condition = iec.importPropString(CONDITION);
        }
        super.doImportProperties(iec);
    }


}
