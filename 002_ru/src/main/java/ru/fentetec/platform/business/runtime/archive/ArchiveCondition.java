package ru.fentetec.platform.business.runtime.archive;

/**
 * Условие выбора данных для поиска или типа сущности.
 */
public enum ArchiveCondition {
	/**
	 * Только "актуальные" данные.
	 */
	ACTUAL,
	/**
	 * Только "архивные" данные.
	 */
	ARCHIVE,
	/**
	 * Все данные.
	 */
	ALL_ARCHIVE
}
