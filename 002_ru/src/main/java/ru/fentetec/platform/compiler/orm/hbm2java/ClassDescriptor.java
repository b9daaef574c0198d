package ru.fentetec.platform.compiler.orm.hbm2java;

/**
 * A class selected for generation: its id and its qualifier, the dotted chain from the class up to
 * its root ancestor (see MetaModel.getQualifier).
 */
public class ClassDescriptor {
	private String id;
	private String qualifier;

	public ClassDescriptor() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	@Override
	public String toString() {
		// For display; unset fields print as "null", as in "null (null)".
		return id + " (" + qualifier + ")";
	}
}
