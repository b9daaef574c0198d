/*
 * Nested read function. Because isNested is true, the runtime is marked nested, no document
 * reference is needed, and the inherited structure is used for the representation.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

public class IoReadNestedNode extends IoReadNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoReadNestedNode(BaseTypeNode parent)
    {
        super(parent);

        setName("ReadNested");
        setHelpId("func_ioreadnested");
        setReturnType(42);
        _variableArgs = false;
    }

    @Override
    public boolean isNested()
    {
        return true;
    }

    @Override
    protected void argsSetup()
    {
        // With no offset or length arguments, the node's own startOffset and length properties
        // apply.
        _useOffsetArgs = false;
    }

}
