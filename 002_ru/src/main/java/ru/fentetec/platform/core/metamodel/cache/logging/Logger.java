/*
 * Wraps one of two log targets, an ILogger from the logging service or a log4j logger, and sends
 * error, warn and info messages to whichever was set.
 */
package ru.fentetec.platform.core.metamodel.cache.logging;

import ru.fentetec.platform.logging.ILogger;

public class Logger {
    /**
     * Each constructor leaves exactly one delegate non-null, and every method checks the external
     * logger first. If the ILogger constructor is given null, both stay null and messages are
     * dropped.
     */
    private final ILogger externalLogger;
    private final org.apache.logging.log4j.Logger log4jLogger;

    public Logger(Class<?> clazz) {
        this.externalLogger = null;
        this.log4jLogger = org.apache.logging.log4j.LogManager.getLogger(clazz);
    }

    public Logger(ILogger logger) {
        this.externalLogger = logger;
        this.log4jLogger = null;
    }

    public void error(String message) {
        if (externalLogger != null) {
            externalLogger.error(message);
        }
        else if (log4jLogger != null) {
            log4jLogger.error(message);
        }
    }

    public void warn(String message) {
        if (externalLogger != null) {
            externalLogger.warn(message);
        }
        else if (log4jLogger != null) {
            log4jLogger.warn(message);
        }
    }

    public void info(String message) {
        if (externalLogger != null) {
            externalLogger.info(message);
        }
        else if (log4jLogger != null) {
            log4jLogger.info(message);
        }
    }

}
