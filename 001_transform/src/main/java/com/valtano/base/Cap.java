package com.valtano.base;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IProduct;

/**
 * The capabilities of a product edition: for each category (a kind of node or feature) a set
 * of function bits that the edition allows, plus what the product needs to know about itself
 * (its plugins, help and update sites).
 */
public interface Cap extends IProduct
{
    /**
     * True if any of the function bits is allowed in the category
     */
    public boolean hasCapability(int category, int function);

    /**
     * Grants or withdraws the function bits in the category, as read back by hasCapability.
     */
    public void setCapability(int category, int function, boolean setting);

    /**
     * Like hasCapability, but true when any category allows the function bits.
     */
    public boolean anyCategoryHasCapability(int function);

    public List getToLoadDataPlugins();

    public List getAllowedDataPlugins();

    public List getProductPlugins();

    public int getEdition();

    public void setEdition(int edition);

    public String getAbbrevName();

    public String getInitialProject();

    public String getDocPluginId();

    public String getHelpHomePage();

    public String getHelpTocFile();

    /**
     * The help topic id as used by the product's documentation plugin
     */
    public String mangleHelpTopicId(String topicId);

    /**
     * The update sites of the product.
     */
    public URL[] getProvisioningRepositories();

    public String getCategoryId();

    public String getCategoryName();

    public String getCompanyName();
}
