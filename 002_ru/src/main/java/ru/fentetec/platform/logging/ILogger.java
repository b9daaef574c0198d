package ru.fentetec.platform.logging;

/**
 * Интерфейс, представляющий методы отправки сообщений в систему логирования.
 * 
 * 
 */
public interface ILogger {

	/**
	 * Отправка сообщения уровня FATAL в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void fatal(Object message);

	/**
	 * Отправка сообщения уровня FATAL в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 * @param t
	 *            исключение
	 */
	void fatal(String message, Throwable t);

	/**
	 * Отправка сообщения уровня ERROR в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void error(String message);

	/**
	 * Отправка сообщения уровня ERROR в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void error(Object message);

	/**
	 * Отправка сообщения уровня ERROR в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 * @param t
	 *            исключение
	 */
	void error(String message, Throwable t);

	/**
	 * Отправка сообщения уровня ERROR в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 * @param t
	 *            исключение
	 */
	void error(Object message, Throwable t);

	/**
	 * Отправка сообщения уровня WARN в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void warn(String message);

	/**
	 * Отправка сообщения уровня WARN в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void warn(Object message);

	/**
	 * Отправка сообщения уровня WARN в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 * @param t
	 *            исключение
	 */
	void warn(String message, Throwable t);

	/**
	 * Отправка сообщения уровня INFO в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void info(String message);

	/**
	 * Отправка сообщения уровня INFO в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void info(Object message);

	/**
	 * Отправка сообщения уровня INFO в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 * @param t
	 *            исключение
	 */
	void info(String message, Throwable t);

	/**
	 * Отправка сообщения уровня DEBUG в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void debug(String message);

	/**
	 * Отправка сообщения уровня DEBUG в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void debug(Object message);

	/**
	 * Отправка сообщения уровня DEBUG в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 * @param t
	 *            исключение
	 */
	void debug(String message, Throwable t);

	/**
	 * Отправка сообщения уровня TRACE в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 */
	void trace(String message);

	/**
	 * Отправка сообщения уровня TRACE в систему логирования.
	 * 
	 * @param message
	 *            сообщение
	 * @param t
	 *            исключение
	 */
	void trace(String message, Throwable t);

	/**
	 * Определяет, что уровень INFO включен.
	 * 
	 * @return true, если уровень INFO включен.
	 */
	boolean isInfoEnabled();

	/**
	 * Определяет, что уровень DEBUG включен.
	 * 
	 * @return true, если уровень DEBUG включен.
	 */
	boolean isDebugEnabled();

	/**
	 * Определяет, что уровень TRACE включен.
	 * 
	 * @return true, если уровень TRACE включен.
	 */
	boolean isTraceEnabled();

	/**
	 * Возвращает наименование логгера.
	 * 
	 * @return наименование логгера.
	 */
	String getName();

	/**
	 * Геттер уровня логирования.
	 * 
	 * @return уровень логирования.
	 */
	ILevel getLevel();
}
