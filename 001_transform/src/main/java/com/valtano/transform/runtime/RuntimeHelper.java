package com.valtano.transform.runtime;

import java.util.Map;

/**
 * Helpers for code that runs inside a map execution.
 */
public class RuntimeHelper
{
    private RuntimeHelper()
    {
    }

    /**
     * Replaces each ${name} in the string by the execution property of that name of the map
     * execution running in this thread; a name that is not an execution property is replaced by
     * the system property or environment variable of that name. References to unknown names are
     * left as they are.
     * 
     * @return the string with the references replaced, null if the string is null
     */
    public static String replaceExecutionProperties(String str)
    {
        // Nothing to replace: the same string is returned.
        if (str == null || str.indexOf("${") < 0)
            return str;

        // Outside a map execution props stays null, so names are looked up only in system
        // properties and the environment.
        Map<String, Object> props = null;
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        if (ec != null)
            props = ec.getExecutionProperties();

        StringBuilder sb = new StringBuilder(str.length());
        int pos = 0;
        while (true)
        {
            int start = str.indexOf("${", pos);
            // A ${ with no closing brace ends the scan, and the rest is copied as it is: "a${x"
            // stays "a${x".
            int end = start < 0 ? -1 : str.indexOf('}', start + 2);
            if (end < 0)
            {
                sb.append(str, pos, str.length());
                break;
            }
            String name = str.substring(start + 2, end);
            Object value = null;
            if (props != null)
                value = props.get(name);
            // Lookup order is execution properties, then system properties, then environment
            // variables.
            if (value == null)
                value = System.getProperty(name);
            if (value == null)
                value = System.getenv(name);
            sb.append(str, pos, start);
            // An unknown name keeps its whole ${name} text. Replaced text is not scanned again,
            // because pos moves past the brace: with x set to "${y}", "${x}" gives "${y}".
            sb.append(value != null ? value.toString() : str.substring(start, end + 1));
            pos = end + 1;
        }
        return sb.toString();
    }
}
