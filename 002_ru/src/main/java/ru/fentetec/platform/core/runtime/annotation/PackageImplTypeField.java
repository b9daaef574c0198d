package ru.fentetec.platform.core.runtime.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Описание поля типа record.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(PackageImplTypeFields.class)
public @interface PackageImplTypeField {

	/** Имя поля */
	String name();

	/** Базовый тип поля */
	String base() default "";

	/** Размер */
	String size() default "";

	/** Значение по умолчанию */
	String def() default "";

	/** Вид типа поля */
	String selfcase() default "";
}
