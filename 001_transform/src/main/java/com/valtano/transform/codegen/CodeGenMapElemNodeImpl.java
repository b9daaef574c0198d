package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;

/**
 * A output element in the map.
 */
public abstract class CodeGenMapElemNodeImpl extends CodeGenBaseNodeImpl
{
    protected boolean _requiresIterOutput;

    public CodeGenMapElemNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * Returns true if any child of this node requires a dummy element.
     */
    protected boolean needsDummyElem()
    {
        int len = getChildCount();

        for (int i = 0; i < len; i++)
        {
            Object child = getChildAt(i);
            if (child instanceof CodeGenIoNode
                && ((CodeGenIoNode)child).needsDummyElem(_context))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A rep that does not restrict output to visible elements forces every element to appear;
     * otherwise the element decides.
     */
    protected boolean appearsInDocument(MapElemNode mapElemNode)
    {
        // First check to see if the rep overrides
        RepRuntime repRuntime = mapElemNode.getEffectiveRep();

        if (repRuntime != null)
        {
            if (!repRuntime.isOutputOnlyVisibleElements())
            {
                return true;
            }
        }

        return mapElemNode.appearsInDocument();
    }

    /**
     * True only when the rep asks for empty optional elements and the element has an expression in
     * slot 6; without a rep it is always false.
     */
    protected boolean emitEmptyOptional(MapElemNode mapElemNode)
    {
        // First check to see if the rep overrides
        RepRuntime repRuntime = mapElemNode.getEffectiveRep();

        if (repRuntime != null)
        {
            if (repRuntime.isEmitEmptyOptionalElems())
            {
                // This only works for elements.
                if (mapElemNode.getExpr(6) != null)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public void setRequiresIterOutput(boolean requiresIterOutput)
    {
        _requiresIterOutput = requiresIterOutput;

    }

    public boolean isRequiresIterOutput()
    {
        return _requiresIterOutput;
    }

}
