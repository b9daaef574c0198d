/*
 * Lists two host source kinds whose mapping value equals the constant name. toString returns that
 * same value, so printed and mapped text always match.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.hibernate.type.MappedEnum;

public enum HostSourceType implements MappedEnum {
	JUNIT("JUNIT"),
	JAVA("JAVA");

	private final String mappingValue;

	HostSourceType(String mappingValue) {
		this.mappingValue = mappingValue;
	}

	@Override
	public String getMappingValue() {
		return mappingValue;
	}

	@Override
	public String toString() {
		return mappingValue;
	}
}
