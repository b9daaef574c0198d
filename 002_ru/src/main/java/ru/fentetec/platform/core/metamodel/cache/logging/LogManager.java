/*
 * Hands out this package's Logger wrappers. It delegates to an ILoggerService found once at class
 * load, and falls back to a log4j logger for the class when that lookup gives null.
 */
package ru.fentetec.platform.core.metamodel.cache.logging;

import ru.fentetec.platform.logging.ILoggerService;
import ru.fentetec.platform.logging.internal.ServiceUtils;

public class LogManager {
    private static ILoggerService loggerService = ServiceUtils.lookup(ILoggerService.class, null, false);

    public static Logger getLogger(Class<?> clazz) {
        if (loggerService == null) {
            return new Logger(clazz);
        }
        else {
            return new Logger(loggerService.getLogger(clazz));
        }
    }

}
