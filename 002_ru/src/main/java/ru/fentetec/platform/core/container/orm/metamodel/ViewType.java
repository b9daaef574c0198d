/*
 * Lists the two view kinds held in MetaView.viewType, each mapped to one letter that
 * getMappingValue and toString both return.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.hibernate.type.MappedEnum;

/**
 * Тип представления (используется в MetaView.viewType)
 */
public enum ViewType implements MappedEnum {
	APPLICATION("Z"),
	REPORT("R");

	private final String mappingValue;

	ViewType(String mappingValue) {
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
