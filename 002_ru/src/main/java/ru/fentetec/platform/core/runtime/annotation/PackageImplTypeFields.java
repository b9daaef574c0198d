package ru.fentetec.platform.core.runtime.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Набор полей типа record (контейнер для {@link PackageImplTypeField}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PackageImplTypeFields {

	PackageImplTypeField[] value();
}
