/*
 * Metamodel record of a class's table: its name, log table name, parameter grouping, cache buffer
 * size, current key and flags. It is keyed by the owner class id, which getId returns. It keeps no
 * MetaClass reference and resolves the owner on demand through the MetamodelDataAccess singleton.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * метакласс "класс - справочник таблиц"
 * 
 */
public class MetaClassTable extends StandardCoreObject {

	private static final long serialVersionUID = 1L;

	/**
	 * владелец, класс
	 */
	private String ownerClassId;

	/**
	 * наименование таблицы
	 */
	private String tableName;

	/**
	 * таблица в разрезе параметров
	 */
	private String paramGroup;

	/**
	 * наименование таблицы в логе
	 */
	private String logTableName;

	/**
	 * размер базисного буфера в котором будет кэшировано содержимое данной
	 * таблицы
	 */
	private Long cached;

	/**
	 * теущий ключ
	 */
	private Long currentKey;

	/**
	 * дополнительные флаги настойки свойств
	 */
	private String flags;

	@Override
	public String getId() {
		// The record has no id of its own and shares its id with the owner class, so
		// setOwnerClassId also changes what getId reports.
		return ownerClassId;
	}

	public String getOwnerClassId() {
		return ownerClassId;
	}

	public void setOwnerClassId(String ownerClassId) {
		this.ownerClassId = ownerClassId;
	}

	public MetaClass getOwnerClass() {
		// Looks the class up again on every call, with no caching here, so the result follows the
		// current state of MetamodelDataAccess. ownerClassId must be set for the lookup to have a
		// key.
		return MetamodelDataAccess.getInstance().getClassById(ownerClassId);
	}

	@ToString
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getParamGroup() {
		return paramGroup;
	}

	public void setParamGroup(String paramGroup) {
		this.paramGroup = paramGroup;
	}

	/**
	 * Returned as a boxed Long that may be null. Callers must check for null before unboxing it.
	 */
	public Long getCached() {
		return cached;
	}

	public void setCached(Long cached) {
		this.cached = cached;
	}

	/**
	 * Also a boxed Long that may be null; this class never advances it.
	 */
	public Long getCurrentKey() {
		return currentKey;
	}

	public void setCurrentKey(Long currentKey) {
		this.currentKey = currentKey;
	}

	public String getLogTableName() {
		return logTableName;
	}

	public void setLogTableName(String logTableName) {
		this.logTableName = logTableName;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

}
