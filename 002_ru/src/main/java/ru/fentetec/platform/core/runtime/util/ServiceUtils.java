package ru.fentetec.platform.core.runtime.util;

import java.util.Collection;
import java.util.ServiceConfigurationError;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Поиск подключаемых реализаций (plug-in) через {@link java.util.ServiceLoader}.
 * <p>
 * lookup is done by ru.fentetec.platform.logging.internal.ServiceUtils: at most one implementation
 * may pass the filter.
 */
public class ServiceUtils {

	/**
	 * Returns the only implementation of the service; it must exist.
	 */
	public static <T> T lookup(Class<T> service) throws ServiceConfigurationError {
		return lookup(service, null, true);
	}

	/**
	 * Returns the single implementation that passes the filter, or null if none and notNull is
	 * false. Two implementations passing the filter are an error rather than a silent pick of one.
	 */
	public static <T> T lookup(Class<T> service, Predicate<T> filter, boolean notNull)
			throws ServiceConfigurationError {
		return ru.fentetec.platform.logging.internal.ServiceUtils.lookup(service, filter, notNull);
	}

	/**
	 * Calls the action on every service that accepts the key; services that do not accept it are
	 * skipped, and no accepting service is not an error.
	 */
	public static <K, T extends Predicate<K>> void invoke(Collection<T> services, K key, Consumer<? super T> action) {
		// Every accepting service is called, not just the first, in the collection's iteration
		// order.
		for (T s : services) {
			if (s.test(key)) {
				action.accept(s);
			}
		}
	}

	/**
	 * Returns the result of the first service that accepts the key.
	 *
	 * @throws ServiceConfigurationError when no service accepts the key
	 */
	public static <K, T extends Predicate<K>, R> R invokeFunction(Collection<T> services, K key,
			Function<? super T, R> function) {
		// Only the first accepting service runs, so when several accept the key, the collection
		// order decides.
		for (T s : services) {
			if (s.test(key)) {
				return function.apply(s);
			}
		}
		// Unlike invoke, finding no accepting service is an error here.
		throw new ServiceConfigurationError("No service found for " + key);
	}
}
