/*
 * Read function that reads only message properties. It installs an IoReadMessagePropsRuntimeImpl,
 * supplies no representation, and drops the start offset and length arguments.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoReadMessagePropsRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.utillog.Log;

/**
 * Read only the message properties
 * 
 */
public class IoReadMessagePropsNode extends IoReadNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoReadMessagePropsNode(BaseTypeNode parent)
    {
        super(parent);

        setName("ReadMessageProperties");
        setHelpId("func_ioreadmessageprops");
        setReturnType(42);
        _variableArgs = false;
    }

    @Override
    public boolean usesInheritedStructForRep()
    {
        // Always true here, whereas the inherited version follows isNested(), which is false for
        // this class.
        return true;
    }

    /**
     * Returning null makes setupIoRuntime skip the representation setup entirely.
     */
    @Override
    protected RepRuntime getEffectiveRep(RuntimeElemNode exprHolder)
    {
        // No representation
        return null;
    }

    @Override
    public void createIoRuntime()
    {
        _runtime = new IoReadMessagePropsRuntimeImpl();
    }

    @Override
    protected void argsSetup()
    {
        // This runs inside IoNode's constructor before the arguments are built, so no Start Offset
        // or Length arguments are created and their indexes stay -1.
        _useOffsetArgs = false;
    }
}
