package ru.fentetec.platform.core.container.security;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Certificate of an electronic-document signer (nav.getEdocCertificates): the key id that signs
 * and the DNs that tie it to a user (see UserDataAccess.getUserByCert), with the encoded
 * certificate itself. Identity is the key id.
 */
public class Certificate implements Serializable {
    private static final long serialVersionUID = 1L;

    private String keyId;
    private String subjectDN;
    private String issuerDN;
    private byte[] encoded;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    /**
     * @return the encoded (DER) certificate; a copy
     */
    public byte[] getEncoded() {
        // Returns a copy, so callers cannot alter the stored bytes. Each call allocates a new
        // array.
        return encoded == null ? null : Arrays.copyOf(encoded, encoded.length);
    }

    public void setEncoded(byte[] encoded) {
        // Copies the array on the way in, so later changes to the caller's array do not reach this
        // object.
        this.encoded = encoded == null ? null : Arrays.copyOf(encoded, encoded.length);
    }

    @Override
    public boolean equals(Object obj) {
        // Only keyId counts, so certificates with the same key id but different DNs or bytes are
        // equal. A null argument gives false.
        return obj instanceof Certificate && Objects.equals(keyId, ((Certificate) obj).keyId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(keyId);
    }

    @Override
    public String toString() {
        // Prints only the key id and subject, for example Certificate[K1, CN=Test]. The issuer and
        // the encoded bytes are left out.
        return "Certificate[" + keyId + ", " + subjectDN + "]";
    }
}
