/*
 * Read function that differs from the other reads only in where its representation comes from. It
 * overrides getEffectiveRep, which IoNode.setupIoRuntime calls, so that it takes the holder's main
 * effective representation.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.utillog.Log;

/**
 * Reads the map input using the main representation.
 */
public class IoReadMapInputNode extends IoReadNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoReadMapInputNode()
    {
        this(null);
    }

    public IoReadMapInputNode(BaseTypeNode parent)
    {
        super(parent);

        setName("ReadMapInput");
        setHelpId("func_ioreadmapinput");
        setReturnType(42);
    }

    /**
     * Replacing this method changes only the representation validated into the runtime, and
     * offsets and lengths are still computed by the inherited setup.
     */
    @Override
    protected RepRuntime getEffectiveRep(RuntimeElemNode exprHolder)
    {
        // Use the main representation
        return exprHolder.getMainEffectiveRep();
    }

}
