/*
 * Forwards the SessionPackage service's package reset to the ora_dbms_session proxy.
 */
package ru.fentetec.platform.oracle.runtime.service.impl;

import ru.fentetec.platform.business.runtime.SessionPackage;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_session;

public class SessionPackageService implements SessionPackage.Service {
    @Override
    public void reset_package() {
        ora_dbms_session.reset_package();
    }
}
