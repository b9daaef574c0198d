/*
 * Defines a loop-index function node that takes one looping output element argument. The node also
 * carries an index type that selects either input (0) or output (1) indexing. The index type is
 * offered as an editable enumerated property, and its label from the shared label/value table is
 * shown in the expression tree.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

public class IterIndexNode extends FuncNodeImpl implements UseIterCodeGen
{
    private static final Log _log = LoggerSupport.makeLogger();

    public static final String INDEXTYPE = "indexType";

    public static final int ARG_INDEXTYPE = 0;

    public static final int INDEX_INPUT = 0;
    public static final int INDEX_OUTPUT = 1;

    /**
     * Holds INDEX_INPUT or INDEX_OUTPUT and starts at 0, which is INDEX_INPUT. setIndexType stores
     * any int as given, but getIndexTypeString knows only the values in the table.
     */
    protected int _indexType;

    /**
     * Alternates a display label and its Integer value, so labels sit at even positions and each
     * value sits right after its label. The property editor and getIndexTypeString both read the
     * table in this pair layout.
     */
    public static Object[] INDEXTYPE_ENUM = {
        Messages.IterIndexNode_IndexInput, Integer.valueOf(INDEX_INPUT),
        Messages.IterIndexNode_IndexOuptut,
        Integer.valueOf(INDEX_OUTPUT) };

    public IterIndexNode()
    {
        this(null);
    }

    public IterIndexNode(BaseTypeNode type)
    {
        super(type);
        setName("LoopIndex");
        setHelpId("func_iterindex");
        setReturnType(12);

        FuncArgNode.createArg(this, "Looping Output Element",
                             268435456);

        // The argument just created is fetched back as child 0 so its allowed map elements can be
        // restricted.
        FuncArgNode funcArg
            = (FuncArgNode)getChildAt(0);
        funcArg.setAllowedMapElems(3);
        // If this is not set, when we auto set indexedContexts,
        // you might not get the desired output
        funcArg.setConsiderInDefaultCalculation(false);
    }

    public int getIndexType()
    {
        return _indexType;
    }

    public void setIndexType(int indexType)
    {
        _indexType = indexType;
    }

    public String getIndexTypeString()
    {
        // Steps over the table two entries at a time. For example, with _indexType 1 the first
        // pair's value 0 does not match, so the second pair's label is returned. Any value not in
        // the table reaches Util.impossible and then returns null.
        for (int i = 0; i < INDEXTYPE_ENUM.length; i += 2) {
            if (((Integer)INDEXTYPE_ENUM[i + 1]).intValue() == _indexType) {
                return (String)INDEXTYPE_ENUM[i];
            }
        }

        Util.impossible("Index type string for: " + _indexType + " not found");
        return null;
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), INDEXTYPE,
                 new Object[] {"displayName",
                     Messages.IterIndexNode_IndexType,
                     "indexType", Boolean.TRUE,
                     "enumerationValues", INDEXTYPE_ENUM })
        };

        // Adds the index type property to the descriptors the superclass sets up.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    public String exprTreeDisplayString(ExprNode exprNode)
    {
        return getName() + " (" + getIndexTypeString() + ")";
    }
}
