/*
 * Write function for the map output. It builds the write runtime from IoWriteNode, sets that
 * runtime to keep its result in the execution context, and uses the holder's main effective
 * representation.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.utillog.Log;

/**
 * Writes the map output using the main representation, with the result kept
 * in the execution context.
 * 
 */
public class IoWriteMapOutputNode extends IoWriteNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoWriteMapOutputNode()
    {
        this(null);
    }

    public IoWriteMapOutputNode(BaseTypeNode parent)
    {
        super(parent);

        setName("WriteMapOutput");
        setHelpId("func_iowritemapoutput");
    }

    @Override
    public void createIoRuntime()
    {
        // The superclass must create _runtime first, and the cast that follows requires it to be
        // an IoWriteRuntimeImpl. This method runs during IoNode's constructor.
        super.createIoRuntime();
        ((IoWriteRuntimeImpl)_runtime).setUseExecutionContextResult(true);
    }

    @Override
    protected RepRuntime getEffectiveRep(RuntimeElemNode exprHolder)
    {
        // Use the main representation
        return exprHolder.getMainEffectiveRep();
    }

}
