package ru.fentetec.platform.hibernate.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для использования в перечислениях соответствующим образом.<br>
 * Задает для текущего конкретного значения перечисления значение для хранения в БД.
 * 
 * @see MappedEnum
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MappingValue {

	/**
	 * Задает значение для хранимое в БД для текущего конкретного значения перечисления.
	 * 
	 * @return значение хранимое в БД
	 */
	public String value();

}
