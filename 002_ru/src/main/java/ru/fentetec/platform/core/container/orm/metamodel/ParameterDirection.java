/*
 * Lists the directions a method parameter can have, each mapped to a one-letter code; toString
 * returns that code, not the constant name.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.hibernate.type.MappedEnum;

/**
 * Направление параметра
 */
public enum ParameterDirection implements MappedEnum {
	IN("I"),
	OUT("O"),
	INOUT("B"),
	DEFAULT("D");

	private final String mappingValue;

	ParameterDirection(String mappingValue) {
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
