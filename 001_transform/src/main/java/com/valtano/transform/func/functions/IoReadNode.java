package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.utillog.Log;

import org.talend.transform.runtime.api.MapOrStructRuntime;

/**
 * This function performs an IO read within the map.
 * 
 * This data only refers to a read operation (cloneNode() must be updated if
 * fields are added here).
 */
public abstract class IoReadNode extends IoNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoReadNode()
    {
        this(null);
    }

    public IoReadNode(BaseTypeNode parent)
    {
        super(parent);
    }

    @Override
    public void createIoRuntime()
    {
        _runtime = new IoReadRuntimeImpl();
    }

    /**
     * Creates a default read runtime; the arguments are not used.
     */
    public static IoReadRuntime createDefaultRuntime(
            MapOrStructRuntime mapRuntime,
            MapExecutionContextInternal mapEc,
            ExprHolderNode exprHolder)
    {
        // The parameters are not consulted; every call returns a new, unconfigured runtime.
        return new IoReadRuntimeImpl();
    }

    @Override
    public boolean matchSide(boolean input)
    {
        // Read functions match only the input side.
        if (input)
        {
            return true;
        }
        return false;
    }

    @Override
    public Object cloneNode(int cloneReason)
    {
        IoReadNode rcn = (IoReadNode)super.cloneNode(cloneReason);
        // The clone gets its own runtime, so setupIoRuntime on one node does not reconfigure the
        // other.
        rcn._runtime = ((IoReadRuntime)
                ((IoReadRuntimeImpl)_runtime).clone());

        return rcn;
    }

}
