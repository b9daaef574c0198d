/*
 * Describes one form control of a method: its qualifier, control type, layout values, linked
 * attribute class, view class and view, and its parent and children. Static helpers test
 * qualifiers for four fixed prefixes and decide which controls take part in navigator numbering.
 * MetaMethod.fillControls uses that test to assign control indices and calls addChildControl to
 * build the child lists. GRID controls expose their GRIDCOL children through a list that is built
 * once and kept.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

public class MetaMethodControl extends StandardCoreObject {
	private static final long serialVersionUID = 1L;
	private String id;
	private String qualifier;
	private String control;
	private String caption;
	private Integer position;
	private Integer top;
	private Integer left;
	private Integer width;
	private Integer height;
	private Integer tabIndex;
	private Integer controlIndex;
	private String propertiesString;
	private String tipsString;
	private String validateName;
	private String viewAlias;
	private String depend;

	private MetaMethod method;
	private MetaMethodControl parentControl;
	private List<MetaMethodControl> childControls = new ArrayList<MetaMethodControl>();
	private List<MetaMethodControl> gridControls;
	private MetaClass attributeClass;
	private MetaClass viewClass;
	private MetaView view;
	
	/**
	 * Pipe-terminated list searched with indexOf on the control type plus "|", so "TEXT" matches
	 * through "TEXT|".
	 */
	private static String NAVIGATOR_CONTROL_TYPES = "TEXT|NUMBER|DATE|MEMO|CHECK|ARRAY|OBJECT|TABLE|OLE|BTNOLE|DEPEND|LABEL|VARIANT|GRID|GRIDCOL|";
	/**
	 * Attribute class ids checked by isLOBControl; the match is exact and case-sensitive.
	 */
	private static List<String> LOB_CONTROL_CLASSES = Arrays.asList("BLOB", "RAW", "LONG RAW", "BFILE", "CLOB", "LONG");
	
	/**
	 * Prefixes matched at the start of a qualifier by the isQual helpers; for example, "%PARAM%.X"
	 * passes isQualParameter.
	 */
	public static final String CONTROL_VAR = "%VAR%.";
	public static final String CONTROL_PAR = "%PARAM%.";
	public static final String CONTROL_THIS = "%THIS%.";
	public static final String CONTROL_SYSTEM = "%SYSTEM%.";

	public static final String CONTROL_GRID = "GRID";
	public static final String CONTROL_GRIDCOL = "GRIDCOL";
	public static final String CONTROL_DEPEND = "DEPEND";
	
	/**
	 * Null-safe wrapper: a control without a qualifier is never reported here. The isQual helpers
	 * themselves throw on a null string.
	 */
	public static boolean isControlParameter(MetaMethodControl cntrl){
		return cntrl.getQualifier()!=null && isQualParameter(cntrl.getQualifier());
	}

	public static boolean isControlVariable(MetaMethodControl cntrl){
		return cntrl.getQualifier()!=null && isQualVariable(cntrl.getQualifier());
	}

	public static boolean isQualParameter(String qual) {
		return qual.indexOf(CONTROL_PAR)==0;
	}

	public static boolean isQualVariable(String qual) {
		return qual.indexOf(CONTROL_VAR)==0;
	}
	
	public static boolean isQualAttribute(String qual) {
		return qual.indexOf(CONTROL_THIS)==0;
	}
	
	public static boolean isQualSystem(String qual) {
		return qual.indexOf(CONTROL_SYSTEM)==0;
	}

	/**
	 * All three conditions must hold: a non-empty attribute class id, a qualifier or the DEPEND
	 * type, and a control type listed in NAVIGATOR_CONTROL_TYPES. A null control type becomes
	 * "null|" and does not match. MetaMethod.fillControls numbers only the controls that pass this
	 * test.
	 */
	public static boolean isControlForNavigator(MetaMethodControl control){
		return control.getAttributeClassId()!=null && !control.getAttributeClassId().isEmpty() && 
			(control.getQualifier()!=null || control.isDependControl()) &&
			NAVIGATOR_CONTROL_TYPES.indexOf(control.getControl()+"|")>=0;
	}

	/**
	 * Same test as isControlForNavigator, but returns false for a null control instead of
	 * throwing.
	 */
	public static boolean isValidControl(MetaMethodControl control){
		return control != null && isControlForNavigator(control);
	}

	public boolean isGridControl(){
		return CONTROL_GRID.equals(getControl());
	}
	public boolean isDependControl(){
		return CONTROL_DEPEND.equals(getControl());
	}
	
	/**
	 * Only valid on a GRID control; any other type throws an AssertionError carrying this control.
	 * The GRIDCOL children that have a qualifier are collected once and kept, so children added
	 * afterwards are not included.
	 */
	public List<MetaMethodControl> getGridControls() {
		if (!isGridControl()) {
			throw new AssertionError(this);
		}
		
		if (gridControls == null) {
			List<MetaMethodControl> gridControlsLocal = new ArrayList<MetaMethodControl>();
			for (MetaMethodControl control: getChildControls()) {
				if (control != null && control.getQualifier() != null && control.isGridColControl()) {
					gridControlsLocal.add(control);
				}
			}
			gridControls = gridControlsLocal;
		}
		
		return gridControls;
	}

	public boolean isLOBControl() {
		return LOB_CONTROL_CLASSES.contains(getAttributeClassId());
	}
	
	public boolean isGridColControl(){
		return CONTROL_GRIDCOL.equals(getControl());
	}
	
	public static final Integer ERR_CTL_NOT_FOUND = 1;		//Не найден контрол запроса (проверять, что привязан атрибут класса объекта, который соответсвует результирующему классу)
	public static final Integer ERR_CTL_BAD_DEPEND = 2;		//Неверно указан зависимый контрол выбора значения(не найден, или нет атрибута)
	public static final Integer ERR_CTL_BAD_CLASS = 3;		//Неверно указан класс для выбора из справочника
	public static final Integer ERR_CTL_GRID_EMPTY = 4;		//Грид пуст или содержит более одного поля
	public static final Integer ERR_CTL_NO_PARAM = 5;		//Нет такого параметра
	public static final Integer ERR_CTL_BAD_QUAL = 6;		//Неверно указан квалификатор
	public static final Integer ERR_CTL_BAD_ASSIGN = 7;		//Классы не совпадают (присвоить)
	public static final Integer ERR_CTL_BAD_COMPARE = 8;	//Классы не совпадают (сравнить)
	
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public String getId() {
		return id;
	}

	@ToString
	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	@ToString
	public String getControl() {
		return control;
	}

	public void setControl(String control) {
		this.control = control;
	}

	@ToString
	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	@ToString
	public Integer getPosition() {
		return position;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	/**
	 * The getNullSafe methods map a null value to 0 for callers that need a primitive.
	 */
	public int getNullSafePosition() {
		return position == null ? 0 : position;
	}

	public Integer getTop() {
		return top;
	}

	public void setTop(Integer top) {
		this.top = top;
	}
	public int getNullSafeTop() {
		return top == null ? 0 : top;
	}
	
	public Integer getLeft() {
		return left;
	}

	public void setLeft(Integer left) {
		this.left = left;
	}
	public int getNullSafeLeft() {
		return left == null ? 0 : left;
	}
	
	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}
	public int getNullSafeWidth() {
		return width == null ? 0 : width;
	}
	
	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}
	public int getNullSafeHeight() {
		return height == null ? 0 : height;
	}
	
	public Integer getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(Integer tabIndex) {
		this.tabIndex = tabIndex;
	}
	public int getNullSafeTabIndex() {
		return tabIndex == null ? 0 : tabIndex;
	}

	public String getPropertiesString() {
		return propertiesString;
	}

	public void setPropertiesString(String propertiesString) {
		this.propertiesString = propertiesString;
	}

	public String getTipsString() {
		return tipsString;
	}

	public void setTipsString(String tipsString) {
		this.tipsString = tipsString;
	}

	public String getValidateName() {
		return validateName;
	}

	public void setValidateName(String validateName) {
		this.validateName = validateName;
	}

	public String getViewAlias() {
		return viewAlias;
	}

	public void setViewAlias(String viewAlias) {
		this.viewAlias = viewAlias;
	}

	public String getDepend() {
		return depend;
	}

	public void setDepend(String depend) {
		this.depend = depend;
	}

	public MetaMethod getMethod() {
		return method;
	}

	public void setMethod(MetaMethod method) {
		this.method = method;
	}

	public String getParentControlId() {
		if (parentControl == null) {
			return null;
		}
		return parentControl.getId();
	}
	
	public MetaMethodControl getParentControl() {
		return parentControl;
	}

	public void setParentControl(MetaMethodControl parentControl) {
		this.parentControl = parentControl;
	}
	
	/**
	 * Asks the owning method for its controls first, so the method must be set or this throws
	 * NullPointerException. The children themselves are added by MetaMethod.fillControls through
	 * addChildControl.
	 */
	public List<MetaMethodControl> getChildControls() {
		getMethod().getControls();//по требованию, возможно переинициализация из исходноего метода
		return childControls;
	}
	
	public void addChildControl(MetaMethodControl childControl) {
		childControls.add(childControl);
	}
	
	public Integer getControlIndex() {
		return controlIndex;
	}

	public void setControlIndex(Integer controlIndex) {
		this.controlIndex = controlIndex;
	}
	
	/**
	 * 0 stands for no index; MetaMethod.getControlByControlIndex stores only values above 0.
	 */
	public int getNullSafeControlIndex() {
		return controlIndex == null ? 0 : controlIndex;
	}

	/**
	 * Null when no attribute class is linked. isControlForNavigator treats null or empty as
	 * failing, and isLOBControl finds no match for it.
	 */
	public String getAttributeClassId() {
		if (attributeClass == null) {
			return null;
		}
		return attributeClass.getId();
	}
	
	public MetaClass getAttributeClass() {
		return attributeClass;
	}

	public void setAttributeClass(MetaClass attributeClass) {
		this.attributeClass = attributeClass;
	}

	public String getViewClassId() {
		if (viewClass == null) {
			return null;
		}
		return viewClass.getId();
	}
	
	public MetaClass getViewClass() {
		return viewClass;
	}

	public void setViewClass(MetaClass viewClass) {
		this.viewClass = viewClass;
	}

	public String getViewId() {
		if (view == null) {
			return null;
		}
		return view.getId();
	}
	
	public MetaView getView() {
		return view;
	}

	public void setView(MetaView view) {
		this.view = view;
	}

}
