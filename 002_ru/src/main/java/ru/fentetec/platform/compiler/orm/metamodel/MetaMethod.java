/*
 * Describes one method of a metamodel class as a mutable bean. It holds identifiers, flags, report
 * and result settings, source and script references, and maps of parameters, controls and
 * variables. A copy constructor duplicates a method description, and toString labels it for
 * display.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MetaMethod extends MetaElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public MetaMethod() {
	}

	/**
	 * Copies every field except formId, which stays null in the copy. The parameter, variable and
	 * control maps are assigned, not cloned, so the copy and its source share them, and an entry
	 * added through one shows up in the other.
	 */
	public MetaMethod(MetaMethod from) {
		classId = from.classId;
		name = from.name;
		id = from.id;
		flags = from.flags;
		kernel = from.kernel;
		packageName = from.packageName;
		report = from.report;
		reportType = from.reportType;
		resultClass = from.resultClass;
		shortName = from.shortName;
		status = from.status;
		parameters = from.parameters;
		variables = from.variables;
		controls = from.controls;
		extId = from.extId;
		srcId = from.srcId;
		scriptId = from.scriptId;
		properties = from.properties;
		accessGroup = from.accessGroup;
		defDestructor = from.defDestructor;
	}

	private String id;

	private String classId;
	private String name;
	private String flags;
	/**
	 * Held as a String, unlike the Boolean kernel flag of MetaClass, so no false default applies
	 * when it is unset.
	 */
	private String kernel;
	private String packageName;
	private String report;
	private String reportType;
	private String resultClass;
	private String shortName;
	private String status;
	private String formId;
	private String extId;

	private String srcId;

	private String scriptId;

	private String properties;

	private String accessGroup;

	private String defDestructor;
	/**
	 * The three maps start empty, and their setters replace them outright; passing null leaves a
	 * null map, which the getters return as is.
	 */
	private Map<String, MetaMethodParameter> parameters = new HashMap<String, MetaMethodParameter>();
	private Map<String, MetaMethodControl> controls = new HashMap<String, MetaMethodControl>();
	private Map<String, MetaMethodVariable> variables = new HashMap<String, MetaMethodVariable>();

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

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getFlags() {
		return flags;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public String getReport() {
		return report;
	}

	public void setReportType(String aValue) {
		reportType = aValue;
	}

	public String getReportType() {
		return reportType;
	}

	public void setResultClass(String aValue) {
		resultClass = aValue;
	}

	public String getResultClass() {
		return resultClass;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setKernel(String kernel) {
		this.kernel = kernel;
	}

	public String getKernel() {
		return kernel;
	}

	/**
	 * Joins id, short name and name, each only when non-empty, with single spaces and the id in
	 * brackets. For example, id "7", short name "NEW" and name "Create" give "[7] NEW Create", and
	 * a missing id gives "NEW Create".
	 */
	public String toString() {
		String s = "";
		if (id != null && id.length() > 0) {
			s = "[" + id + "]";
		}

		if (shortName != null && shortName.length() > 0) {
			s += ((s.length() > 0) ? " " : "") + shortName;
		}

		if (name != null && name.length() > 0) {
			s += ((s.length() > 0) ? " " : "") + name;
		}
		return s;
	}

	public void setParameters(Map<String, MetaMethodParameter> parameters) {
		this.parameters = parameters;
	}

	public Map<String, MetaMethodParameter> getParameters() {
		return parameters;
	}

	public void setControls(Map<String, MetaMethodControl> controls) {
		this.controls = controls;
	}

	public Map<String, MetaMethodControl> getControls() {
		return controls;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormId() {
		return formId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public String getExtId() {
		return extId;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	public String getScriptId() {
		return scriptId;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public String getSrcId() {
		return srcId;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getProperties() {
		return properties;
	}

	public void setAccessGroup(String accessGroup) {
		this.accessGroup = accessGroup;
	}

	public String getAccessGroup() {
		return accessGroup;
	}

	public void setVariables(Map<String, MetaMethodVariable> variables) {
		this.variables = variables;
	}

	public Map<String, MetaMethodVariable> getVariables() {
		return variables;
	}

	public void setDefDestructor(String defDestructor) {
		this.defDestructor = defDestructor;
	}

	public String getDefDestructor() {
		return defDestructor;
	}

}
