/*
 * Locates the BusinessApplicationFactory service and tracks its version in the session.
 * initServices tries a JNDI lookup under the osgi:service/ name. It keeps the InitialContext in
 * the shared static ic only if that lookup succeeds, and sets ic back to null otherwise.
 * getBusinessApplicationFactory uses JNDI when ic is set and falls back to the OSGi BundleContext
 * of the bundle that loaded the interface when it is not. So whether initServices was called
 * first, and how it ended, decides which path every later lookup takes.
 */
package ru.fentetec.platform.core.container.osgi;

import java.util.Objects;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.fentetec.platform.business.api.BusinessApplicationFactory;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Класс, обеспечивающий получение ссылок на OSGi-сервисы.
 */
public class ServicesFactory {
    //JNDIContext
    private static InitialContext ic = null;
    //логгер
    private static final ILogger logger = Logger.getLogger(ServicesFactory.class);
    //Текст предупреждения об отсутствии сервиса
    private static final String MESSAGE = "Cервис BusinessApplicationFactory не зарегистрирован!";

    /**
     * Функция, возвращающая класс, обеспечивающий выполнение бизнес-логики.
     */
    public static BusinessApplicationFactory getBusinessApplicationFactory() {
        // A fresh lookup runs on every call. A failed JNDI lookup logs a warning and yields null;
        // it does not fall back to the bundle path.
        if (ic != null)
            try {
                return (BusinessApplicationFactory) ic.lookup("osgi:service/" + BusinessApplicationFactory.class.getName());
            } catch (NamingException e) {
                logger.warn(MESSAGE);
                return null;
            }
        else {
            BundleContext bundleContext = null;
            try {
                // Any failure along this path is caught as Throwable and ends in a null result
                // with nothing logged. Examples are the interface not being loaded from a bundle
                // or no service being registered.
                Bundle currentBundle = FrameworkUtil.getBundle(BusinessApplicationFactory.class);
                bundleContext = currentBundle.getBundleContext();
                ServiceReference sr = bundleContext.getServiceReference(BusinessApplicationFactory.class.getName());
                return (BusinessApplicationFactory) bundleContext.getService(sr);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * Инициализация сервисов
     */
    public static void initServices() {
        // Инициализация ссылки на класс, обеспечивающий выполнение бизнес-логики
        try {
            ic = new InitialContext();
            ic.lookup("osgi:service/" + BusinessApplicationFactory.class.getName());
        } catch (Exception e) {
            logger.warn(MESSAGE);
            ic = null;
        }
    }

    /**
     * Функция проверки на смену версии бандла в рантайме
     */
    public static boolean isBundleVersionChanged() {
        boolean needToInitializeUserContext = false;
        // Returns true only when a previously recorded version differs. For example, recorded
        // "1.0" and service "1.1" clears the session's package data and returns true. A first call
        // with no recorded version just stores "1.1" and returns false, and a missing service also
        // gives false.
        BusinessApplicationFactory baf = getBusinessApplicationFactory();
        if (baf != null) {
            String oldVersion = SessionContext.get().getBusinessApplicationBundleVersion();
            String newVersion = baf.getVersion();
            //если версия изменилась
            if (!Objects.equals(oldVersion, newVersion)) {
                if (oldVersion != null) {
                    //удаляем данные старых версий бандла от которого зависит сессия
                    SessionContext.get().removePackages(true);
                    needToInitializeUserContext = true;
                }
                SessionContext.get().setBusinessApplicationBundleVersion(newVersion);
            }
        }
        return needToInitializeUserContext;
    }
}
