package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;

import java.util.Map;

/**
 * This contains the data needed at runtime by the Read Message related io functions: the message
 * properties the message adaptor gives with the message.
 */
public class IoReadMessageRuntimeExecutionContextImpl extends
    IoStreamRuntimeExecutionContextImpl
{
    protected Map<String, Object> _properties;

    /**
     * Keeps the given map itself, so later changes by the caller show here. It is null until this
     * setter is called.
     */
    public void setProperties(Map<String, Object> properties)
    {
        _properties = properties;
    }

    public Map<String, Object> getProperties()
    {
        return _properties;
    }
}
