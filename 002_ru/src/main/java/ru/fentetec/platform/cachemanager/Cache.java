package ru.fentetec.platform.cachemanager;

import java.util.HashMap;

/**
 * Кэш значений одного класса (см. {@link CacheManager}).
 * <p>
 * A plain map: null keys and values are allowed, and CacheManager guards concurrent access with
 * its read/write lock. Callers that keep a Cache of their own (calendar_mgr) use it from one
 * package instance.
 */
public class Cache<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps HashMap's default capacity and load factor; it has no locking of its own.
	 */
	public Cache() {
		super();
	}
}
