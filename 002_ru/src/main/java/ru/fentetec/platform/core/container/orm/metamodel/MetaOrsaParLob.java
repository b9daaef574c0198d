package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;
import java.sql.Blob;

/**
 * LOB value of a report job parameter, keyed by job, pos and name. Exactly one of b (binary) and c
 * (character) holds the value; report_mgr.save_par clears the other.
 */
public class MetaOrsaParLob implements Serializable {

	private static final long serialVersionUID = 1L;
	/*Код процесса*/
	private Integer job;
	private Integer pos;
	private String name;
	private Blob b;
	private String c;
	/**
	 * There is no equals or hashCode, so two objects for the same job, pos and name are not equal.
	 */
	public Integer getJob() {
		return job;
	}
	public void setJob(Integer job) {
		this.job = job;
	}
	public Integer getPos() {
		return pos;
	}
	public void setPos(Integer pos) {
		this.pos = pos;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Blob getB() {
		return b;
	}
	public void setB(Blob b) {
		this.b = b;
	}
	public String getC() {
		return c;
	}
	/**
	 * Setting c leaves b untouched, and setting b leaves c untouched.
	 */
	public void setC(String c) {
		this.c = c;
	}
}
