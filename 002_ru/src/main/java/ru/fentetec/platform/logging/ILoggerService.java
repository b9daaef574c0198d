package ru.fentetec.platform.logging;

/**
 * Интерфейс, представляющий собой сервис логирования.
 * 
 * 
 */
public interface ILoggerService {
	/**
	 * Геттер на получения экземпляра логгера. В качестве наименования логгера используется имя класса, по которому
	 * вызвали данный метод.
	 * 
	 * @param clazz
	 *            класс, для которого вызвали данный метод
	 * 
	 * @return экземпляр ILogger
	 */
	ILogger getLogger(Class<?> clazz);

	/**
	 * Геттер на получение экземпляра логгера.
	 * 
	 * @param name
	 *            наименование логгера
	 * 
	 * @return экземпляр ILogger
	 */
	ILogger getLogger(String name);

	/**
	 * Геттер на получение экземпляра корневого логгера.
	 * 
	 * @return экземпляр ILogger
	 */
	ILogger getRootLogger();

	/**
	 * Геттер менеджера логирования.
	 * 
	 * @return экземпляр LogManager
	 */
	ILogManager getLogManager();

	/**
	 * Геттер экземпляра класса TCM.
	 * 
	 * @return экземпляр TCM
	 */
	ITcm getTCM();

	/**
	 * Геттер экземпляра класса TCS.
	 * 
	 * @return экземпляр TCS
	 */
	ITcs getTCS();
}
