/*
 * The ReadFromMap read function. It changes only the name, help id and return type, so it uses the
 * holder's effective representation and the default read runtime from IoReadNode.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

public class IoReadFromMapNode extends IoReadNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoReadFromMapNode()
    {
        this(null);
    }

    public IoReadFromMapNode(BaseTypeNode parent)
    {
        super(parent);

        setName("ReadFromMap");
        setHelpId("func_ioreadfrommap");
        setReturnType(42);
    }

}
