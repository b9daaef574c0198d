/*
 * Stand-in for com.valtano.license.License of the maker's licensing library, which no registry
 * serves. It finds no valid licence, ever (see LicenseManager).
 */
package com.valtano.license;

import java.util.Date;

/**
 * A licence as found by a {@link LicenseManager}.
 */
public interface License
{
    /** Licence types. */
    public static final int TYPE_PERMANENT  = 1;
    public static final int TYPE_EVALUATION = 2;

    public int getLicenseType();

    public Date getExpirationDate();

    /**
     * Checks the licence against the target: 0 when it is valid for it, otherwise one of the
     * reasons of {@link LicenseManager}.
     */
    public int validate(LicenseTarget target);
}
