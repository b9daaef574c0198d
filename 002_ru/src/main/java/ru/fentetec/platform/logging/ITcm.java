package ru.fentetec.platform.logging;

/**
 * Интерфейс, представляющий собой контекст логов приложения.
 * 
 */
public interface ITcm {
	/**
	 * Сохранение пары в контекст логов приложения.
	 * 
	 * @param key
	 *            ключ
	 * @param value
	 *            значение
	 */
	void put(String key, String value);

	/**
	 * Получение пары по ключу из контекста логов приложения.
	 * 
	 * @param key
	 *            ключ
	 * 
	 * @return значение из пары
	 */
	Object get(String key);

	/**
	 * Удаление пары по ключу из контекста логов приложения.
	 * 
	 * @param key
	 *            ключ
	 */
	void remove(String key);

	/**
	 * Очистка контекста логов приложения.
	 */
	void clear();
}
