/*
 * Static entry point to logging that resolves one ILoggerService through ServiceUtils when the
 * class loads and hands each getter to it. When no provider was found, every call prints two error
 * lines to standard error and returns a new Null implementation instead of failing.
 */
package ru.fentetec.platform.logging;

import ru.fentetec.platform.logging.internal.ServiceUtils;

/**
 * Класс, представляющий собой оболочку над системой логирования.
 * 
 * 
 */
public class Logger {
	private static final String NO_SERVICE_IMPLEMENTATION = "Error: No one " +
            ILoggerService.class.getCanonicalName() + " found!";
	private static final String IMPLEMENTATION_DISABLED = "Error: Logging and Logging " +
            "Thread Context disabled!";

	/**
	 * With notNull false, a missing provider yields null here, while more than one provider throws
	 * ServiceConfigurationError during class initialization.
	 */
	private static ILoggerService loggerService = ServiceUtils.lookup(ILoggerService.class, null, false);

	public static ILogger getLogger(Class<?> clazz) {
		if (loggerService == null) {
			error();
			return new NullLogger();
		}
		return loggerService.getLogger(clazz);
	}

	public static ILogger getLogger(String name) {
		if (loggerService == null) {
			error();
			return new NullLogger();
		}
		return loggerService.getLogger(name);
	}

	public static ILogger getRootLogger() {
		if (loggerService == null) {
			error();
			return new NullLogger();
		}
		return loggerService.getRootLogger();
	}

	public static ILogManager getLogManager() {
		if (loggerService == null) {
			error();
			return new NullLogManager();
		}
		return loggerService.getLogManager();
	}

	public static ITcm getTCM() {
		if (loggerService == null) {
			error();
			return new NullTCM();
		}
		return loggerService.getTCM();
	}

	public static ITcs getTCS() {
		if (loggerService == null) {
			error();
			return new NullTCS();
		}
		return loggerService.getTCS();
	}

	private static void error() {
		System.err.println(NO_SERVICE_IMPLEMENTATION);
		System.err.println(IMPLEMENTATION_DISABLED);
	}
}
