/*
 * Read function for a message taken from an endpoint. The endpoint is stored on an
 * IoReadMessageRuntimeImpl rather than on the node, and it is exposed as an editable endpoint
 * property.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.runtime.func.IoReadMessageRuntimeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * Read the input message from an endpoint.
 * 
 */
public class IoReadMessageNode extends IoReadNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoReadMessageNode()
    {
        this(null);
    }

    public IoReadMessageNode(BaseTypeNode parent)
    {
        super(parent);

        setName("ReadMessage");
        setHelpId("func_ioreadmessage");
        setReturnType(42);
        // Fixed arity, repeating the setting that IoNode's constructor already makes.
        _variableArgs = false;
    }

    @Override
    public void createIoRuntime()
    {
        // IoNode's constructor calls this, so the runtime exists before getEndpoint or setEndpoint
        // can be used.
        _runtime = new IoReadMessageRuntimeImpl();
    }

    public String getEndpoint()
    {
        // The endpoint is read from and written to the runtime, and the node keeps no field of its
        // own for it.
        return _runtime.getEndpoint();
    }

    public void setEndpoint(String endpoint)
    {
        _runtime.setEndpoint(endpoint);
    }

    @Override
    public PropertyDescriptor[] setupPropDescriptors()
    {
        // By bean naming, the property name endpoint maps to getEndpoint and setEndpoint, and this
        // descriptor is combined with the inherited repName, startOffset and length descriptors.
        PropertyDescriptor pds[] = new PropertyDescriptor[] { PropertySupport.createPropertyDescriptor(getClass(),
                "endpoint",
                new Object[] {
                        "displayName",
                        Messages.IoMessageNode_Endpoint }) };
        return PropertySupport.combinePds(pds, super.setupPropDescriptors());
    }

}
