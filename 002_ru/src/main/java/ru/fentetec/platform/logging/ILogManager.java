package ru.fentetec.platform.logging;

/**
 * Интерфейс, представляющий менеджер логирования.
 * 
 */
public interface ILogManager {
	/**
	 * Shutdown LogManager.
	 */
	public void shutdown();
}
