/*
 * Stores context attributes in a plain HashMap. Both dispose and reset clear every entry, and
 * because the map accepts null values, hasAttribute can report a key whose stored value is null.
 */
package ru.fentetec.platform.core.container;

import java.util.HashMap;
import java.util.Map;

public class MapBackend implements ContextBackend {
	private final Map<String, Object> values;
	
	public MapBackend() {
		this.values = new HashMap<String, Object>();
	}
	
	@Override
	public void dispose() {
		values.clear();
	}

	@Override
	public void reset() {
		values.clear();
	}

	@Override
	public Object getAttribute(String attribute) {
		return values.get(attribute);
	}

	@Override
	public void putAttribute(String attribute, Object value) {
		values.put(attribute, value);
	}

	@Override
	public boolean hasAttribute(String attribute) {
		return values.containsKey(attribute);
	}
}
