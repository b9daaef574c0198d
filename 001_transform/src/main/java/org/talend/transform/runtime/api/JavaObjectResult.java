package org.talend.transform.runtime.api;

import javax.xml.transform.Result;

/**
 * Result holding a Java object: either the object built by the map, or the OutputStream or Writer
 * given by the caller that the map writes to.
 */
public class JavaObjectResult implements Result
{
    /**
     * Null until set, either to the object the map built or to the OutputStream or Writer the
     * caller gave.
     */
    private Object _object;

    /**
     * Only an identifier of the result; holding it opens nothing.
     */
    private String _systemId;

    public JavaObjectResult()
    {
    }

    public JavaObjectResult(Object object)
    {
        _object = object;
    }

    public Object getObject()
    {
        return _object;
    }

    public void setObject(Object object)
    {
        _object = object;
    }

    public String getSystemId()
    {
        return _systemId;
    }

    public void setSystemId(String systemId)
    {
        _systemId = systemId;
    }
}
