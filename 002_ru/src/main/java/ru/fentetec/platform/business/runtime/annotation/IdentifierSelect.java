package ru.fentetec.platform.business.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.fentetec.platform.business.runtime.type.BaseObject;

/**
 * Указывает SELECT-запрос на объект, который должен вернуть искомую сущность.
 * Помеченное текущей аннотацией свойство будет отображаться на искомую сущность.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IdentifierSelect {
	/**
	 * Запрос на искомый объект.
	 * @return текст запроса
	 */
	String query();
	/**
	 * Класс искомого объекта.
	 * @return класс искомого объекта
	 */
	Class<? extends BaseObject> cls();
	/**
	 * Выполнить подстановку названия объекта из запроса по его идентификатору.
	 * @return Выполнить подстановку названия объекта из запроса по его идентификатору.
	 */
	boolean substitute() default true;
}
