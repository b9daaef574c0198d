package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.utillog.Log;

import java.util.Map;

/**
 * This contains the data needed at runtime by the Write Message related io functions.
 */

public class IoWriteMessageRuntimeExecutionContextImpl extends
    IoStreamRuntimeExecutionContextImpl
{

    @SuppressWarnings("unused")
    private static final Log _log = LoggerSupport.makeLogger();

    // A map of all of the property names/values defined by the message property
    // setting expressions
    protected Map<String, Object> _dynamicProperties;

    /**
     * The map is shared by reference; the props function and the write message runtime both fill
     * this same instance.
     */
    public void setDynamicProperties(Map<String, Object> dynamicProperties)
    {
        _dynamicProperties = dynamicProperties;
    }

    public Map<String, Object> getDynamicProperties()
    {
        return _dynamicProperties;
    }

}
