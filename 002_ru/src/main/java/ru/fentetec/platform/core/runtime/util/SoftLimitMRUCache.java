package ru.fentetec.platform.core.runtime.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Кэш "последних использованных" значений.
 * <p>
 * The strongRefCount most recently used entries are held strongly; up to softRefCount entries are
 * held through soft references, which the garbage collector may clear under memory pressure. Both
 * parts drop their least recently used entry when full. Thread safe.
 */
public class SoftLimitMRUCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int strongRefCount;
	private final int softRefCount;

	/**
	 * Transient: readObject calls init, so a deserialised cache starts empty with the same limits.
	 */
	private transient Map<Object, Object> strongRefs;
	private transient Map<Object, SoftReference<Object>> softRefs;

	public SoftLimitMRUCache(int strongRefCount, int softRefCount) {
		// Requires at least one strong slot and a soft part no smaller than the strong part, e.g.
		// (10, 100).
		if (strongRefCount < 1 || softRefCount < strongRefCount) {
			throw new IllegalArgumentException("Illegal cache size: " + strongRefCount + "/" + softRefCount);
		}
		this.strongRefCount = strongRefCount;
		this.softRefCount = softRefCount;
		init();
	}

	private void init() {
		// The true argument gives access order, so get and put move a key to the end. After an
		// insert pushes the size past the limit, the least recently used entry is dropped.
		strongRefs = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > SoftLimitMRUCache.this.strongRefCount;
			}
		};
		softRefs = new LinkedHashMap<Object, SoftReference<Object>>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, SoftReference<Object>> eldest) {
				return size() > SoftLimitMRUCache.this.softRefCount;
			}
		};
	}

	/**
	 * Returns the cached value or null; a hit becomes the most recently used entry.
	 */
	public synchronized Object get(Object key) {
		if (key == null) {
			return null;
		}
		// The soft part decides what is cached. A key whose reference the collector cleared is
		// dropped from both maps and reads as a miss.
		SoftReference<Object> ref = softRefs.get(key);
		Object value = ref == null ? null : ref.get();
		if (value == null) {
			if (ref != null) {
				softRefs.remove(key);
			}
			strongRefs.remove(key);
			return null;
		}
		// Putting the value into the strong part again marks it most recently used. It also pins a
		// value that had been evicted from the strong part.
		strongRefs.put(key, value);
		return value;
	}

	/**
	 * Stores the value and returns the value previously stored under the key, if still cached.
	 */
	public synchronized Object put(Object key, Object value) {
		// A null key or value is never stored, and an existing entry is left unchanged.
		if (key == null || value == null) {
			return null;
		}
		SoftReference<Object> old = softRefs.put(key, new SoftReference<Object>(value));
		strongRefs.put(key, value);
		// May be null when the collector had already cleared the old value.
		return old == null ? null : old.get();
	}

	public synchronized int size() {
		// Counts soft entries, including cleared ones that get has not yet come across.
		return softRefs.size();
	}

	public synchronized void clear() {
		strongRefs.clear();
		softRefs.clear();
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		init();
	}
}
