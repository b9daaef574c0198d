/*
 * Describes one attribute of a metamodel class as a mutable bean with a copy constructor and an
 * "[attrId] name" toString. MetaClass reads its position to order attributes and its required code
 * to detect primary-key parts.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

public class MetaClassAttribute extends MetaElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public MetaClassAttribute() {
	}     
	
	/**
	 * Copies all eight fields; each is a String, an Integer or a boolean, so the copy holds no
	 * shared mutable state.
	 */
	public MetaClassAttribute(MetaClassAttribute from) {
	    classId = from.classId;
		attrId = from.attrId;
		selfClassId = from.selfClassId;
		name = from.name;
		sequenced = from.sequenced;
		position = from.position;
		required = from.required;
		ownAttrib = from.ownAttrib;
	}

	private String classId;
	private String attrId;
	private String selfClassId;
	private String name;
	private String sequenced;
	/**
	 * Sort key for MetaClass.getSortedAttribsByPosition; it must be non-null when that method
	 * runs.
	 */
	private Integer position;
	/**
	 * A value such as "P.2" marks the second part of a primary key for MetaClass; other values, or
	 * null, are not key parts.
	 */
	private String required;
	private boolean ownAttrib = true; // наследуемый или собственный атрибут

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getAttrId() {
		return attrId;
	}

	public void setAttrId(String attrId) {
		this.attrId = attrId;
	}

	public String getSelfClassId() {
		return selfClassId;
	}

	public void setSelfClassId(String selfClassId) {
		this.selfClassId = selfClassId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		String s = "";
		if (attrId != null && attrId.length() > 0) {
			s = "[" + attrId + "]";
		}

		if (name != null && name.length() > 0) {
			s += ((s.length() > 0) ? " " : "") + name;
		}

		return s;
	}

	public void setSequenced(String sequenced) {
		this.sequenced = sequenced;
	}

	public String getSequenced() {
		return sequenced;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Integer getPosition() {
		return position;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getRequired() {
		return required;
	}

	public void setOwnAttrib(boolean ownAttrib) {
		this.ownAttrib = ownAttrib;
	}

	public boolean isOwnAttrib() {
		return ownAttrib;
	}
}
