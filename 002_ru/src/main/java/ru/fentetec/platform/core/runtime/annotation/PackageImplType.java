package ru.fentetec.platform.core.runtime.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Описание типа пакета: record, table, subtype, ref cursor и т.п.
 * <p>
 * selfcase is the kind of the type; base, basecase and size describe its element (or base) type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PackageImplType {

	/** Имя типа */
	String name();

	/** Вид типа (record, table, subtype ...) */
	String selfcase() default "";

	/** Базовый тип (тип элемента) */
	String base() default "";

	/** Вид базового типа */
	String basecase() default "";

	/** Размер базового типа */
	String size() default "";

	/** Значение по умолчанию */
	String def() default "";
}
