/*
 * Plain holder of the names that locate an archive: owner class id, table name, log table name and
 * own class, all settable after construction.
 */
package ru.fentetec.platform.business.runtime.type;

public class ArchiveTableInfo {
	private String ownerClassId = null;
	private String tableName = null;
	private String logTableName = null;
	private String ownClass = null;

	/**
	 * Arguments are stored as given, null included; ownerClassId is later passed to the
	 * current-value and base lookups in get_arch$.
	 */
	public ArchiveTableInfo(String ownerClassId, String tableName, String logTableName, String ownClass) {
		setOwnClass(ownClass);
		setLogTableName(logTableName);
		setTableName(tableName);
		setOwnerClassId(ownerClassId);
	}

	public void setOwnerClassId(String ownerClassId) {
		this.ownerClassId = ownerClassId;
	}

	public String getOwnerClassId() {
		return ownerClassId;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {

		return tableName;
	}

	public void setLogTableName(String logTableName) {
		this.logTableName = logTableName;
	}

	public String getLogTableName() {
		return logTableName;
	}

	public void setOwnClass(String ownClass) {
		this.ownClass = ownClass;
	}

	public String getOwnClass() {
		return ownClass;
	}

}
