/*
 * Lists the kinds of metamodel method, each mapped to a one-letter code that both getMappingValue
 * and toString return.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.hibernate.type.MappedEnum;

/**
 * Тип метода (используется в MetaMethod.methodType)
 */
public enum MethodType implements MappedEnum {
	CONSTRUCTOR("C"),
	SIMPLE("M"),
	DESTRUCTOR("Y"),
	CHOOSE("O"),
	/**
	 * MetaView.getFilterMethod keeps a looked-up method only when it has this type.
	 */
	FILTER("Z"),
	REPORT("R"),
	PRINT("P"),
	GROUP("S"),
	COPY("D"),
	COMPLEX("I"),
	LIST("G"),
	LIBRARY("L"),
	TRIGGER("T"),
	ATTRIBUTE("A");

	private final String mappingValue;

	MethodType(String mappingValue) {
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
