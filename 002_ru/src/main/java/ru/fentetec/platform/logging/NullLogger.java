/*
 * Null-object logger. Every logging call returns immediately and the enabled checks all report
 * false, so callers that test them skip building messages. getLevel always returns the same shared
 * level object.
 */
package ru.fentetec.platform.logging;

/**
 * Used when no logging service exists: messages are discarded and every level reports disabled.
 */
public class NullLogger implements ILogger {

	/**
	 * One level object shared by every NullLogger, since the class has no per-instance state.
	 */
	private static final ILevel LEVEL = new NullLevel();

	@Override
	public void fatal(Object message) {
		// "Do nothing" :)
	}

	@Override
	public void fatal(String message, Throwable t) {
	}

	@Override
	public void error(String message) {
	}

	@Override
	public void error(Object message) {
	}

	@Override
	public void error(String message, Throwable t) {
	}

	@Override
	public void error(Object message, Throwable t) {
	}

	@Override
	public void warn(String message) {
	}

	@Override
	public void warn(Object message) {
	}

	@Override
	public void warn(String message, Throwable t) {
	}

	@Override
	public void info(String message) {
	}

	@Override
	public void info(Object message) {
	}

	@Override
	public void info(String message, Throwable t) {
	}

	@Override
	public void debug(String message) {
	}

	@Override
	public void debug(Object message) {
	}

	@Override
	public void debug(String message, Throwable t) {
	}

	@Override
	public void trace(String message) {
	}

	@Override
	public void trace(String message, Throwable t) {
	}

	@Override
	public boolean isInfoEnabled() {
		// False for every level, so guarded logging code does no work at all.
		return false;
	}

	@Override
	public boolean isDebugEnabled() {
		return false;
	}

	@Override
	public boolean isTraceEnabled() {
		return false;
	}

	@Override
	public String getName() {
		// Fixed name, because there is no underlying logger to ask.
		return "NullLogger";
	}

	@Override
	public ILevel getLevel() {
		// The same instance is returned to every caller.
		return LEVEL;
	}
}
