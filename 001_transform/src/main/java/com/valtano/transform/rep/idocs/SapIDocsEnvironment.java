package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.MapExecutionContextInternal;

import java.util.Map;

/**
 * The values of the SAP system an IDoc is sent to or comes from, written into the control record
 * and the data records where the map leaves them blank. Each value is the execution property
 * tdm.sap.NAME (for example tdm.sap.client); without one, the system property of that name; else
 * blank.
 */
public class SapIDocsEnvironment {

    public static final String PROPERTY_PREFIX = "tdm.sap.";

    private final Map<String, Object> _executionProperties;

    public SapIDocsEnvironment(MapExecutionContextInternal ec) {
        // Without a context, only system properties are read.
        _executionProperties = (ec == null) ? null : ec.getExecutionProperties();
    }

    private String get(String name) {
        String key = PROPERTY_PREFIX + name;
        // An execution property that is set, even a blank one, hides the system property of the
        // same name.
        Object value = (_executionProperties == null) ? null : _executionProperties.get(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        // toString lets a non-string property value, such as a number, be used as text.
        return (value == null) ? "" : value.toString();
    }

    /** The client (MANDT). */
    public String getSapClient() {
        return get("client");
    }

    /** The SAP release of the IDoc (DOCREL). */
    public String getSapRelease() {
        return get("release");
    }

    public String getSapSndpor() {
        return get("sndpor");
    }

    public String getSapSndprt() {
        return get("sndprt");
    }

    public String getSapSndprn() {
        return get("sndprn");
    }

    public String getSapRcvpor() {
        return get("rcvpor");
    }

    public String getSapRcvprt() {
        return get("rcvprt");
    }

    public String getSapRcvprn() {
        return get("rcvprn");
    }

    /** The creation date, yyyyMMdd; blank for today. */
    public String getSapCredat() {
        return get("credat");
    }

    /** The creation time, HHmmss; blank for now. */
    public String getSapCretim() {
        return get("cretim");
    }
}
