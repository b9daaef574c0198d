package ru.fentetec.platform.business.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Указание триггера before для указанных методов.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BeforeTrigger {
    /**
     * Триггер on before insert.
     */
    boolean insert() default false;
    /**
     * Триггер on before delete.
     */
    boolean delete() default false;
    /**
     * Триггер on before update.
     */
    boolean update() default false;
    /**
     * Список изменяемых полей для триггера
     * on before update.
     * @return массив имён полей
     */
    String[] updatedFields() default {};
}
