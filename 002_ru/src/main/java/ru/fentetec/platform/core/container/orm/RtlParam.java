/*
 * Carries one parameter record as a serializable bean with an entry id, position, name, dir, flag,
 * class id, size and prec. Its identity is the pair of entry id and position: equals and hashCode
 * ignore every other field, so records that differ only in name or size count as the same key.
 */
package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.util.CoreObjectUtils;

public class RtlParam extends CoreObject implements Serializable {

	private static final long serialVersionUID = -3642657588003908394L;

	private String entryID;

	private int pos;

	private String name;

	private String dir;

	private String flag;

	private String classID;

	private Integer size;

	private Integer prec;

	/**
	 * The eid accessor pair reads and writes entryID, one of the two identity fields.
	 */
	public String getEid() {
		return entryID;
	}

	public void setEid(String eid) {
		entryID = eid;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getClassID() {
		return classID;
	}

	public void setClassID(String classID) {
		this.classID = classID;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getPrec() {
		return prec;
	}

	public void setPrec(Integer prec) {
		this.prec = prec;
	}

	/**
	 * This matches any RtlParam, subclasses included, and compares entryID and pos together
	 * through CoreObjectUtils. hashCode is built from the same two values, so changing either
	 * while the object is a set element or map key makes it unreachable there.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RtlParam) {
			RtlParam other = (RtlParam) obj;
			return CoreObjectUtils.compositeEquals(entryID, pos, other.entryID, other.pos);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return CoreObjectUtils.compositeHashCode(entryID, pos);
	}
}
