/*
 * Holds the metamodel description of one method: its owner and result classes, parameters,
 * variables, form controls, topics and a key-value property string, plus links to a source method
 * and a form method. Controls are loaded through fillControls. It numbers navigator controls after
 * the source method's last index and adds each control to its parent's child list. Lookups by id,
 * qualifier and control index read a merged list of the source method's controls followed by this
 * method's own. Each lookup structure is built on its first call and kept, so controls should be
 * filled on both methods before any lookup. Properties are parsed lazily and parsed again whenever
 * the raw string changes.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.Properties;
import ru.fentetec.platform.core.container.util.ToString;

public class MetaMethod extends StandardCoreObject implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String PROPERTY_PRIORITY = "PRIORITY";
	public static final String PROPERTY_COMPILER = "COMPILER";
	
	protected String id;
	private MetaClass ownerClass;
	private String name;						
	private String shortName;
	private MethodType methodType;
	protected List<MetaMethodParameter> parameters;
	protected List<MetaMethodVariable> variables;
	protected List<MetaMethodControl> controls;
	private List<BindType> bindings; 

	private String whereString;
	private boolean userDriven;
	private Integer absolutelyAccessible;
	private String reportTemplate;
	private String reportType;
	private String scriptId;
	private String packageName;
	private String destructor;
	private String propertiesString;
	private String textType;
	private String accessGroup;
	private String belongGroup;
	private boolean kernel;
	private Date modified;
	private String propagate;
	
	private MetaMethod formMethod;
	private MetaClass resultClass;
	private MetaMethod sourceMethod;
	private MetaMethod extensionMethod;
	protected Map<String, MetaTopic> topics;
	/**
	 * Merged control list: the source method's controls first, then this method's own. It is built
	 * once by getControlsWithSourceMethod and is the input for the three lookup maps below.
	 */
	private List<MetaMethodControl> controlsWithSourceMethod;
	private Map<String, MetaMethodControl> controlsById;
	private Map<String, List<MetaMethodControl>> controlsByQualifier;
	private Map<Long, MetaMethodControl> controlsByIndex;
	
	/**
	 * This method's own form method comes first. Otherwise the source method's own form method is
	 * taken, one level deep through its getFormMethod rather than its effective one. The result is
	 * null when neither exists.
	 */
	public MetaMethod getEffectiveFormMethod() {
		if (formMethod != null) {
			return formMethod;
		}
		if (sourceMethod != null) {
			return sourceMethod.getFormMethod();
		}
		return null;
	}
	
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@ToString
	public MetaClass getOwnerClass() {
		return ownerClass;
	}

	public void setOwnerClass(MetaClass ownerClass) {
		this.ownerClass = ownerClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ToString
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	/**
	 * Maps a Java class back to a method by its name below the business package. With business
	 * package "biz", class "biz.client.Calc$Inner" gives class id "CLIENT" and short name
	 * "CALC#INNER", with '$' turned into '#'. A class outside the package returns null without a
	 * lookup.
	 */
	public static MetaMethod getMethodByJavaClass(Class<?> packageClass) {
		MetaMethod mm = null;
		String id = packageClass.getName();
		//имя класса начинается с бизнес-пакета приложения
		String appBase = GlobalSettings.get().getBusinessPackage();
		if (id.startsWith(appBase)) {
			//Убрать бизнес-пакет и точку, чтобы остались ИД_КЛАССА и имя метода
			id = packageClass.getName().substring(appBase.length() + 1);
			int ppos = id.lastIndexOf('.');
			String cid = (ppos == -1 ? id : id.substring(0, ppos)).toUpperCase();//ИД_КЛАССА
			String msn = (ppos == -1 ? id : id.substring(ppos + 1)).toUpperCase().replaceAll("\\$", "#");
			mm = MetamodelDataAccess.getInstance().getMethodByShortName(msn, cid);
		}
		return mm;		
	}	
	
	/**
	 * Reverses the mapping in getMethodByJavaClass: each '#' becomes a literal '$', so
	 * "CALC#INNER" gives "CALC$INNER". The replacement is escaped because '$' is special in
	 * replaceAll.
	 */
	public String getJavaShortName() {
		return shortName.replaceAll("#", "\\$");		
	}
		
	
	/**
	 * Creates an empty list on first use, so callers never see null and may add to the returned
	 * list directly.
	 */
	public List<MetaMethodParameter> getParameters() {
		if (parameters == null) {
			parameters = new ArrayList<MetaMethodParameter>();
		}
		return parameters;
	}

	public List<MetaMethodVariable> getVariables() {
		if (variables == null) {
			variables = new ArrayList<MetaMethodVariable>();
		}
		return variables;
	}
	
	/**
	 * Matches the short name without regard to case. The first match wins, and null is returned
	 * when nothing matches.
	 */
	public MetaMethodVariable getVariableByShortName(String shortName) {
		for (MetaMethodVariable v : getVariables()) {
			if (v.getShortName().equalsIgnoreCase(shortName)) {
				return v;
			}			
		}
		return null;
	}

	public String getWhereString() {
		return whereString;
	}

	public void setWhereString(String whereString) {
		this.whereString = whereString;
	}

	/**
	 * Takes over the given list and numbers its navigator controls, starting from the source
	 * method's next free index, or 1 without a source. Example: if the source's last index is 5
	 * and two of three controls pass the navigator test, they get 5 and 6 and lastControlIndex
	 * becomes 7. Each control is also appended to its parent's children, so parents must already
	 * be set on the controls.
	 */
	protected void fillControls(List<MetaMethodControl> list) {
		if (list == null) {
			// A null list resets the counter to 1 and leaves controls null, which getControls
			// later replaces with an empty list.
			lastControlIndex = 1;
		}
		else {
			int index = getSourceMethodLastControlIndex();
			for (MetaMethodControl ctrl : list) {
				if (MetaMethodControl.isControlForNavigator(ctrl)) {
					ctrl.setControlIndex(index++);
				}
				MetaMethodControl parent = ctrl.getParentControl();
				if (parent != null) {
					parent.addChildControl(ctrl);
				}
			}
			// Holds the next free index, not the last one used, so a method that uses this one as
			// its source continues numbering without overlap.
			lastControlIndex = index;
		}
		controls = list;
	}

	public List<MetaMethodControl> getControls() {
		if (controls == null) {
			controls = new ArrayList<MetaMethodControl>();
		}
		return controls;
	}
	
	protected int getSourceMethodLastControlIndex() {
		MetaMethod sourceMethodLocal = getSourceMethod();
		return sourceMethodLocal == null ? 1 : sourceMethodLocal.getLastControlIndex();
	}

	/**
	 * Stays -1 until fillControls has run.
	 */
	private int lastControlIndex = -1;
	public int getLastControlIndex() {
		getControls();//по требованию, возможно переинициализация из исходноего метода
		return lastControlIndex;
	}
	
	/**
	 * Built on the first call and never cleared here, so it reflects the controls present at that
	 * moment. Without a source method it is this method's own list object, not a copy.
	 */
	public List<MetaMethodControl> getControlsWithSourceMethod() {
		if (controlsWithSourceMethod == null) {
			MetaMethod sourceMethodLocal = getSourceMethod();
			if (sourceMethodLocal != null) {
				List<MetaMethodControl> controlsWithSourceMethodLocal = new ArrayList<MetaMethodControl>();
				controlsWithSourceMethodLocal.addAll(sourceMethodLocal.getControls());
				controlsWithSourceMethodLocal.addAll(this.getControls());
				controlsWithSourceMethod = controlsWithSourceMethodLocal;
			} else {
				controlsWithSourceMethod = this.getControls();
			}
		}
		return controlsWithSourceMethod;
	}
	
	/**
	 * A null id returns null before the map is built. On duplicate ids the later entry wins, so
	 * this method's own control replaces a source control with the same id.
	 */
	public MetaMethodControl getControlById(String id) {
		if (id == null) return null;

		if (controlsById == null) {
			Map<String, MetaMethodControl> controlsByIdLocal = new HashMap<String, MetaMethodControl>();
			for (MetaMethodControl control: getControlsWithSourceMethod()) {
				controlsByIdLocal.put(control.getId(), control);
			}
			controlsById = controlsByIdLocal; 
		}

		return controlsById.get(id);
	}

	/**
	 * Qualifiers are matched without regard to case by upper-casing both sides, and controls with
	 * a null qualifier are left out. An unknown qualifier yields a fresh empty list. A known one
	 * returns the stored list itself, so changing that list changes later results.
	 */
	public List<MetaMethodControl> getControlsByQualifier(String qualifier) {
		if (qualifier == null) return null;

		if (controlsByQualifier == null) {
			Map<String, List<MetaMethodControl>> controlsByQualifierLocal = new HashMap<String, List<MetaMethodControl>>();
			for (MetaMethodControl control: getControlsWithSourceMethod()) {
				String controlQualifier = control.getQualifier();
				if (controlQualifier == null) continue;
				
				controlQualifier = controlQualifier.toUpperCase();
				if (!controlsByQualifierLocal.containsKey(controlQualifier)) {
					controlsByQualifierLocal.put(controlQualifier, new ArrayList<MetaMethodControl>());					
				}
				controlsByQualifierLocal.get(controlQualifier).add(control);
			}
			controlsByQualifier = controlsByQualifierLocal; 
		}

		qualifier = qualifier.toUpperCase();
		if (!controlsByQualifier.containsKey(qualifier)) {
			return new ArrayList<MetaMethodControl>();
		} else {
			return controlsByQualifier.get(qualifier);
		}
	}

	/**
	 * Controls whose index is null or not positive are not stored, so index 0 never matches. On
	 * duplicate indices the later control in the merged list wins.
	 */
	public MetaMethodControl getControlByControlIndex(long controlIndex) {
		if (controlsByIndex == null) {
			Map<Long, MetaMethodControl> controlsByIndexLocal = new HashMap<Long, MetaMethodControl>();
			for (MetaMethodControl control: getControlsWithSourceMethod()) {
				long index = control.getNullSafeControlIndex();
				if (index > 0) {
					controlsByIndexLocal.put(index, control);
				}
			}
			controlsByIndex = controlsByIndexLocal; 
		}

		return controlsByIndex.get(controlIndex);		
	}
	
	/**
	 * The position is 1-based text, so "2" reads index 1. Non-numeric text throws
	 * NumberFormatException, and an out-of-range position throws IndexOutOfBoundsException.
	 */
	public MetaMethodParameter getParameterByPosition(String pos) {
		return getParameterByPosition(Integer.parseInt(pos) - 1);
	}

	public MetaMethodParameter getParameterByPosition(int pos) {
		return getParameters().get(pos);
	}
	
	public MetaMethodParameter getParameterByShortName(String shortName) {
		for (MetaMethodParameter param : getParameters()) {
			if (param.getShortName().equalsIgnoreCase(shortName)) {
				return param;
			}			
		}
		return null;
	}
	
	public void setFormMethod(MetaMethod formMethod) {
		this.formMethod = formMethod;
	}
		
	public MetaMethod getFormMethod() {
		return formMethod;
	}
	
	public boolean isUserDriven() {
		return userDriven;
	}

	public void setUserDriven(boolean userDriven) {
		this.userDriven = userDriven;
	}

	public String getReportTemplate() {
		return reportTemplate;
	}

	public void setReportTemplate(String reportTemplate) {
		this.reportTemplate = reportTemplate;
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
	
	public String getDestructor() {
		return destructor;
	}

	public void setDestructor(String defDestructor) {
		this.destructor = defDestructor;
	}

	public String getPropertiesString() {
		return propertiesString;
	}

	public void setPropertiesString(String propertiesString) {
		this.propertiesString = propertiesString;
	}
	

	public MetaClass getResultClass() {
		return resultClass;
	}
		
	public String getResultClassId() {
		if (resultClass == null) {
			return null;
		}
		return resultClass.getId();
	}

	public void setResultClass(MetaClass resultClass) {
		this.resultClass = resultClass;
	}

	public MetaMethod getSourceMethod() {
		return sourceMethod;
	}
	
	public String getSourceMethodId() {
		if (sourceMethod == null) {
			return null;
		}
		return sourceMethod.getId();
	}

	public void setSourceMethod(MetaMethod sourceMethod) {
		this.sourceMethod = sourceMethod;
	}
	
	public MetaMethod getExtensionMethod() {
		return extensionMethod;
	}
	
	public String getExtensionMethodId() {
		if (extensionMethod == null) {
			return null;
		}
		return extensionMethod.getId();
	}

	public void setExtensionMethod(MetaMethod extensionMethod) {
		this.extensionMethod = extensionMethod;
	}

	public Integer getAbsolutelyAccessible() {
		return absolutelyAccessible;
	}

	public void setAbsolutelyAccessible(Integer absolutelyAccessible) {
		this.absolutelyAccessible = absolutelyAccessible;
	}
	
	/**
	 * True only when the value is exactly 2; null and every other value give false.
	 */
	public boolean isNullSafeAbsolutelyAccessible() {
		if ((absolutelyAccessible != null) && (absolutelyAccessible == 2))
			return true;
		else
			return false;
	}

	@ToString
	public MethodType getMethodType() {
		return methodType;
	}

	public void setMethodType(MethodType methodType) {
		this.methodType = methodType;
	}

	public void setTextType(String textType) {
		this.textType = textType;
	}

	public String getTextType() {
		return textType;
	}

	/**
	 * Keys topics by their topic name, so a later duplicate replaces an earlier one. A null list
	 * leaves the current map untouched.
	 */
	protected void fillTopics(List<MetaTopic> list) {
		if (list != null) {
			topics = new HashMap<String, MetaTopic>();
			for (MetaTopic topic : list) {
				topics.put(topic.getTopic(), topic);
			}
		}
	}

	public Map<String, MetaTopic> getTopics() {
		if (topics == null) {
			topics = new HashMap<String, MetaTopic>();
		}
		return topics;
	}

	public void setBindings(List<BindType> bindings) {
		this.bindings = bindings;
	}

	public List<BindType> getBindings() {
		return bindings;
	}

	public void setAccessGroup(String accessGroup) {
		this.accessGroup = accessGroup;
	}

	public String getAccessGroup() {
		return accessGroup;
	}

	public void setKernel(boolean kernel) {
		this.kernel = kernel;
	}

	public boolean isKernel() {
		return kernel;
	}
	
	/**
	 * Parsed form of propertiesString. checkProperties brings it up to date before every property
	 * read.
	 */
	private Properties parsedProperties = new Properties();
	
	public String getPropertyStr(String propertyKey) {
		checkProperties();
		return parsedProperties.getString(propertyKey);
	}
	
	public Integer getPropertyInt(String propertyKey) {
		checkProperties();
		return parsedProperties.getInteger(propertyKey);
	}
	
	public boolean hasProperty(String propertyKey) {
		checkProperties();
		return parsedProperties.hasProperty(propertyKey);
	}

	/**
	 * Parses again when the raw string and the parsed data differ in either direction, including
	 * when one is null and the other is not. When both are null or equal, the existing parse is
	 * reused.
	 */
	private void checkProperties() {
		if ((getPropertiesString() != null) && !getPropertiesString().equals(parsedProperties.getData())
				|| (parsedProperties.getData() != null) && !parsedProperties.getData().equals(getPropertiesString())) {
			parsedProperties = new Properties(getPropertiesString());
		}
	}
	
	public void setBelongGroup(String belongGroup) {
		this.belongGroup = belongGroup;
	}

	public String getBelongGroup() {
		return belongGroup;
	}
	
	/**
	 * True for every type except GROUP, FILTER and LIST, including a null type.
	 */
	public boolean isMethodObj() {
		return !(methodType == MethodType.GROUP || methodType == MethodType.FILTER || methodType == MethodType.LIST);
	}
	
	public boolean isSilentMethodObj() {
		return methodType == MethodType.PRINT || methodType == MethodType.REPORT;
	}
	
	/**
	 * Tests the LIST type only.
	 */
	public boolean isGroup() {
		return methodType == MethodType.LIST;
	}
	
	public boolean isConstructor() {
		return methodType == MethodType.CONSTRUCTOR;
	}
	
	/**
	 * Reads the ninth character (index 8) of the COMPILER property. Anything but "0" returns the
	 * text type as an integer, with a null text type read as 0; "0" returns -1. A property shorter
	 * than nine characters makes substring throw, and a non-numeric text type throws
	 * NumberFormatException.
	 */
	public int getCompilerCheckObj() {
		int checkObj = -1;
		if (!getPropertyStr("COMPILER").substring(8, 9).equals("0")) {
			checkObj = Integer.valueOf(getTextType() == null ? "0" : getTextType());
		}
		return checkObj;
	}
	
	/**
	 * True only when the tenth character (index 9) of COMPILER is "1". Shorter strings give false
	 * instead of throwing.
	 */
	public boolean isSimpleConstuctor() {
		String res = getPropertyStr("COMPILER");
		if (res.length() >= 10) {
			return getPropertyStr("COMPILER").substring(9, 10).equals("1");
		}
		return false;
	}
	
	/**
	 * Returns the 1-based position of the parameter, found by identity rather than equals. A null
	 * parameter gives 0.
	 */
	public int getExactParamPosition(MetaMethodParameter param) {
		int res = 0;
		if (param == null && getParameters() != null) {
			return res;
		}

		for (MetaMethodParameter parameter : getParameters()) {
			res++;
			if (parameter == param) {
				return res;
			}
		}
		return res;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * A method that has a source method is called under the source's short name, otherwise under
	 * its own.
	 */
	public String getCallableShortName() {
		MetaMethod methodToCall;
		
		MetaMethod sourceMethodLocal = getSourceMethod();
		if (sourceMethodLocal != null) {
			methodToCall = sourceMethodLocal;
		} else {
			methodToCall = this;
		}
		
		return methodToCall.getShortName();
	}

	public String getPropagate() {
		return propagate;
	}

	public void setPropagate(String propagate) {
		this.propagate = propagate;
	}
}
