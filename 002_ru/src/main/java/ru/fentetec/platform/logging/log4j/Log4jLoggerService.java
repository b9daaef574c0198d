/*
 * Supplies the platform's logging objects on top of log4j 2's static APIs. Each getLogger call
 * wraps the logger that LogManager returns for that class or name in a new Log4jLogger. The
 * context map and stack adapters are also new on every call, but they all act on ThreadContext,
 * which is per thread. Values put through one adapter are therefore visible through any other on
 * the same thread.
 */
package ru.fentetec.platform.logging.log4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;

import ru.fentetec.platform.logging.ILogManager;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.ILoggerService;
import ru.fentetec.platform.logging.ITcm;
import ru.fentetec.platform.logging.ITcs;

/**
 * Сервис логирования на log4j 2: логгеры log4j, контекст логов (TCM) - ThreadContext map, стек логов (TCS) -
 * ThreadContext stack. Настройка - log4j2.xml в classpath.
 */
public class Log4jLoggerService implements ILoggerService {

	@Override
	public ILogger getLogger(Class<?> clazz) {
		// A new adapter object is created on each call, while the log4j logger underneath is the
		// one LogManager keeps for that name.
		return new Log4jLogger(LogManager.getLogger(clazz));
	}

	@Override
	public ILogger getLogger(String name) {
		return new Log4jLogger(LogManager.getLogger(name));
	}

	@Override
	public ILogger getRootLogger() {
		return new Log4jLogger(LogManager.getRootLogger());
	}

	@Override
	public ILogManager getLogManager() {
		return new ILogManager() {
			@Override
			public void shutdown() {
				// Shuts down the whole log4j logging system, not a single logger.
				LogManager.shutdown();
			}
		};
	}

	@Override
	public ITcm getTCM() {
		return new ITcm() {
			@Override
			public void put(String key, String value) {
				// Values go into the current thread's context map only.
				ThreadContext.put(key, value);
			}

			@Override
			public Object get(String key) {
				return ThreadContext.get(key);
			}

			@Override
			public void remove(String key) {
				ThreadContext.remove(key);
			}

			@Override
			public void clear() {
				// clearMap empties only the map. The ThreadContext stack is cleared separately
				// through the TCS adapter.
				ThreadContext.clearMap();
			}
		};
	}

	@Override
	public ITcs getTCS() {
		return new ITcs() {
			@Override
			public void push(String value) {
				ThreadContext.push(value);
			}

			@Override
			public void clear() {
				// clearStack empties only the stack and leaves the map untouched.
				ThreadContext.clearStack();
			}
		};
	}
}
