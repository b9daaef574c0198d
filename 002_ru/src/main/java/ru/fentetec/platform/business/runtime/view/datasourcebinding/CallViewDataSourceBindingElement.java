package ru.fentetec.platform.business.runtime.view.datasourcebinding;

import java.io.Serializable;
import java.util.Objects;

/**
 * One row of the view data source binding list: the view (criterion) shortName is read from the
 * data source registered under dbAlias. Read by CallViewDataSourceBindingListImpl through a query
 * on this entity; identity is the short name.
 */
public class CallViewDataSourceBindingElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String shortName;
	private String dbAlias;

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
		// Only shortName decides equality; dbAlias is ignored. Two null short names are equal.
		return obj instanceof CallViewDataSourceBindingElement
				&& Objects.equals(shortName, ((CallViewDataSourceBindingElement) obj).shortName);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null shortName, which stays consistent with equals.
		return Objects.hashCode(shortName);
	}
}
