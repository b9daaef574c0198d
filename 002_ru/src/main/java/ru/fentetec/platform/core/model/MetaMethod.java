/*
 * Holds the metadata of one method of a class: its scalar attributes, links to its owning and
 * result classes and to related methods, and child collections of parameters, variables, controls,
 * report objects and report-parameter relations. Identity is the pair of owning class id and short
 * name, which equals, hashCode, getIdentifier and getDisplayName all read. Class ids and the short
 * name go through Strings.toUpperCase when set, so comparisons see the normalised form. Child
 * collections stay null until the first add or remove creates them, and each add/remove pair also
 * sets or clears the child's back-reference to this method.
 */
package ru.fentetec.platform.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import ru.fentetec.platform.core.model.constant.MethodPropertiesColumnName;
import ru.fentetec.platform.core.model.util.Strings;

/**
 * Метаописание метода класса.
 */
public class MetaMethod implements Identifiable, IMetaObject, IMetaDisplayName {

	private static final long serialVersionUID = 1L;
	/** Max length for userModified and userCreated */
	private static final int USER_MODIFIED_MAX_LENGTH_FIELD = 30;

	/**
	 * The three *_DELETE constants pair with MCS, MP and RTF; PLP and ONE_PLP_MP have no delete
	 * counterpart.
	 */
	public enum DeploymentMode {
		PLP,
		MP,
		MCS,
		RTF,
		ONE_PLP_MP,

		/* Операция удаления MCS */
		MCS_DELETE,

		/* Операция удаления MP */
		MP_DELETE,

		/* Операция удаления RTF */
		RTF_DELETE;

		/**
		 * True for exactly the constants for which getOppositeMode returns a non-null value, so
		 * callers can test this before asking for the opposite mode.
		 */
		public boolean isDeleteResourceMode() {
			return this == MCS_DELETE || this == MP_DELETE || this == RTF_DELETE;
		}

		/**
		 * Получить операцию в "зеркальном" режиме.
		 *
		 * @return одноимённый режим для операции удаления или null если это не удаление
		 */
		public DeploymentMode getOppositeMode() {
			// The mapping runs one way only: MP_DELETE gives MP, but MP falls to the default and
			// gives null rather than MP_DELETE, as do PLP, MCS, RTF and ONE_PLP_MP.
			switch (this) {
				case MCS_DELETE:
					return MCS;
				case MP_DELETE:
					return MP;
				case RTF_DELETE:
					return RTF;
				default:
					return null;
			}
		}
	}

	/**
	 * The id is not part of identity: equals and hashCode ignore it, so two instances with
	 * different ids but the same class id and short name compare equal.
	 */
	private String id;
	private String accessGroup;
	/**
	 * The boxed fields accessibility, kernel and userDriven start at 0, false and false, so a
	 * fresh instance returns non-null values until a caller explicitly sets null.
	 */
	private Integer accessibility = 0;
	private String belongGroup;
	private String bodyWhere;
	private String checkMethod;
	private String condition;
	private Date created;
	private String def;
	private String defDestructor;
	private String flags;
	private String formula;
	private String hierarchyAttr;
	private String hints;
	private Boolean kernel = false;
	private Date modified;
	private String name;
	private String objectsRights;
	private String packageName;
	private String propagate;
	private String properties;
	private String report;
	private String reportClassId;
	private String reportObject;
	private String reportOnProc;
	private String reportType;
	private String scriptId;
	private String shortName;
	private String status;
	private String tag;
	private String textType;
	private String userCreated;
	private Boolean userDriven = false;
	private String userModified;
	/**
	 * Linked objects and their id fields below are kept side by side and are not synchronised;
	 * setting one does not update the other.
	 */
	private MetaClass metaClass;
	private MetaClass resultClass;
	private MetaMethod extensionMethod;
	private MetaMethod formMethod;
	private MetaMethod sourceMethod;
	private MetaCriteria criteria;
	/**
	 * Only classId and resultClassId are normalised by their setters; the extension, form and
	 * source method ids are stored exactly as passed.
	 */
	private String classId;
	private String resultClassId;
	private String extensionMethodId;
	private String formMethodId;
	private String sourceMethodId;
	/**
	 * All five child collections are null on a new instance; the public getters can return null
	 * until an add, remove or setter call creates one.
	 */
	private Collection<MetaMethodParameter> parameters;
	private Collection<MetaMethodVariable> variables;
	private Collection<MetaMethodControl> controls;
	private Collection<MetaMethodReportObject> reportObjects;
	private Collection<MetaMethodReportParamRelation> reportParamRelations;
	/**
	 * Null until setDeploymentMode is called; no default set is created.
	 */
	private EnumSet<DeploymentMode> deploymentMode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccessGroup() {
		return accessGroup;
	}

