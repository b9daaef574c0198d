/*
 * Unchecked exception that has no message and carries the InitSessionLevel given at construction,
 * which getCurrentInitializationLevel returns.
 */
package ru.fentetec.platform.core.container.connection.session.initialization;

public class InitializationLevelMismatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private InitSessionLevel initializationLevel;

	public InitializationLevelMismatchException(InitSessionLevel initializationLevel) {
		this.initializationLevel = initializationLevel;
	}

	public InitSessionLevel getCurrentInitializationLevel() {
		return initializationLevel;
	}

}
