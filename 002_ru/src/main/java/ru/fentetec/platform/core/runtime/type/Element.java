package ru.fentetec.platform.core.runtime.type;

/**
 * Интерфейс для проверки принадлежност элемента
 * 
 */
public interface Element<T> {
	
	/**
	 * Принадлежит массиву
	 * 
	 * @param array Ссылка на массив элементов
	 * @return Boolean Индикатор наличия искомого элемента в посланном массиве
	 */	
	public Boolean in(T[] array);
	
	/**
	 * Приравнивание value_1 к value_2
	 * 
	 * @param value Проверяемое значение
	 * @return Boolean
	 * <ul>
	 * <li>&nbsp;true, если значение совпадает
	 * <li>&nbsp;false, если значение не совпадает
	 * <li>&nbsp;null, если один из аргументов NULL
	 * </ul>
	 */
	public Boolean eq(T value);
	
	/**
	 * Не приравнивание value_1 к value_2
	 * 
	 * @param value Проверяемое значение
	 * @return Boolean
	 * <ul>
	 * <li>&nbsp;true, если значение не совпадает
	 * <li>&nbsp;false, если значение совпадает
	 * <li>&nbsp;null, если один из аргументов NULL
	 * </ul>
	 */
	public Boolean ne(T value);

}
