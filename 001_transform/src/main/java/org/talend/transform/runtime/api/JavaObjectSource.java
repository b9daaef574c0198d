package org.talend.transform.runtime.api;

import javax.xml.transform.Source;

/**
 * Source holding a Java object, for structures with a Java representation and for map inputs
 * that are the output of another map.
 */
public class JavaObjectSource implements Source
{
    /**
     * Stays null until it is set, either by the constructor or by setObject.
     */
    private Object _object;

    /**
     * Only an identifier of the source; holding it does not read anything.
     */
    private String _systemId;

    public JavaObjectSource()
    {
    }

    public JavaObjectSource(Object object)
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
