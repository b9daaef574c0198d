package ru.fentetec.platform.core.runtime.type;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Sorted map of the index-by tables (see IndexByTable).
 * <p>
 * Keys are kept in their natural order; besides the usual lookups the entries are linked to
 * their neighbours (prev/next) and the first and last entries are kept, so that a cursor can walk
 * the table (FIRST, NEXT, PRIOR, LAST) without searching the tree again.
 */
class TreeMap<K, V> implements Serializable {

	/**
	 * prev and next of each entry are transient, so only the tree is written; readObject relinks
	 * the chain and recomputes first and last.
	 */
	private static final long serialVersionUID = 1L;

	/** Элемент таблицы, связанный с соседями по порядку ключей */
	static final class Entry<K, V> implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The key is final because the entry's place in the tree and in the prev/next chain
		 * depends on it.
		 */
		final K key;
		V value;
		/**
		 * Not serialised; rebuilt in key order by the map's readObject.
		 */
		transient Entry<K, V> prev;
		transient Entry<K, V> next;

		Entry(K key) {
			this.key = key;
		}

		V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	/**
	 * Maps each key to its own Entry, so a lookup yields the linked entry itself. Keys must
	 * implement Comparable, or comparing them throws ClassCastException.
	 */
	private final java.util.TreeMap<K, Entry<K, V>> tree = new java.util.TreeMap<K, Entry<K, V>>(new NaturalOrder<K>());

	/** Natural order as a serialisable comparator, so the table can be serialised. */
	private static final class NaturalOrder<K> implements java.util.Comparator<K>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		@SuppressWarnings("unchecked")
		public int compare(K a, K b) {
			return ((Comparable<K>) a).compareTo(b);
		}
	}

	/** Первый и последний элементы; null для пустой таблицы */
	Entry<K, V> first;
	Entry<K, V> last;

	TreeMap() {
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The chain is rebuilt by walking tree.values() in ascending key order. An empty tree
		// leaves first and last null.
		in.defaultReadObject();
		Entry<K, V> prev = null;
		for (Entry<K, V> e : tree.values()) {
			e.prev = prev;
			if (prev != null) {
				prev.next = e;
			} else {
				first = e;
			}
			prev = e;
		}
		last = prev;
	}

	/**
	 * The same natural order the tree uses, so callers compare keys exactly as the table orders
	 * them.
	 */
	@SuppressWarnings("unchecked")
	int compare(K a, K b) {
		return ((Comparable<K>) a).compareTo(b);
	}

	int size() {
		return tree.size();
	}

	Entry<K, V> getEntry(K key) {
		return tree.get(key);
	}

	/** The entry with the least key greater than or equal to key, or null. */
	Entry<K, V> getCeilEntry(K key) {
		Map.Entry<K, Entry<K, V>> e = tree.ceilingEntry(key);
		return e == null ? null : e.getValue();
	}

	/** The entry with the greatest key strictly less than key, or null. */
	Entry<K, V> getPrecedingEntry(K key) {
		Map.Entry<K, Entry<K, V>> e = tree.lowerEntry(key);
		return e == null ? null : e.getValue();
	}

	Entry<K, V> successor(Entry<K, V> e) {
		// A null entry, or the last one, gives null. A deleted entry also gives null, because
		// deleteEntry clears its links.
		return e == null ? null : e.next;
	}

	/**
	 * The entry of the key, created (with a null value) and linked in when missing.
	 */
	Entry<K, V> putEntry(K key) {
		// An existing key keeps its entry and its value. Only a new key is linked in.
		Entry<K, V> e = tree.get(key);
		if (e != null) {
			return e;
		}
		e = new Entry<K, V>(key);
		// lowerEntry and higherEntry are strict and are read before the new key is put, so they
		// are the new key's neighbours. With keys 1 and 5, inserting 3 links 1 <-> 3 <-> 5. A key
		// below all others becomes first, and one above all others becomes last.
		Map.Entry<K, Entry<K, V>> lower = tree.lowerEntry(key);
		Map.Entry<K, Entry<K, V>> higher = tree.higherEntry(key);
		e.prev = lower == null ? null : lower.getValue();
		e.next = higher == null ? null : higher.getValue();
		if (e.prev != null) {
			e.prev.next = e;
		} else {
			first = e;
		}
		if (e.next != null) {
			e.next.prev = e;
		} else {
			last = e;
		}
		tree.put(key, e);
		return e;
	}

	V put(K key, V value) {
		// Returns the previous value, or null for a new key.
		return putEntry(key).setValue(value);
	}

	/**
	 * Takes over the keys and values of the other map as they are (no copies).
	 */
	void putAll(TreeMap<K, V> other) {
		// Walks the other map's chain in key order. A key already present here takes the other
		// map's value.
		for (Entry<K, V> e = other.first; e != null; e = e.next) {
			put(e.key, e.value);
		}
	}

	void deleteEntry(Entry<K, V> e) {
		// An entry whose key is no longer in the tree was already deleted. Its links are left as
		// they are, so deleting twice is harmless.
		if (tree.remove(e.key) == null) {
			return;
		}
		if (e.prev != null) {
			e.prev.next = e.next;
		} else {
			first = e.next;
		}
		if (e.next != null) {
			e.next.prev = e.prev;
		} else {
			last = e.prev;
		}
		// Unlinked so that successor on a removed entry gives null rather than a stale neighbour.
		e.prev = null;
		e.next = null;
	}

	void clear() {
		tree.clear();
		first = null;
		last = null;
	}

	/**
	 * Prints the entries in key order to standard output (debugging aid).
	 */
	void printTree() {
		StringBuilder sb = new StringBuilder("{");
		for (Entry<K, V> e = first; e != null; e = e.next) {
			// The separator goes before every entry except the first; an empty table prints "{}".
			if (e != first) {
				sb.append(", ");
			}
			sb.append(e);
		}
		System.out.println(sb.append('}'));
	}
}
