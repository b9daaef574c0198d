package ru.fentetec.platform.core.runtime.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание параметра функции или процедуры пакета.
 * <p>
 * dir is "in", "out", "in out" or one of the one-letter codes I, O, B, D; a non-empty def (the
 * default value as PL/SQL text) makes the parameter optional.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PackageImplFunctionParam {

	/** Имя параметра */
	String name();

	/** Базовый тип параметра */
	String base() default "";

	/** Направление параметра */
	String dir() default "in";

	/** Значение по умолчанию (текст PL/SQL); пусто, если его нет */
	String def() default "";

	/** Вид типа параметра */
	String selfcase() default "";
}
