package ru.fentetec.platform.securityadmin;

import ru.fentetec.platform.securityadmin.dao.IMetadataDao;
import ru.fentetec.platform.securityadmin.dao.IUadmDao;
import ru.fentetec.platform.securityadmin.license.OptionManager;

/**
 * Entry point of the security administration: the administration, rule and deployment services
 * over the DAOs given to it.
 */
public interface ISecurityadminAdapter {

    ISecadmin getSecadmin();

    IRules getRules();

    IUserGroupDeployer getUserGroupDeployer();

    /**
     * Set together with setMetadataDao before the first call to the services.
     */
    void setUadmDao(IUadmDao uadmDao);

    void setMetadataDao(IMetadataDao metadataDao);

    /**
     * The licensed-options check of the adapter, or null when it has none.
     */
    OptionManager getOptionManager();
}
