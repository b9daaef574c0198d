package ru.fentetec.platform.core.runtime.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание функции или процедуры пакета.
 * <p>
 * An empty resbase marks a procedure (PROC), a non-empty one a function (FUNC) returning that
 * base type; rescase gives the kind of the result type (e.g. "udt", "record").
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface PackageImplFunction {

	/** Имя функции (процедуры) в пакете */
	String name();

	/** Базовый тип результата; пусто для процедуры */
	String resbase() default "";

	/** Вид типа результата */
	String rescase() default "";
}
