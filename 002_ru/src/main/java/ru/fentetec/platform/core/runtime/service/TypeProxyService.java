/*
 * Generic wrap and unwrap of an object against a given class, both returning type T.
 */
package ru.fentetec.platform.core.runtime.service;

public interface TypeProxyService {
	<T> T wrap(final T object, Class<T> toClass);

	<T> T unwrap(final T object, Class<T> fromClass);
}
