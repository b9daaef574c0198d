package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.runtime.internal.ExecuteContextImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * Superclass of the I/O functions.
 * 
 * This function performs an IO operation within the map.
 */
public abstract class IoNode extends FuncNodeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    /** Name of the representation to use */
    public static final String REPNAME = "repName";

    /** Offset within the representation to use */
    public static final String STARTOFFSET = "startOffset";

    /** Length of the representation to use */
    public static final String LENGTH = "length";

    /**
     * The runtime data necessary to perform the operation
     */
    protected IoRuntime _runtime;

    /** Properties of the I/O operation */
    protected String _repName;

    protected long _startOffset;

    protected long _length;

    // Actual values are passed as arguments
    protected boolean _useOffsetArgs = true;

    /**
     * -1 means no start offset argument exists, so the property value is used.
     */
    protected int _argStartOffset = -1;

    /**
     * -1 means no length argument exists, so the property value is used.
     */
    protected int _argLength = -1;

    public static final boolean NESTED = true;

    public IoNode()
    {
        this(null);
    }

    public IoNode(BaseTypeNode parent)
    {
        super(parent);
        _variableArgs = false;
        // This runs inside the superclass constructor, before any subclass field initializers.
        // Overrides must only set fields declared here. _useOffsetArgs has already been
        // initialized to true, so an override that sets it to false takes effect.
        argsSetup();
        int argNum = 0;

        // Leave room for the arguments for a subclass to add
        argNum = addSubclassArgs(argNum);
        if (_useOffsetArgs)
        {
            FuncArgNode.createArg(this,
                    "Start Offset",
                    13,
                    false,
                    true);
            _argStartOffset = argNum++;

            FuncArgNode.createArg(this,
                    "Length",
                    13,
                    false,
                    true);
            _argLength = argNum++;
        }

        setReturnType(42);
        // Called last, so every subclass has a runtime as soon as it is constructed. Subclass
        // accessors delegate to it.
        createIoRuntime();

    }

    /**
     * Lets the subclass decide whether the start offset and length arguments
     * are used.
     */
    protected void argsSetup()
    {
        // Subclasses that take no offset or length arguments set this to false.
        _useOffsetArgs = true;
    }

    /**
     * Give the subclass a chance to add arguments (the start offset and length
     * values may broken because of this).
     * 
     * @return The argument number to continue with.
     */
    protected int addSubclassArgs(int argNum)
    {
        return argNum;
    }

    /**
     * Returns null when the argument or its expression is absent, so callers fall back to the
     * property value.
     */
    protected Object getArgValue(
            int explectedType,
            int argNum,
            MapExecutionContextInternal mapEc,
            ExprNode expr,
            ExprNode contextNode)
    {
        ExprNode argNode = (ExprNode)expr.getArgValue(argNum, contextNode);
        if (argNode != null)
        {
            // Bypass the argument and get the expression
            argNode = (ExprNode)argNode.getChildAt(0);
        }
        // Null if nothing was specified
        if (argNode == null)
        {
            return null;
        }
        // The expression runs in a fresh context, not the caller's.
        ExecuteContext ec1 = new ExecuteContextImpl(null);
        return argNode.execute(explectedType,
                contextNode,
                ec1);
    }

    /**
     * @return True if this is a write, false if a read
     */
    public boolean isWriteExternal()
    {
        return false;
    }

    /**
     * Nested nodes mark the runtime nested, use the inherited structure and need no document
     * reference.
     */
    public boolean isNested()
    {
        return false;
    }

    public boolean usesInheritedStructForRep()
    {
        return isNested();
    }

    public long getStartOffset()
    {
        return _startOffset;
    }

    public void setStartOffset(long startOffset)
    {
        _startOffset = startOffset;
    }

    public long getEffectiveStartOffset(
            MapExecutionContextInternal mapEc,
            ExprNode expr,
            ExprNode contextNode)
    {

        // The argument overrides the property
        if (_argStartOffset != -1)
        {
            Object obj = getArgValue(13,
                    _argStartOffset,
                    mapEc,
                    expr,
                    contextNode);
            if (obj != null)
            {
                // A supplied argument must evaluate to a Long.
                return ((Long)obj).longValue();
            }
        }

        return getStartOffset();
    }

    public long getLength()
    {
        return _length;
    }

    public void setLength(long length)
    {
        _length = length;
    }

    public long getEffectiveLength(
            MapExecutionContextInternal mapEc,
            ExprNode expr,
            ExprNode contextNode)
    {
        // The argument overrides the property
        if (_argLength != -1)
        {
            Object obj = getArgValue(13,
                    _argLength,
                    mapEc,
                    expr,
                    contextNode);
            if (obj != null)
            {
                return ((Long)obj).longValue();
            }
        }
        return getLength();
    }

    public boolean isDocRefNeeded()
    {
        return !isNested();
    }

    /**
     * if true visitor will look at children, false otherwise
     */
    public boolean isLookAtChildren()
    {
        return true;
    }

    /**
     * Null holder gives null. At the root, inheritance is ignored.
     */
    public static StructNode getStructForExprHolder(RuntimeElemNode exprHolder)
    {
        if (exprHolder == null)
        {
            return null;
        }

        StructNode struct = exprHolder.getInheritsFrom();
        if (struct == null || exprHolder.isRoot())
        {
            // Nothing inherited or at the root, use the holder's own structure
            struct = exprHolder.getStructNode();
        }
        return struct;
    }

    public static String getStructUserNameForExprHolder(RuntimeElemNode exprHolder)
    {
        if (exprHolder == null)
        {
            return null;
        }

        String struct = exprHolder.getInheritsFromUserName();
        if (struct == null || exprHolder.isRoot())
        {
            // Nothing inherited or at the root, use the holder's own structure
            struct = exprHolder.getStructUserName();
        }
        return struct;
    }

    public abstract void createIoRuntime();

    protected RepRuntime getEffectiveRep(RuntimeElemNode exprHolder)
    {
        return exprHolder.getEffectiveRep();
    }

    public IoRuntime setupIoRuntime(
            MapExecutionContextInternal mapEc,
            ExprNode expr,
            boolean nested)
    {
        RuntimeElemNode exprHolder = (RuntimeElemNode)expr.getEnclosingNode();
        _runtime.setExpr(expr);
        // True only when the holder reports more than one kind-5 expression. A count of 2 gives 1
        // > 0.
        _runtime.setHasNestedIoExprs((exprHolder.getExprCount(5) - 1) > 0);
        // Is the information for the representation inherited?
        _runtime.setNested(nested || isNested());
        // No context node is passed, so offset and length arguments are evaluated without one.
        _runtime.setLength(getEffectiveLength(mapEc, expr, null));
        _runtime.setStartOffset(getEffectiveStartOffset(mapEc, expr, null));
        _runtime.setDocRefNeeded(isDocRefNeeded());

        RepRuntime repRuntime = getEffectiveRep(exprHolder);
        // When no representation is found, the runtime keeps whatever representation it already
        // had.
        if (repRuntime != null)
        {
            // Cleared before the new representation is validated and set.
            _runtime.setRepRuntime(null);
            _runtime.setAndValidateRepRuntime(mapEc, exprHolder, repRuntime);
        }
        // The same runtime instance is reconfigured and returned on every call.
        return _runtime;
    }

    public IoRuntime getIoRuntime()
    {
        return _runtime;
    }


    public String getRepName()
    {
        return _repName;
    }

    public void setRepName(String repName)
    {
        _repName = repName;
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        // The property names must match the bean accessors, for example repName with getRepName
        // and setRepName.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(getClass(),
                        REPNAME,
                        new Object[] {
                                "displayName",
                                Messages.IoNode_Representation }),
                PropertySupport.createPropertyDescriptor(getClass(),
                        STARTOFFSET,
                        new Object[] {
                                "displayName",
                                Messages.IoNode_Offset }),
                PropertySupport.createPropertyDescriptor(getClass(),
                        LENGTH,
                        new Object[] {
                                "displayName",
                                Messages.IoNode_Length }) };
        return PropertySupport.combinePds(pds, super.setupPropDescriptors());

    }

}
