package ru.fentetec.platform.core.container.dao;

import java.io.Serializable;

/**
 * One attribute of a database context namespace, as in SYS_CONTEXT(namespace, name). The session
 * context caches these under "NAMESPACE.NAME"; the value is the only part that changes, and null
 * means the attribute is unset.
 */
public class SysContextAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String namespace;
	private final String name;
	/**
	 * Unlike namespace and name, the value is not final, so a cached attribute is refreshed by
	 * setting a new value.
	 */
	private String value;

	public SysContextAttribute(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// For example, namespace USERENV and name LANG with an unset value print as
		// USERENV.LANG=null.
		return namespace + "." + name + "=" + value;
	}
}
