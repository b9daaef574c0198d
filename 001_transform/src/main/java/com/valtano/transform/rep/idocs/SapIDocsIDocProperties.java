package com.valtano.transform.rep.idocs;

/**
 * The IDoc header values of an IDoc representation, written into the EDI_DC40 control record:
 * the basic type (IDOCTYP), the extension (CIMTYP) and the message type (MESTYP).
 */
public interface SapIDocsIDocProperties {

    /**
     * May return null or blank; SapIDocsIDoc then uses the root element name.
     */
    public String getIdoctyp();

    public void setIdoctyp(String idoctyp);

    public String getCimtyp();

    public void setCimtyp(String cimtyp);

    public String getMestyp();

    public void setMestyp(String mestyp);

}
