/*
 * Licensing checks and lookup of license data by id, through one implementation that
 * ServiceUtils.lookup resolves once, when the interface is initialized; getInstance returns that
 * object.
 */
package ru.fentetec.platform.core.container.dao;

import ru.fentetec.platform.core.container.orm.LicenseData;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface LicensingDataAccess {

    LicensingDataAccess INSTANCE = ServiceUtils.lookup(LicensingDataAccess.class);

    static LicensingDataAccess getInstance() {
        return INSTANCE;
    }

    void checkAutoLogonLicense();

    void checkUserGroupLicense();

    void checkLicense();

    LicenseData getLicenseData(String id);

}
