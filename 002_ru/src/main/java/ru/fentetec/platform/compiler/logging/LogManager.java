/*
 * Builds Logger wrappers that use an ILoggerService when one is found, or Log4j directly when none
 * is.
 */
package ru.fentetec.platform.compiler.logging;

import ru.fentetec.platform.logging.ILoggerService;
import ru.fentetec.platform.logging.internal.ServiceUtils;

public class LogManager {
	/**
	 * The lookup runs once, when the class initialises, so a service that becomes available later
	 * is not used.
	 */
	private static ILoggerService loggerService = ServiceUtils.lookup(ILoggerService.class, null, false);
	public static Logger getLogger(Class<?> clazz) {
		if (loggerService == null) {
			return new Logger(clazz);
		} else {
			return new Logger(loggerService.getLogger(clazz));
		}
	}
	
	public static Logger getLogger(String string) {
		if (loggerService == null) {
			return new Logger(string);
		} else {
			return new Logger(loggerService.getLogger(string));
		}
	}
}
