/*
 * Forwards each log call to one of two backends chosen at construction: an external ILogger or a
 * Log4j logger. Both fields are final, so the choice never changes. Each method prefers the
 * external logger and falls back to Log4j.
 */
package ru.fentetec.platform.compiler.logging;

import ru.fentetec.platform.logging.ILogger;

public class Logger {
	/**
	 * The class and string constructors set only the Log4j logger; the ILogger constructor sets
	 * only this field.
	 */
	private final ILogger externalLogger;
	private final org.apache.logging.log4j.Logger log4jLogger;
	
	public Logger(Class<?> clazz) {
		externalLogger = null;
		log4jLogger = org.apache.logging.log4j.LogManager.getLogger(clazz);
	}
	
	public Logger(String string) {
		externalLogger = null;
		log4jLogger = org.apache.logging.log4j.LogManager.getLogger(string);
	}
	
	/**
	 * A null logger here leaves both fields null, so every call on the instance is silently
	 * dropped.
	 */
	public Logger(ILogger logger) {
		externalLogger = logger;
		log4jLogger = null;
	}
	
	public void fatal(Throwable throwable) {
		if (externalLogger != null) {
			externalLogger.fatal(throwable);
		} else if (log4jLogger != null) {
			log4jLogger.fatal(throwable);
		}
	}
	
	public void error(String message) {
		if (externalLogger != null) {
			externalLogger.error(message);
		} else if (log4jLogger != null) {
			log4jLogger.error(message);
		}
	}
	
	/**
	 * This overload passes non-string messages to the backend as objects, leaving their formatting
	 * to the backend.
	 */
	public void error(Object message) {
		if (externalLogger != null) {
			externalLogger.error(message);
		} else if (log4jLogger != null) {
			log4jLogger.error(message);
		}
	}
	
	public void error(String message, Throwable throwable) {
		if (externalLogger != null) {
			externalLogger.error(message, throwable);
		} else if (log4jLogger != null) {
			log4jLogger.error(message, throwable);
		}
	}
	
	public void info(String message) {
		if (externalLogger != null) {
			externalLogger.info(message);
		} else if (log4jLogger != null) {
			log4jLogger.info(message);
		}
	}
	
	public void debug(String message) {
		if (externalLogger != null) {
			externalLogger.debug(message);
		} else if (log4jLogger != null) {
			log4jLogger.debug(message);
		}
	}
	
	public void trace(String message) {
		if (externalLogger != null) {
			externalLogger.trace(message);
		} else if (log4jLogger != null) {
			log4jLogger.trace(message);
		}
	}

}
