/*
 * Describes the storage table of a metamodel class: its name, cache setting, log table, partition
 * flag, current key and a map of column descriptions, with a copy constructor and a "[classId]
 * name" toString.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MetaClassTable extends MetaElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public MetaClassTable() {
	}

	/**
	 * Copies the scalar fields only; the column map is not carried over, so the copy starts with
	 * its own empty map and must be filled separately.
	 */
	public MetaClassTable(MetaClassTable from) {
		classId = from.classId;
		name = from.name;
		cached = from.cached;
		logTable = from.logTable;
		hasPartition = from.hasPartition;
		currentKey = from.currentKey;
	}

	private String classId;
	private String name;
	private String cached;
	private String logTable;
	private boolean hasPartition;
	private Integer currentKey;

	/**
	 * Columns keyed by string, created empty; setCols replaces the whole map rather than merging
	 * into it.
	 */
	private Map<String, MetaClassTabColumn> cols = new HashMap<String, MetaClassTabColumn>();

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCached() {
		return cached;
	}

	public void setCached(String cached) {
		this.cached = cached;
	}

	public boolean getHasPartition() {
		return hasPartition;
	}

	public void setHasPartition(boolean hasPartition) {
		this.hasPartition = hasPartition;
	}

	public Integer getCurrentKey() {
		return currentKey;
	}

	public void setCurrentKey(Integer currentKey) {
		this.currentKey = currentKey;
	}

	public void setCols(Map<String, MetaClassTabColumn> cols) {
		this.cols = cols;
	}

	public Map<String, MetaClassTabColumn> getCols() {
		return cols;
	}

	/**
	 * With classId "5" and no name this yields "[5]".
	 */
	public String toString() {
		String s = "";
		if (classId != null && classId.length() > 0) {
			s = "[" + classId + "]";
		}

		if (name != null && name.length() > 0) {
			s += ((s.length() > 0) ? " " : "") + name;
		}
		return s;
	}

	public void setLogTable(String logTable) {
		this.logTable = logTable;
	}

	public String getLogTable() {
		return logTable;
	}
}
