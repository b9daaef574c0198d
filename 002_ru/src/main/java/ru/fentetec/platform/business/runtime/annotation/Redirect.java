package ru.fentetec.platform.business.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Перенаправляет каждый вызов метода в PL/SQL-пакет.
 * Сами методы не предназначены для вызова,
 * и описаны лишь для возможности использовать их внутри java-кода.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Redirect {
    /**
     * Указание на SQL-процедуру в формате ПАКЕТ.ЭЛЕМЕНТ.
     * @return SQL procedure
     */
    String proc();
}
