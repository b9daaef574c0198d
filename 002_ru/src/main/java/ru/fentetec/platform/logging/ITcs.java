package ru.fentetec.platform.logging;

/**
 * Интерфейс, представляющий собой стек логов тредов.
 * 
 */
public interface ITcs {
	/**
	 * Добавление значения в стек логов тредов.
	 * 
	 * @param value
	 *            значение
	 */
	void push(String value);

	/**
	 * Очистка стека логов тредов.
	 */
	void clear();
}
