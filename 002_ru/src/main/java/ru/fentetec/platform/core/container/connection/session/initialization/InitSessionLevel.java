package ru.fentetec.platform.core.container.connection.session.initialization;

import ru.fentetec.platform.hibernate.type.MappedEnum;

/**
 * Уровни инициализации сессии СУБД,
 * предоставляющие соответствующий набор возможностей.
 */
public enum InitSessionLevel implements MappedEnum {

	/**
	 * Сессия СУБД не инициализирована
	 */
	WITHOUT_INITIALIZATION(""),
	/**
	 * Сессия СУБД инициализирована минимально необходимым набором данных.
	 */
	LIGHT_INITIALIZATION("0"),
	/**
	 * Промежуточный уровень инициализации сессии СУБД.
	 */
	MEDIUM_INITIALIZATION("1"),
	/**
	 * Сессия СУБД полностью инициализирована.
	 */
	HEAVY_INITIALIZATION("2");

	/**
	 * This value is both what is stored and what toString returns.
	 */
	private final String mappingValue;

	private InitSessionLevel(final String mappingValue) {
		this.mappingValue = mappingValue;
	}

	@Override
	public String toString() {
		return mappingValue;
	}

	@Override
	public String getMappingValue() {
		return mappingValue;
	}
}
