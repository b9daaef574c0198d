/*
 * Lists the reference kinds of a view, each mapped to one letter that getMappingValue and toString
 * both return, such as "D".
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.hibernate.type.MappedEnum;

/**
 * Тип ссылки представления
 */
public enum ReferenceType implements MappedEnum {
	DIRECT("D"),
	REFERENCE("R"),
	TABLE("T");

	private final String mappingValue;

	ReferenceType(String mappingValue) {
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
