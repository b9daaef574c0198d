/*
 * Stand-in for com.valtano.license.LicenseTarget of the maker's licensing library, which no
 * registry serves. It finds no valid licence, ever (see LicenseManager).
 */
package com.valtano.license;

/**
 * What a licence is validated against: the product (edition) that runs.
 */
public interface LicenseTarget
{
    /** The name of the product, as a licence names it. */
    public String getName();
}
