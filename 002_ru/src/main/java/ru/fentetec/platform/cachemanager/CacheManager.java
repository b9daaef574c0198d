/*
 * Keeps one cache per class key in a static map, with every access guarded by a single read-write
 * lock. Lookups and key checks take the read lock. Put, remove and clear take the write lock. Only
 * putCacheItem creates a cache, on the first put for a class. The other methods return null or
 * false, or do nothing, when the class has no cache yet.
 */
package ru.fentetec.platform.cachemanager;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CacheManager {
	/**
	 * Entries are added only by putCacheItem and never removed; clearCache empties a cache but
	 * keeps its entry in the map.
	 */
	private static HashMap<Class<?>,Cache> globalCache = new HashMap<Class<?>,Cache>();
	private static ReentrantReadWriteLock theLock = new ReentrantReadWriteLock();

	public static Cache<?,?> getCache(Class<?> cl) {
		Lock lock = theLock.readLock();
		lock.lock();
		try {
			if (!globalCache.containsKey(cl))
				return null;
			return globalCache.get(cl);
		} finally {
			lock.unlock();
		}
	}

	public static <K, V> V getCacheItem(Class<?> cl, K key) {
		Lock lock = theLock.readLock();
		lock.lock();
		try {
			if (!globalCache.containsKey(cl))
				return null;
			return ((Cache<K, V>) globalCache.get(cl)).get(key);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The write lock makes the check-then-create step atomic, so two threads putting into a new
	 * class cannot each create a cache and lose one put.
	 */
	public static <K1, V1> void putCacheItem(Class<?> cl, K1 key, V1 value) {
		Lock lock = theLock.writeLock();
		lock.lock();
		try {
			if (!globalCache.containsKey(cl))
				globalCache.put(cl, new Cache<K1, V1>());
			((Cache<K1, V1>) globalCache.get(cl)).put(key, value);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Takes the write lock rather than the read lock because it changes the stored cache, not only
	 * the map lookup.
	 */
	public static <K,V> V removeCacheItem(Class<?> cl, K key) {
		Lock lock = theLock.writeLock();
		lock.lock();
		try {
			if (!globalCache.containsKey(cl))
				return null;
			return ((Cache<K, V>) globalCache.get(cl)).remove(key);	
		} finally {
			lock.unlock();
		}
	}
	
	public static <K> boolean containsKeyCache(Class<?> cl, K key) {
		Lock lock = theLock.readLock();
		lock.lock();
		try {
			if (!globalCache.containsKey(cl))
				return false;
			return ((Cache<K, ?>) globalCache.get(cl)).containsKey(key);
		} finally {
			lock.unlock();
		}
		
	}
	
	public static void clearCache(Class<?> cl) {
		Lock lock = theLock.writeLock();
		lock.lock();
		try {
			if (globalCache.containsKey(cl))
				globalCache.get(cl).clear();
		} finally {
			lock.unlock();
		}

	}

}
