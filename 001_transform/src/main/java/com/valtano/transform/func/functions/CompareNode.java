/*
 * Compares two argument values with an operator code held in _comparison: 1 Equal, 2 NotEqual, 3
 * Greater, 4 GreaterOrEqual, 5 Lesser, 6 LesserOrEqual. execute takes the first child of each
 * argument and evaluates both with the first child's return type. It then applies compareTo and
 * returns a Boolean, or null when a value is absent. fixupCompareFunc keeps the function name and
 * the expression node's name in step with the code. needsAttention flags the unset code. The code
 * is exported and imported under a version tag.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.io.IOException;

public class CompareNode extends FuncNodeImpl
{
    public static final String  FIRST_VALUE  = "First Value";
    public static final String  SECOND_VALUE = "Second Value";

    private static final Log    _log      = LoggerSupport.makeLogger();

    /**
     * The code before any operator is chosen; needsAttention reports it.
     */
    public final static int     UNSPECIFIED = 0;

    public static final String  COMPARISON  = "comparison";
    /**
     * Codes 1 through 6 are handled by both switches. Any other nonzero code leaves the name
     * unchanged in fixupCompareFunc and reaches Util.impossible in execute.
     */
    protected int               _comparison;

    public CompareNode()
    {
        this(null);
    }

    public CompareNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(1);
        FuncArgNode.createArg(this, FIRST_VALUE, 104);
        FuncArgNode.createArg(this, SECOND_VALUE, 104);
    }

    public int getComparison()
    {
        return _comparison;
    }

    public void setComparison(int argComparison)
    {
        this._comparison = argComparison;
    }
    
    public int needsAttention()
    {
        if (_comparison == UNSPECIFIED)
        {
            // Returns a nonzero code while no operator has been chosen, and 0 otherwise.
            return 3000;
        }

        return 0;
    }
    
    /** 
     * Sets the function name that matches the comparison and copies it to
     * the expression node.
     */
    public void fixupCompareFunc(ExprNode expr)
    {
        // Maps the code to a function name, so 3 gives "Greater". Codes outside 1 to 6 match no
        // case.
        switch (_comparison)
        {
        case 1:
            setName("Equal");
            setComparison(1);
            break;

        case 2:
            setName("NotEqual");
            setComparison(2);
            break;

        case 3:
            setName("Greater");
            setComparison(3);
            break;

        case 4:
            setName("GreaterOrEqual");
            setComparison(4);
            break;

        case 5:
            setName("Lesser");
            setComparison(5);
            break;

        case 6:
            setName("LesserOrEqual");
            setComparison(6);
            break;
        }
        
        // Runs after the switch, so the expression node takes whatever name this node has, even
        // for an unmatched code.
        expr.setName(getName());
    }

    public Object execute(int returnType, ExprNode expr, ExprNode useExpr,
            ExecuteContext executeContext)
    {
        // Assume the children of the arg are all the same type
        // So we determine the type of the first one

        ExprNode valueNode = (ExprNode)expr.getArgValue(0, useExpr);
        // An argument with no children makes the comparison return null instead of comparing.
        if (valueNode.getArgCount(useExpr) == 0)
        {
            return null;
        }
        // Only the first child of each argument takes part in the comparison.
        valueNode = (ExprNode)valueNode.getChildAt(0);
        // This type is also used to evaluate the second value, so both operands reach compareTo as
        // the same type.
        int elemType = valueNode.getReturnType();
        Comparable firstElem = (Comparable)valueNode.execute(elemType, useExpr,
                executeContext);

        valueNode = (ExprNode)expr.getArgValue(1, useExpr);
        if (valueNode.getArgCount(useExpr) == 0)
        {
            return null;
        }
        valueNode = (ExprNode)valueNode.getChildAt(0);

        Comparable secondElem = (Comparable)valueNode.execute(elemType,
                useExpr, executeContext);

        // A null on either side gives a null result rather than a Boolean.
        if (firstElem == null || secondElem == null)
        {
            return null;
        }
        
        // For example, first 5 and second 7 give a negative cmpReturn, so code 5 (Lesser) returns
        // true and code 3 (Greater) returns false.
        int cmpReturn = firstElem.compareTo(secondElem);

        switch (getComparison())
        {
        case 1:
            return new Boolean(cmpReturn == 0);
        case 2:
            return new Boolean(cmpReturn != 0);
        case 3:
            return new Boolean(cmpReturn > 0);
        case 4:
            return new Boolean(cmpReturn >= 0);
        case 5:
            return new Boolean(cmpReturn < 0);
        case 6:
            return new Boolean(cmpReturn <= 0);
        }

        // Reached only for codes outside 1 to 6, because each valid case returns.
        Util.impossible("Invalid comparison type: " + getComparison());
        return null;
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd =
        {
                PropertySupport.createPropertyDescriptor(this.getClass(),
                        COMPARISON,
                        new Object[] {
                                "displayName", "Comparison",
                                "compareOperator", Boolean.TRUE,
                                "transient", Boolean.TRUE }) };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    public String exprTreeDisplayString(ExprNode useExpr)
    {
        // The display assumes an operator has been chosen; when the expression still needs
        // attention, Util.impossible is called before the name is returned.
        if (useExpr.needsAttention() > 0)
        {
            Util.impossible("Should not need attention");
        }
        
        return getName();
    }
    
    public void doExport(ImportExportContext iec) throws IOException
    {
        final int currentVersion = 1;
        // Writes the type number and version 1 first, then the code as an int, matching the read
        // order in doImportProperties.
        iec.exportVersion(NodeTypeNumbers.FUNC_COMPARENODE, currentVersion);
        if (currentVersion >= 1)
        {
            iec.exportPropInt(_comparison, COMPARISON);
        }
        super.doExport(iec);
    }

    public void doImportProperties(ImportExportContext iec) throws IOException
    {
        // The code is read only when the stored version is at least 1.
        int version = iec.importVersion(NodeTypeNumbers.FUNC_COMPARENODE, 1);
        if (version >= 1)
        {
            _comparison = iec.importPropInt(COMPARISON);
        }

        super.doImportProperties(iec);
    }
}
