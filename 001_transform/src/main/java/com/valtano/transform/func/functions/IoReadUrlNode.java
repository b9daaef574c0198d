/*
 * Read function that takes its input from a URL. The URL is held on the IoReadRuntimeImpl created
 * by IoReadNode and is exposed as the url bean property that HasUrl requires.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.runtime.HasUrl;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 * Read the message from a URL
 * 
 */
public class IoReadUrlNode extends IoReadNode implements HasUrl
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IoReadUrlNode()
    {
        this(null);
    }

    public IoReadUrlNode(BaseTypeNode parent)
    {
        super(parent);

        setName("ReadURL");
        setHelpId("func_ioreadurl");
        setReturnType(42);
        _variableArgs = false;
    }

    @Override
    public String getUrl()
    {
        // The cast relies on the runtime built by IoReadNode.createIoRuntime, which this class
        // does not replace.
        return ((IoReadRuntimeImpl)_runtime).getUrl();
    }

    @Override
    public void setUrl(String url)
    {
        ((IoReadRuntimeImpl)_runtime).setUrl(url);
    }

    @Override
    public PropertyDescriptor[] setupPropDescriptors()
    {
        // Adds the url descriptor to the inherited repName, startOffset and length descriptors.
        PropertyDescriptor pds[] = new PropertyDescriptor[] { PropertySupport.createPropertyDescriptor(getClass(),
                "url",
                new Object[] {
                        "displayName",
                        Messages.IoReadUrlNode_URL }) };

        return PropertySupport.combinePds(pds, super.setupPropDescriptors());
    }

}
