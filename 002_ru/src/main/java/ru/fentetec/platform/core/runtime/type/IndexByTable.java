/*
 * Implements a sorted associative array keyed by K, stored in a TreeMap whose entries are linked
 * to their neighbours by next and prev. Every operation first normalizes the key through
 * getKeyValue. The lastEntry cursor remembers the entry most recently found or visited, so walks
 * with first and next, or a get on the following key, can skip a tree search; delete and assign
 * reset it. Navigation returns traits.nullKey instead of null when no key qualifies, and get with
 * create and set store a key's copy() rather than the caller's object.
 */
package ru.fentetec.platform.core.runtime.type;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;

public abstract class IndexByTable <K extends TableKey <K> & Comparable <K> & Nullable, V>
		implements Array <K, V, IndexByTable <K, V>> {

	/**
	 * Holds the key that navigation returns when it finds nothing, and the value class for
	 * createValue; createValue needs the two-argument constructor, because it instantiates clasz
	 * reflectively.
	 */
	public static class TableTraits <K, V> {
		K nullKey;
		Class <V> clasz;
		
		public TableTraits(K nullKey) {
			this(nullKey, null);
		}

		public TableTraits(K nullKey, Class <V> clasz) {
			this.nullKey = nullKey;
			this.clasz = clasz;
		}
		
		/**
		 * Uses the class's no-argument constructor; both reflective failures are wrapped in
		 * CoreRuntimeException.
		 */
		public V createValue() {
			try {
				return clasz.newInstance();
			} catch (InstantiationException e) {
				throw new CoreRuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new CoreRuntimeException(e);
			}
		}
	}
	
	private final static long serialVersionUID = 1L;

	private TableTraits <K, V> traits;
	private TreeMap <K, V> map;
	/**
	 * Cursor over the map; it must be cleared whenever its entry may leave the map, because the
	 * fast paths follow its links without checking.
	 */
	private TreeMap.Entry <K, V> lastEntry;

	protected IndexByTable(TableTraits <K, V> traits) {
		this.traits = traits;
		map = new TreeMap <K, V> ();
	}

	abstract protected V createValue();

	@Override
	public Boolean exists(K key) {
		// A hit also moves the cursor here, so a following get or next on the same key needs no
		// search.
		key = key.getKeyValue();
		TreeMap.Entry <K, V> entry = map.getEntry(key);
		if (entry != null) {
			lastEntry = entry;
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	@Override
	public Number count() {
		return new Number(map.size());
	}

	@Override
	public K next(K key) {
		if (key == null) {
			return traits.nullKey;
		}
		key = key.getKeyValue();

		// A null key, like a null reference, gives nullKey, which ends the iteration.
		if (isNullKey(key)) {
			return traits.nullKey;
		}

		TreeMap.Entry <K, V> entry;
		
		// Fast path: when key is the cursor's key, the linked successor is the answer.
		if (lastEntry != null && map.compare(key, lastEntry.key) ==0) {
			entry = lastEntry.next;
		} else {
			// Takes the smallest entry at or above key and steps past it when it is key itself;
			// with keys 1, 3 and 5, next(3) finds 3 and returns 5, and next(4) finds 5 and returns
			// it.
			entry = map.getCeilEntry(key);
			if (entry != null && map.compare(key, entry.key) == 0) { // getCeil возвращает сам ключ
				entry = map.successor(entry);
			}
		}
		
		if (entry == null) {
			return traits.nullKey;
		}

		lastEntry = entry;

		return lastEntry.key;
	}

	@Override
	public K prior(K key) {
		if (key == null) {
			return traits.nullKey;
		}
		key = key.getKeyValue();

		if (isNullKey(key)) {
			return traits.nullKey;
		}

		TreeMap.Entry <K, V> entry;
		
		if (lastEntry != null && map.compare(key, lastEntry.key) ==0) {
			entry = lastEntry.prev;
		} else {
			entry = map.getPrecedingEntry(key);
		}

		if (entry == null) {
			return traits.nullKey;
		}

		lastEntry = entry;

		return lastEntry.key;
	}

	@Override
	public K first() {
		TreeMap.Entry <K, V> entry = map.first;
		if (entry != null) {
			lastEntry = entry;
			return lastEntry.key;
		}
		return traits.nullKey;
	}

	@Override
	public K last() {
		TreeMap.Entry <K, V> entry = map.last;
		if (entry != null) {
			lastEntry = entry;
			return lastEntry.key;
		}
		return traits.nullKey;
	}

	@Override
	public void delete(K key) {
		key = key.getKeyValue();
		TreeMap.Entry <K, V> entry = map.getEntry(key);
		// Drops the cursor when it points at the key being removed, so no fast path follows a
		// deleted entry.
		if (lastEntry != null && map.compare(key,lastEntry.key) ==0) {
			lastEntry = null;
		}
		if (entry != null) {
			map.deleteEntry(entry);
		}

	}

	@Override
	public void delete(K indexFrom, K indexTo) {

		indexFrom = indexFrom.getKeyValue();
		indexTo = indexTo.getKeyValue();
		// Nothing is deleted when the upper bound is a null key or the range is reversed.
		if (isNullKey(indexTo) || map.compare(indexFrom, indexTo) > 0)
			return;
		K key = indexFrom;
		while (key != null
				&& !isNullKey(key)
				&& map.compare(key, indexTo) <= 0) {
			// The successor is taken before the key is removed, and indexFrom need not exist; with
			// keys 1, 3 and 5, delete(2, 4) removes only 3, and 5 fails the loop test.
			K next = next(key);
			delete(key);
			if (map.compare(key, indexTo) == 0)
				return;
			key = next;
		}
	}

	@Override
	public void delete() {
		map.clear();
		lastEntry = null;

	}

	@Override
	public V get(K key) {

		return get(key, false);
	}

	public void printTree() {
		map.printTree();
	}
	
	@Override
	public V get(K key, boolean create) {
		
		if (key == null) {
			throw new ValueErrorException();
		}
		key = key.getKeyValue();
		if (isNullKey(key)) {
			throw new ValueErrorException();
		}
		
		// A key equal to the cursor, or to its successor (which advances the cursor), is answered
		// without a search, so ascending access by consecutive keys stays cheap.
		if (lastEntry != null ) { 
			if (map.compare(key, lastEntry.key) ==0) {
				return lastEntry.value;
			}
			if (lastEntry.next != null && map.compare(key, lastEntry.next.key) ==0) {
				lastEntry=lastEntry.next;
				return lastEntry.value;
			}
		}
		
		TreeMap.Entry <K, V> entry = map.getEntry(key);
		if (entry != null) {
			lastEntry = entry;
			return entry.value;
		}
		// A missing key raises NoDataFoundException unless create is set; then a value from
		// createValue is stored under the key's copy() and becomes the cursor.
		if (!create) {
			throw new NoDataFoundException();
		}
		V value = createValue();
		key = (K) ((Clonable) key).copy();
		lastEntry = map.putEntry(key);
		lastEntry.setValue(value);	
		return value;	
	}

	@Override
	public V set(K key, V value) {
		if (key == null) {
			throw new ValueErrorException();
		}
		key = key.getKeyValue();
		if (isNullKey(key)) {
			throw new ValueErrorException();
		}
		// A null value is replaced by createValue; otherwise the value's copy() is stored and
		// returned, and both key and value must be Clonable.
		if (value == null) {
			value = createValue();
		} else {
			value = (V) ((Clonable) value).copy();
		}
		key = (K) ((Clonable) key).copy();
		map.put(key, value);
		return value;
	}

	private boolean isNullKey(K key) {
		// Checked before the null flag, so an empty Varchar2 is accepted as a key.
		if (key instanceof Varchar2 && ((Varchar2) key).isEmptyString()) {
			return false;
		}
		if (key.isNull_booleanValue()) {
		    return true;
		}
		return false;
	}

	@Override
	public IndexByTable <K, V> assign(IndexByTable <K, V> other) {
		// Returns early on self-assignment, since clearing the map would also empty the source.
		if (this == other) {
			return this;
		}
		lastEntry = null;
		map.clear();
		if (other != null) {
			// Entries are copied one by one through set, so each key and value is a copy; a value
			// that is not Clonable cannot be copied and is taken over as it is.
			for (TreeMap.Entry <K, V> e = other.map.first; e != null; e = e.next) {
				if (e.value instanceof Clonable) {
					set(e.key, e.value);
				} else {
					map.put(e.key, e.value);
				}
			}
		}
		return this;
	}

	@Override
	public Boolean isNull() {
		return Boolean.valueOf(isNull_booleanValue());
	}

	@Override
	public boolean isNull_booleanValue() {
		// A table is never null here, even when empty.
		return false;
	}
}
