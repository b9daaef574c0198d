/*
 * Resets session-cached package state by removing the session's packages and then delegating to an
 * optional Service; exceptions are swallowed, so callers never see a failure.
 */
package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Пакет для сброса переменных, кэшируемых на уровне сессии.
 */
public class SessionPackage {

    /**
     * Looked up once at class load, and may be null.
     */
    private static final Service SERVICE = ServiceUtils.lookup(Service.class, null, false);

    /**
     * Аналог процедуры BL.Session.reset_package.
     */
    public static void reset_package() {
        try {
            SessionContext.get().removePackages(true);
            if (SERVICE != null) {
                SERVICE.reset_package();
            }
        } catch (Exception ignored) {
        }
    }

    public interface Service {
        void reset_package();
    }
}
