package ru.fentetec.platform.business.runtime.method.datasourcebinding;

import java.io.Serializable;
import java.util.Objects;

/**
 * One row of the method data source binding list: calls of the method shortName of class classId
 * go to the data source registered under dbAlias. Read by CallMethodDataSourceBindingListImpl
 * through a query on this entity; identity is the class id and the short name.
 */
public class CallMethodDataSourceBindingElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String classId;
	private String shortName;
	private String dbAlias;

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getDbAlias() {
		return dbAlias;
	}

	public void setDbAlias(String dbAlias) {
		this.dbAlias = dbAlias;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality ignores dbAlias. Two rows with the same class id and short name are equal even
		// when their aliases differ, so only one of them survives as a set member or map key.
		if (obj instanceof CallMethodDataSourceBindingElement) {
			CallMethodDataSourceBindingElement other = (CallMethodDataSourceBindingElement) obj;
			return Objects.equals(classId, other.classId) && Objects.equals(shortName, other.shortName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares; null fields are allowed.
		return Objects.hash(classId, shortName);
	}
}
