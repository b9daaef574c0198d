package ru.fentetec.platform.core.runtime.util;

import java.util.LinkedHashMap;

/**
 * HashMap that keeps the insertion order, so generated code lists views, methods and columns in
 * the order they were read from the model.
 */
public class AdvancedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * The default LinkedHashMap constructor uses insertion order, not access order, so reading a
	 * key does not move it.
	 */
	public AdvancedHashMap() {
		super();
	}
}
