/*
 * Adapts a log4j 2 Logger to the platform's ILogger. Each logging method forwards to the log4j
 * method of the same level with the message and throwable unchanged, and the enabled checks and
 * the name come straight from log4j. Filtering by level, formatting and output are all left to
 * log4j.
 */
package ru.fentetec.platform.logging.log4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

import ru.fentetec.platform.logging.ILevel;
import ru.fentetec.platform.logging.ILogger;

/**
 * Логгер, передающий сообщения логгеру log4j 2.
 */
public class Log4jLogger implements ILogger {

	/**
	 * The wrapped logger is set once in the constructor and never replaced, so an adapter always
	 * speaks for exactly one log4j logger.
	 */
	private final Logger logger;

	public Log4jLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void fatal(Object message) {
		// Object messages are handed to log4j as they are, and log4j decides how to render them.
		logger.fatal(message);
	}

	@Override
	public void fatal(String message, Throwable t) {
		logger.fatal(message, t);
	}

	@Override
	public void error(String message) {
		logger.error(message);
	}

	@Override
	public void error(Object message) {
		logger.error(message);
	}

	@Override
	public void error(String message, Throwable t) {
		logger.error(message, t);
	}

	@Override
	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	@Override
	public void warn(String message) {
		logger.warn(message);
	}

	@Override
	public void warn(Object message) {
		logger.warn(message);
	}

	@Override
	public void warn(String message, Throwable t) {
		logger.warn(message, t);
	}

	@Override
	public void info(String message) {
		logger.info(message);
	}

	@Override
	public void info(Object message) {
		logger.info(message);
	}

	@Override
	public void info(String message, Throwable t) {
		logger.info(message, t);
	}

	@Override
	public void debug(String message) {
		logger.debug(message);
	}

	@Override
	public void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public void debug(String message, Throwable t) {
		logger.debug(message, t);
	}

	@Override
	public void trace(String message) {
		logger.trace(message);
	}

	@Override
	public void trace(String message, Throwable t) {
		logger.trace(message, t);
	}

	@Override
	public boolean isInfoEnabled() {
		// Asks log4j each time, so changes to log4j's level settings show up here.
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	@Override
	public String getName() {
		return logger.getName();
	}

	@Override
	public ILevel getLevel() {
		// The level is read once per call. The returned ILevel keeps that value and does not
		// follow later level changes.
		final Level level = logger.getLevel();
		return new ILevel() {
			@Override
			public String toString() {
				// Level.name() gives the log4j level name, such as INFO or DEBUG.
				return level.name();
			}
		};
	}
}
