/*
 * Describes one column of a class's storage table as a mutable bean: owning and source class ids,
 * qualifier, name, table name and a set of tri-state Boolean flags. Apart from the constructors,
 * toString is the only member that is not a getter or setter.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

public class MetaClassTabColumn extends MetaElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public MetaClassTabColumn() {
	}	
	
	/**
	 * Copies every field except logging, which stays null in the copy; all copied values are
	 * Strings or Booleans, so nothing mutable is shared.
	 */
	public MetaClassTabColumn(MetaClassTabColumn from) {
	    classId = from.classId ;
	    qual = from.qual ;
	    name = from.name ;
	    deleted = from.deleted ;
	    selfClassId = from.selfClassId ;
	    baseClassId = from.baseClassId ;
	    targetClassId = from.targetClassId ;
	    nullable = from.nullable ;
	    tableName = from.tableName ;
	    notNull = from.notNull ;
	    mappedFrom = from.mappedFrom ;
	    staticAttr = from.staticAttr ;
	    notCached = from.notCached ;
	    indexed = from.indexed;
	}

	private String classId;
	private String qual;
	private String name;
	/**
	 * The flags are Boolean wrappers, so null (unset) is distinct from false, and their getters
	 * return null as is; callers that unbox them must handle that case.
	 */
	private Boolean deleted;
	private String selfClassId; // класс - источник добавления атрибута
	private String baseClassId;
	private String targetClassId;
	/**
	 * Not taken over by the copy constructor; set it again on a copy when it is needed.
	 */
	private String logging;

	private Boolean nullable;
	private String tableName;
	private Boolean notNull; 

	private String mappedFrom;

	private Boolean staticAttr;

	private Boolean notCached;
	
	private Boolean indexed;

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getClassId() {
		return classId;
	}

	public void setQual(String qual) {
		this.qual = qual;
	}

	public String getQual() {
		return qual;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setSelfClassId(String selfClassId) {
		this.selfClassId = selfClassId;
	}

	public String getSelfClassId() {
		return selfClassId;
	}

	public void setBaseClassId(String baseClassId) {
		this.baseClassId = baseClassId;
	}

	public String getBaseClassId() {
		return baseClassId;
	}

	public void setTargetClassId(String targetClassId) {
		this.targetClassId = targetClassId;
	}

	public String getTargetClassId() {
		return targetClassId;
	}

	public String getLogging() {
		return logging;
	}

	public void setLogging(String logging) {
		this.logging = logging;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setNotNull(Boolean notNull) {
		this.notNull = notNull;
	}

	public Boolean getNotNull() {
		return notNull;
	}

	/**
	 * Builds "[qual] name" from the qualifier rather than the class id, dropping null or empty
	 * parts; qual "A1" and name "CODE" give "[A1] CODE".
	 */
	public String toString() {
		String s = "";
		if (qual != null && qual.length() > 0) {
			s = "[" + qual + "]";
		}

		if (name != null && name.length() > 0) {
			s += ((s.length() > 0) ? " " : "") + name;
		}
		return s;
	}

	public void setMappedFrom(String mappedFrom) {
		this.mappedFrom = mappedFrom;
	}

	public String getMappedFrom() {
		return mappedFrom;
	}

	public void setStaticAttr(Boolean staticAttr) {
		this.staticAttr = staticAttr;
	}

	public Boolean getStaticAttr() {
		return staticAttr;
	}

	public void setNotCached(Boolean notCached) {
		this.notCached = notCached;
	}

	public Boolean getNotCached() {
		return notCached;
	}

	public void setIndexed(Boolean indexed) {
		this.indexed = indexed;
	}

	public Boolean getIndexed() {
		return indexed;
	}
	
}