	public void setAccessGroup(String accessGroup) {
		this.accessGroup = accessGroup;
	}

	public Integer getAccessibility() {
		return accessibility;
	}

	public void setAccessibility(Integer accessibility) {
		this.accessibility = accessibility;
	}

	public String getBelongGroup() {
		return belongGroup;
	}

	public void setBelongGroup(String belongGroup) {
		this.belongGroup = belongGroup;
	}

	public String getBodyWhere() {
		return bodyWhere;
	}

	public void setBodyWhere(String bodyWhere) {
		this.bodyWhere = bodyWhere;
	}

	public String getCheckMethod() {
		return checkMethod;
	}

	public void setCheckMethod(String checkMethod) {
		this.checkMethod = checkMethod;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

	public String getDefDestructor() {
		return defDestructor;
	}

	public void setDefDestructor(String defDestructor) {
		this.defDestructor = defDestructor;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getHierarchyAttr() {
		return hierarchyAttr;
	}

	public void setHierarchyAttr(String hierarchyAttr) {
		this.hierarchyAttr = hierarchyAttr;
	}

	public String getHints() {
		return hints;
	}

	public void setHints(String hints) {
		this.hints = hints;
	}

	public Boolean getKernel() {
		return kernel;
	}

	public void setKernel(Boolean kernel) {
		this.kernel = kernel;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectsRights() {
		return objectsRights;
	}

	public void setObjectsRights(String objectsRights) {
		this.objectsRights = objectsRights;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		// The stored value is the result of Strings.toUpperCase, so the getter returns the
		// normalised form, not the string that was passed in.
		this.packageName = Strings.toUpperCase(packageName);
	}

	public String getPropagate() {
		return propagate;
	}

	public void setPropagate(String propagate) {
		this.propagate = propagate;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public String getReportClassId() {
		return reportClassId;
	}

	public void setReportClassId(String reportClassId) {
		this.reportClassId = Strings.toUpperCase(reportClassId);
	}

	public String getReportObject() {
		return reportObject;
	}

	public void setReportObject(String reportObject) {
		this.reportObject = reportObject;
	}

	public String getReportOnProc() {
		return reportOnProc;
	}

	public void setReportOnProc(String reportOnProc) {
		this.reportOnProc = reportOnProc;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getScriptId() {
		return scriptId;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		// The short name is one of the two fields compared by equals and hashCode, so normalising
		// it here decides which instances count as the same method.
		this.shortName = Strings.toUpperCase(shortName);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTextType() {
		return textType;
	}

	public void setTextType(String textType) {
		this.textType = textType;
	}

	public String getUserCreated() {
		return userCreated;
	}

	public void setUserCreated(String userCreated) {
		// Keeps at most the first 30 characters: a 35-character user name is cut to its first 30,
		// while null or a name of 30 characters or fewer is stored unchanged.
		this.userCreated = userCreated != null && userCreated.length() > USER_MODIFIED_MAX_LENGTH_FIELD
				? userCreated.substring(0, USER_MODIFIED_MAX_LENGTH_FIELD) : userCreated;
	}

	public Boolean getUserDriven() {
		return userDriven;
	}

	public void setUserDriven(Boolean userDriven) {
		this.userDriven = userDriven;
	}

	public String getUserModified() {
		return userModified;
	}

	public void setUserModified(String userModified) {
		// Same rule as setUserCreated: values longer than USER_MODIFIED_MAX_LENGTH_FIELD are
		// truncated to it, null passes through.
		this.userModified = userModified != null && userModified.length() > USER_MODIFIED_MAX_LENGTH_FIELD
				? userModified.substring(0, USER_MODIFIED_MAX_LENGTH_FIELD) : userModified;
	}

	public MetaMethod getExtensionMethod() {
		return extensionMethod;
	}

	public void setExtensionMethod(MetaMethod extensionMethod) {
		this.extensionMethod = extensionMethod;
	}

	public MetaMethod getFormMethod() {
		return formMethod;
	}

	public void setFormMethod(MetaMethod formMethod) {
		this.formMethod = formMethod;
	}

	public MetaMethod getSourceMethod() {
		return sourceMethod;
	}

	public void setSourceMethod(MetaMethod sourceMethod) {
		this.sourceMethod = sourceMethod;
	}

	public Collection<MetaMethodParameter> getParameters() {
		return parameters;
	}

	public void setParameters(Collection<MetaMethodParameter> methodParameters) {
		this.parameters = methodParameters;
	}

	/**
	 * Creates an empty ArrayList through the setter on first use, so later adds share the same
	 * list the public getter returns.
	 */
	private Collection<MetaMethodParameter> getParametersWithInitialization() {
		if (this.parameters == null) {
			setParameters(new ArrayList<MetaMethodParameter>());
		}
		return getParameters();
	}

	public MetaMethodParameter addMethodParameter(MetaMethodParameter methodParameter) {
		// The backing list is an ArrayList unless a caller supplied another collection, so adding
		// the same parameter twice stores it twice.
		getParametersWithInitialization().add(methodParameter);
		methodParameter.setMethod(this);
		return methodParameter;
	}

	public MetaMethodParameter removeMethodParameter(MetaMethodParameter methodParameter) {
		// Calling remove on a method with no parameters first creates an empty list; the
		// back-reference is cleared even if the parameter was not in the collection.
		getParametersWithInitialization().remove(methodParameter);
		methodParameter.setMethod(null);
		return methodParameter;
	}

	public Collection<MetaMethodControl> getControls() {
		return controls;
	}

	public void setControls(Collection<MetaMethodControl> controls) {
		this.controls = controls;
	}

	/**
	 * Same lazy creation as for parameters, feeding addControl and removeControl.
	 */
	private Collection<MetaMethodControl> getControlsWithInitialization() {
		if (this.controls == null) {
			setControls(new ArrayList<MetaMethodControl>());
		}
		return getControls();
	}

	/**
	 * Like the other add/remove pairs, controls are created on first use, so a fresh method needs
	 * no setControls call.
	 */
	public MetaMethodControl addControl(MetaMethodControl control) {
		getControlsWithInitialization().add(control);
		control.setMethod(this);
		return control;
	}

	public MetaMethodControl removeControl(MetaMethodControl control) {
		// Collection.remove drops only the first element equal by the control's equals; duplicates
		// added earlier remain.
		getControlsWithInitialization().remove(control);
		control.setMethod(null);
		return control;
	}

	public MetaCriteria getCriteria() {
		return criteria;
	}

	public void setCriteria(MetaCriteria criteria) {
		this.criteria = criteria;
	}

	public MetaClass getMetaClass() {
		return metaClass;
	}

	public void setMetaClass(MetaClass metaClass) {
		this.metaClass = metaClass;
	}

	public MetaClass getResultClass() {
		return resultClass;
	}

	public void setResultClass(MetaClass resultClass) {
		this.resultClass = resultClass;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = Strings.toUpperCase(classId);
	}

	public String getResultClassId() {
		return resultClassId;
	}

	public void setResultClassId(String resultClassId) {
		this.resultClassId = Strings.toUpperCase(resultClassId);
	}

	public String getExtensionMethodId() {
		return extensionMethodId;
	}

	public void setExtensionMethodId(String extensionMethodId) {
		this.extensionMethodId = extensionMethodId;
	}

	public String getFormMethodId() {
		return formMethodId;
	}

	public void setFormMethodId(String formMethodId) {
		this.formMethodId = formMethodId;
	}

	public String getSourceMethodId() {
		return sourceMethodId;
	}

	public void setSourceMethodId(String sourceMethodId) {
		this.sourceMethodId = sourceMethodId;
	}

	public Collection<MetaMethodVariable> getVariables() {
		return variables;
	}

	public void setVariables(Collection<MetaMethodVariable> methodVariables) {
		this.variables = methodVariables;
	}

	/**
	 * Lazily creates the variables list on first add or remove, matching the other child
	 * collections.
	 */
	private Collection<MetaMethodVariable> getMethodVariablesWithInitialization() {
		if (this.variables == null) {
			setVariables(new ArrayList<MetaMethodVariable>());
		}
		return getVariables();
	}

	public MetaMethodVariable addMethodVariable(MetaMethodVariable methodVariable) {
		getMethodVariablesWithInitialization().add(methodVariable);
		methodVariable.setMethod(this);
		return methodVariable;
	}

	public MetaMethodVariable removeMethodVariable(MetaMethodVariable methodVariable) {
		// The back-reference is reset to null whether or not the variable was found in the list.
		getMethodVariablesWithInitialization().remove(methodVariable);
		methodVariable.setMethod(null);
		return methodVariable;
	}

	public Collection<MetaMethodReportObject> getReportObjects() {
		return reportObjects;
	}

	public void setReportObjects(Collection<MetaMethodReportObject> reportObjects) {
		this.reportObjects = reportObjects;
	}

	/**
	 * Lazily creates the report-objects list on first add or remove.
	 */
	private Collection<MetaMethodReportObject> getReportObjectsWithInitialization() {
		if (this.reportObjects == null) {
			setReportObjects(new ArrayList<MetaMethodReportObject>());
		}
		return getReportObjects();
	}

	public MetaMethodReportObject addReportObject(MetaMethodReportObject reportObject) {
		getReportObjectsWithInitialization().add(reportObject);
		// Linking both sides here means a report object added through this method always points
		// back to it.
		reportObject.setMethod(this);
		return reportObject;
	}

	public MetaMethodReportObject removeReportObject(MetaMethodReportObject reportObject) {
		getReportObjectsWithInitialization().remove(reportObject);
		reportObject.setMethod(null);
		return reportObject;
	}

	public Collection<MetaMethodReportParamRelation> getReportParamRelations() {
		return reportParamRelations;
	}

	public void setReportParamRelations(Collection<MetaMethodReportParamRelation> reportParamRelations) {
		this.reportParamRelations = reportParamRelations;
	}

	/**
	 * Lazy creation, the same as for the other child collections.
	 */
	private Collection<MetaMethodReportParamRelation> getReportParamRelationsWithInitialization() {
		if (this.reportParamRelations == null) {
			setReportParamRelations(new ArrayList<MetaMethodReportParamRelation>());
		}
		return getReportParamRelations();
	}

	public MetaMethodReportParamRelation addReportParamRelation(MetaMethodReportParamRelation reportParamRelation) {
		getReportParamRelationsWithInitialization().add(reportParamRelation);
		// As with the other children, the relation is added first and then given this method as
		// its owner.
		reportParamRelation.setMethod(this);
		return reportParamRelation;
	}

	public MetaMethodReportParamRelation removeReportParamRelation(MetaMethodReportParamRelation reportParamRelation) {
		getReportParamRelationsWithInitialization().remove(reportParamRelation);
		reportParamRelation.setMethod(null);
		return reportParamRelation;
	}

	@Override
	public Identifier getIdentifier() {
		// Requires either classId or metaClass to be set: when classId is null the id is taken
		// from the linked MetaClass, and if that link is also null the call fails.
		String classId = getClassId();
		if (classId == null) {
			classId = getMetaClass().getId();
		}
		// The identifier carries the type plus the class id and short name, the same pair that
		// equals compares.
		return new Identifier(MetaMethod.class, classId, getShortName());
	}

	/**
	 * Задать режим операции Deploy.
	 * 
	 * @param deploymentMode режимы операции
	 */
	public void setDeploymentMode(EnumSet<DeploymentMode> deploymentMode) {
		// The set is stored by reference, so later changes the caller makes to that EnumSet are
		// visible through getDeploymentMode.
		this.deploymentMode = deploymentMode;
	}

	/**
	 * Получение режима операции Deploy.
	 * 
	 * @return режимы операции
	 */
	public EnumSet<DeploymentMode> getDeploymentMode() {
		return deploymentMode;
	}

	/**
	 * Набор применённых специальных свойств метода.
	 */
	private EnumSet<MethodPropertiesColumnName> appliedSpecialProperties = EnumSet.noneOf(MethodPropertiesColumnName.class);

	/**
	 * Returns the live set rather than a copy; with no setter, callers record applied properties
	 * by adding to this set directly. It starts empty and is never null.
	 */
	public Set<MethodPropertiesColumnName> getAppliedSpecialProperties() {
		return appliedSpecialProperties;
	}

	/**
	 * A fixed array of 20 flags, all zero at creation; the getter returns the array itself, so
	 * callers set a flag by writing 1 into the slot they need.
	 */
	private byte[] appliedCompilerSpecProps = new byte[20];

	/**
	 * Флаги специальных свойств компилятора, применённых к методу (1 - свойство включено).
	 * 
	 * @return массив флагов свойств метода
	 */
	public byte[] getAppliedCompilerSpecProp() {
		return appliedCompilerSpecProps;
	}

	/**
	 * Определяет, применено ли к методу хотя бы одно специальное свойство:
	 * из набора специальных свойств или из флагов свойств компилятора.
	 * 
	 * @return true, если специальные свойства имеются
	 */
	public boolean hasAppliedSpecialProperties() {
		// The set is checked first; only then is the byte array scanned. Example: an empty set
		// with a 1 at index 5 returns true, while an empty set with only values like 2 in the
		// array returns false, because only the exact value 1 counts.
		if (!appliedSpecialProperties.isEmpty()) {
			return true;
		} else {
			for (int i = 0; i < appliedCompilerSpecProps.length; i++) {
				if (appliedCompilerSpecProps[i] == 1) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getDisplayName() {
		// Example: class id ACC and short name OPEN give [ACC].OPEN. Unlike getIdentifier it does
		// not fall back to the linked MetaClass, so a null class id prints as [null].
		return new StringBuilder("[").append(getClassId()).append("].").append(getShortName()).toString();
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, keeping the equals/hashCode contract; all
		// other attributes, including id, are ignored.
		return Objects.hash(getClassId(), getShortName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses instanceof, so an instance of a subclass of MetaMethod can compare equal to a plain
		// MetaMethod with the same class id and short name.
		if (!(obj instanceof MetaMethod)) {
			return false;
		}
		MetaMethod other = (MetaMethod) obj;
		// Objects.equals treats two null values as equal, so two methods with null class ids and
		// null short names compare equal.
		if (Objects.equals(getClassId(), other.getClassId()) && Objects.equals(getShortName(), other.getShortName())) {
			return true;
		}
		return false;
	}
}
