/*
 * Stand-in for com.valtano.license.LicensedCode of the maker's licensing library, which no
 * registry serves (the rest of the stand-in is in /work/main/stubs). This interface lives in this
 * module because its methods take com.valtano.base.AppRuntime, which the stubs module cannot
 * see. The stand-in finds no valid licence, ever (see LicenseManager).
 */
package com.valtano.license;

import java.util.List;

import com.valtano.base.AppRuntime;

/**
 * The product side of licensing: the editions of a product, what each loads and whether the
 * current one needs a licence.
 */
public interface LicensedCode extends LicenseTarget
{
    /**
     * The product's name, its start banner and the id of its documentation bundle.
     */
    public String getName();

    public String getStartBanner();

    public String getDocPluginId();

    /** The bundles of the product to start. */
    public List getProductPlugins();

    /** The data bundles (holding projects) to load. */
    public List getToLoadDataPlugins();

    /** Works out the edition that runs from the installation and settings. */
    public void figureOutEdition(AppRuntime runtime);

    /**
     * Sets the edition by its number, instead of figureOutEdition working it out.
     */
    public void setEdition(int edition);

    /** True when the edition needs no licence or has a valid one. */
    public boolean checkLicense(AppRuntime runtime);

    public License getLicense();

    public LicenseManager getLicenseManager();
}
