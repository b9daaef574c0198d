/*
 * Stand-in for com.valtano.license.LicenseManager of the maker's licensing library, which no
 * registry serves. This stand-in finds no valid licence, always: licenseCheck and register
 * return null, so every licence check of the product that needs a licence fails. It makes and
 * accepts no keys.
 */
package com.valtano.license;

/**
 * Looks for the licence of a product (its LicensedCode, a {@link LicenseTarget}).
 */
public class LicenseManager
{
    /** Reasons a licence is not valid (results of License.validate). */
    public static final int REASON_VALID            = 0;
    public static final int REASON_NOT_FOUND        = 1;
    public static final int REASON_EXPIRED          = 2;
    public static final int REASON_WRONG_PRODUCT    = 3;
    public static final int REASON_INVALID_KEY      = 4;

    protected LicenseTarget _code;

    public LicenseManager(LicenseTarget code)
    {
        _code = code;
    }

    public LicenseTarget getLicenseTarget()
    {
        return _code;
    }

    /** The valid licence of the product; none is ever found here. */
    public License licenseCheck()
    {
        return null;
    }

    /** The licence found by the last check; none. */
    public License getLicense()
    {
        return null;
    }

    /** Registers a licence interactively; not possible here, so none. */
    public License register()
    {
        return null;
    }

    /** The text of a reason why the licence is not valid. */
    public String reasonToMessage(int reason, License lic)
    {
        String product = _code == null ? "the product" : _code.getName();
        switch (reason)
        {
        case REASON_VALID:
            return "the licence is valid";
        case REASON_EXPIRED:
            return "the licence of " + product + " has expired"
                + (lic != null && lic.getExpirationDate() != null
                    ? " (" + lic.getExpirationDate() + ")" : "");
        case REASON_WRONG_PRODUCT:
            return "the licence is not for " + product;
        case REASON_INVALID_KEY:
            return "the licence key is not valid";
        case REASON_NOT_FOUND:
        default:
            return "no valid licence for " + product + " was found";
        }
    }
}
