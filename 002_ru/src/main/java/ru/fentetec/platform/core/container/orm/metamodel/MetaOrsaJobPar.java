/*
 * A serializable holder for one parameter value tied to a job through its job code, position and
 * piece number. It has plain accessors and a toString that lists only the fields that are not
 * null.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

public class MetaOrsaJobPar implements Serializable {
	
	/**
	 * A fixed explicit UID, unlike the 1L used by MetaOrsaJob.
	 */
	private static final long serialVersionUID = 6258541171375598825L;
	/*Код процесса*/
	private Integer job;
	private Integer pos;
	private Integer piece;
	private String value;	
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
	public Integer getPiece() {
		return piece;
	}
	public void setPiece(Integer piece) {
		this.piece = piece;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		// Null fields are skipped, and only value has no trailing separator. With job=1 and pos=2
		// set and the others null, the output is "MetaOrsaJobPar [job=1, pos=2, ]".
		return "MetaOrsaJobPar [" + (job != null ? "job=" + job + ", " : "")
				+ (pos != null ? "pos=" + pos + ", " : "")
				+ (piece != null ? "piece=" + piece + ", " : "")
				+ (value != null ? "value=" + value : "") + "]";
	}

}
