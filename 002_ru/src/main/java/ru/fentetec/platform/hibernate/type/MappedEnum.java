package ru.fentetec.platform.hibernate.type;

/**
 * Интерфейс обобщения перечислений с возможностью задания значения для хранения в БД.
 * 
 * @see MappingValue
 */
public interface MappedEnum {

	/**
	 * Метод возвращающий значение хранимое в БД для текущего конкретного значения перечисления.
	 * 
	 * @return значение хранимое в БД
	 */
	public String getMappingValue();

}
