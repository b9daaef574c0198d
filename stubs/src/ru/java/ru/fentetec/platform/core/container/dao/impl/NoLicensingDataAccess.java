/*
 * Stand-in for the licence scheme of the platform (LicensingDataAccess): the scheme, its data and keys are not known.
 * No licence is ever found: getLicenseData gives no LicenseData and every check refuses with the platform's error.
 * Compiled with 002_ru (its pom adds stubs/src/ru/java as a source folder) and registered in 002_ru's META-INF/services.
 */
package ru.fentetec.platform.core.container.dao.impl;

import ru.fentetec.platform.core.container.dao.LicensingDataAccess;
import ru.fentetec.platform.core.container.orm.LicenseData;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class NoLicensingDataAccess implements LicensingDataAccess {

    private static final String NO_LICENSE = "NO_LICENSE";

    @Override
    public void checkAutoLogonLicense() {
        refuse("auto logon");
    }

    @Override
    public void checkUserGroupLicense() {
        refuse("user group synchronization");
    }

    @Override
    public void checkLicense() {
        refuse("platform");
    }

    @Override
    public LicenseData getLicenseData(String id) {
        return null;
    }

    private static void refuse(String what) {
        throw new CoreRuntimeException(NO_LICENSE, CoreRuntimeException.USER_DEFINED_EXCEPTION_ERROR_CODE,
                "Лицензия не найдена: " + what);
    }
}
