package ru.fentetec.platform.business.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Указывает в каком виде и в какой версии компилятора
 * была сгенирирована объектная модель.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CompilerInfo {
	/**
	 * Описание компилятора.
	 * @return информация о компиляторе
	 */
	 String compiler();
	 /**
	  * Номер версии компилятора.
	  * @return 0 if not set
	  */
	 int version() default 0;
}
