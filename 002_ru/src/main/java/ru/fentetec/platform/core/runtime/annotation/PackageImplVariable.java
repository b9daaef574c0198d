package ru.fentetec.platform.core.runtime.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Описание переменной (константы) пакета.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PackageImplVariable {

	/** Имя переменной */
	String name();

	/** Базовый тип */
	String base() default "";

	/** Вид базового типа */
	String basecase() default "";

	/** Размер */
	String size() default "";

	/** Значение по умолчанию */
	String def() default "";
}
