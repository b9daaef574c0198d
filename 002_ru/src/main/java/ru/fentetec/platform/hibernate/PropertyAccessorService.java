/*
 * Declares setter and getter lookups by class and property name, each returning a Supplier of a
 * reflection Method.
 */
package ru.fentetec.platform.hibernate;

import java.lang.reflect.Method;
import java.util.function.Supplier;

public interface PropertyAccessorService {
	Supplier<Method> getSetter(Class<?> objectClass, String propertyName);
	
	Supplier<Method> getGetter(Class<?> objectClass, String propertyName);
}
