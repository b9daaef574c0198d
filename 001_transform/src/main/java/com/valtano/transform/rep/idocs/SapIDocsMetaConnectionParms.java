package com.valtano.transform.rep.idocs;

import java.util.Map;

/**
 * The settings used to connect to a SAP system for its IDoc metadata.
 */
public interface SapIDocsMetaConnectionParms {

    public static final String DEFAULT_SAP_USER = "";

    public static final String DEFAULT_SAP_PASSWORD = "";

    /**
     * Used when no host is set.
     */
    public static final String DEFAULT_SAP_HOST = "localhost";

    public String getSapClient();

    public SapIDocsMetaConnectionParms setSapClient(final String sapClient);

    public String getSapUser();

    public SapIDocsMetaConnectionParms setSapUser(final String sapUser);

    public String getSapPassword();

    public SapIDocsMetaConnectionParms setSapPassword(final String sapPassword);

    public String getSapLanguage();

    public SapIDocsMetaConnectionParms setSapLanguage(final String sapLanguage);

    public String getSapHost();

    public SapIDocsMetaConnectionParms setSapHost(final String sapHost);

    public String getSapSysnr();

    public SapIDocsMetaConnectionParms setSapSysnr(final String sapSysnr);

    /**
     * Further connection properties, passed to the connector as they are; may be null.
     */
    public Map<String, String> getSapOptionConnectionProperties();

    /**
     * The map is passed on as it is; a null map means no further properties.
     */
    public SapIDocsMetaConnectionParms setSapOptionConnectionProperties(final Map<String, String> sapOptionConnectionProperties);

    /**
     * Copies every setting of this object into connProps.
     */
    public void copyTo(final SapIDocsMetaConnectionParms connProps);

}
