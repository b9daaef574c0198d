package ru.fentetec.platform.core.container.orm.metamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.StandardCoreObject;

/**
 * Описание класса метамодели.
 */
public class MetaClass extends StandardCoreObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Идентификатор.
	 */
	protected String id;

	/**
	 * Имя класса.
	 */
	private String name;

	/**
	 * Есть ли объекты данного класса.
	 */
	private boolean hasInstances;

	/**
	 * Список атрибутов, описанных для данного класса метаинформации.
	 */
	protected List<MetaClassAttribute> attributes;

	/**
	 * Список методов, описанных для данного класса метаинформации.
	 */
	protected List<MetaMethod> methods;

	/**
	 * Список состояний, описанных для данного класса метаинформации.
	 */
	protected Map<String, MetaState> states;

	/**
	 * Список переходов, описанных для данного класса метаинформации.
	 */
	protected List<MetaTransition> transitions;

	/**
	 * Список представлений, описанных для данного класса метаинформации.
	 */
	protected List<MetaView> views;

	/**
	 * Список табличных колонок, описанных для данного класса метаинформации.
	 */
	protected Map<String, MetaClassTabColumn> tableColumns;

	/**
	 * Список дочерних классов, описанных для данного класса метаинформации.
	 */
	protected List<MetaClass> childrenClasses;

	/**
	 * Базовый класс.
	 */
	private BaseClass baseClass;

	/**
	 * Короткое имя класса.
	 */
	private String shortName;

	/**
	 * Размер (для STR, ЧЕРЕЗ) или количество элементов строки (для МНЕМО).
	 */
	private Integer dataSize;

	/**
	 * Точность (для ЧЕРЕЗ) или 0 (для МНЕМО).
	 */
	private Integer dataPrecision;

	/**
	 * Минимальная точность (для ЧЕРЕЗ).
	 */
	private Integer dataPrecisionMin;

	/**
	 * Минимальное значение.
	 */
	private String minValue;

	/**
	 * Максимальное значение.
	 */
	private String maxValue;

	/**
	 * Значение по умолчанию.
	 */
	private String defaultValue;

	/**
	 * Режим ядра ORSA-постоянных методов.
	 */
	private Boolean kernel;

	/**
	 * Интерфейс класса
	 */
	private String classInterface;

	/**
	 * Атрибут, содержащий код(ы) состояний
	 */
	private String keyAttr;

	/**
	 * Указание вводить для класса дополнительно информацию по типу связи
	 */
	private Boolean hasType;

	/**
	 * Вид связи, указывающий на необходимость задания дополнительного типа для
	 * связи или одного из допустимых дополнительных типов
	 */
	private String tempType;

	/**
	 * Выражение, по которому будет проверяться вводимое значение
	 */
	private String inputMask;

	/**
	 * Стиль дополнения значения: слева ("LEFT") или справа ("RIGHT")
	 */
	private String paddingStyle;

	/**
	 * Символ, который надо добавить к значению
	 */
	private String paddingCharacter;

	/**
	 * Максимальная длина значения
	 */
	private Integer paddingLength;

	/**
	 * Описание заданного дополнительного типа связи
	 */
	private String propertiesString;

	/**
	 * Признак автономности класса.
	 */
	private Boolean autonomous;

	/**
	 * Вид агрегации.
	 */
	private Aggregate aggregate;

	/**
	 * Справочная группа класса.
	 */
	private MetaGuideGroup guideGroup;

	/**
	 * Владелец класса.
	 */
	private MetaEntity entity;

	/**
	 * Родительский класс.
	 */
	private MetaClass parentClass;

	/**
	 * Целевой класс.
	 */
	private MetaClass targetClass;

	/**
	 * Идентификатор критерия.
	 */
	private String criteriaId;

	/**
	 * Идентификатор валидатора.
	 */
	private String validatorId;

	/**
	 * Начальное состояние.
	 */
	protected MetaState initialState;

	/**
	 * Определенная для класса метод инициализации.
	 */
	private MetaMethod initMethod;

	/**
	 * Built lazily by loadForms; null means not yet loaded, not that the class has no forms.
	 */
	protected Map<String, MetaForm> formsByShortNames;

	public MetaClass() {
	}

	/**
	 * Walks up the parent chain until a table with a log table name is found; returns null if none
	 * has one.
	 */
	public String getLogTableName() {
		MetaClassTable table = getTable();
		if (table != null && table.getLogTableName() != null) {
			return table.getLogTableName();
		} else if (parentClass != null) {
			return parentClass.getLogTableName();
		} else {
			return null;
		}
	}

	/**
	 * True when other is this class or any ancestor of this; if this has no parent, the check is
	 * retried from other, so a root matches any class below it. Passing null throws only when this
	 * has no parent.
	 */
	public boolean hasCommonParent(MetaClass other) {
		if (this.equals(other)) {
			return true;
		}
		if (this.parentClass != null) {
			return this.parentClass.hasCommonParent(other);
		}
		if (other.parentClass != null) {
			return other.hasCommonParent(this);
		}
		return false;
	}

	/**
	 * Own views are always included; inherited views only when isNullSafePropagated holds, nearest
	 * ancestor first.
	 */
	public Collection<MetaView> getAllViews() {
		ArrayList<MetaView> allViews = new ArrayList<MetaView>();
		allViews.addAll(getViews());
		MetaClass parent = parentClass;
		while (parent != null) {
			for (MetaView v : parent.getViews()) {
				if (v.isNullSafePropagated()) {
					allViews.add(v);
				}
			}
			parent = parent.parentClass;
		}
		return allViews;
	}

	/**
	 * All ancestor methods are appended after own ones with no override filtering, so a method
	 * redefined in a child appears more than once.
	 */
	public Collection<MetaMethod> getAllMethods() {
		ArrayList<MetaMethod> allMethods = new ArrayList<MetaMethod>();
		allMethods.addAll(getMethods());
		MetaClass parent = parentClass;
		while (parent != null) {
			for (MetaMethod m : parent.getMethods()) {
				allMethods.add(m);
			}
			parent = parent.parentClass;
		}
		return allMethods;
	}

	/**
	 * Counts generations to the given ancestor: 0 for itself, 1 for the direct parent, -1 when it
	 * is not in the chain.
	 */
	public int getDistanceToParent(MetaClass parentClass) {
		if (this.equals(parentClass)) {
			return 0;
		}
		if (this.parentClass == null) {
			return -1;
		}
		int parentDistance = this.parentClass.getDistanceToParent(parentClass);
		return parentDistance == -1 ? -1 : parentDistance + 1;
	}

	/**
	 * Получение идентификатора.
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Установка идентификатора.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Получение имени.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Установка имени.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Метод, возвращающий признак наличия экземпляров данного класса
	 */
	public boolean isHasInstances() {
		return hasInstances;
	}

	/**
	 * Метод, устанавливающий признак наличия экземпляров данного класса
	 */
	public void setHasInstances(boolean hasInstances) {
		this.hasInstances = hasInstances;
	}

	/**
	 * Получение владельца класса.
	 */
	public MetaEntity getEntity() {
		return entity;
	}

	/**
	 * Получение идентификатора владельца класса.
	 */
	public String getEntityId() {
		return entity == null ? null : entity.getId();
	}

	/**
	 * Установка владельца класса.
	 */
	public void setEntity(MetaEntity entity) {
		this.entity = entity;
	}

	/**
	 * Получает начальное состояние.
	 */
	public MetaState getInitialState() {
		return initialState;
	}

	/**
	 * Устанавливает начальное состояние.
	 */
	public void setInitialState(MetaState state) {
		this.initialState = state;
	}

	/**
	 * Получение списка методов.
	 */
	public List<MetaMethod> getMethods() {
		// Collection getters create an empty mutable container on first call and return it, so
		// callers may add to it directly.
		if (methods == null) {
			methods = new ArrayList<MetaMethod>();
		}
		return methods;
	}

	/**
	 * Получение списка атрибутов.
	 */
	public List<MetaClassAttribute> getAttributes() {
		if (attributes == null) {
			attributes = new ArrayList<MetaClassAttribute>();
		}
		return attributes;
	}

	/**
	 * Получение всех атрибутов класса, включая атрибуты предков.
	 */
	public List<MetaClassAttribute> getAllAttributes() {
		List<MetaClassAttribute> res = new ArrayList<MetaClassAttribute>();
		res.addAll(getAttributes());
		// Recurses through parents, own attributes first; a cycle in the parent chain would
		// recurse without end.
		if (getParentClassId() != null) {
			res.addAll(getParentClass().getAllAttributes());
		}
		return res;
	}

	/**
	 * Получение базового класса.
	 */
	public BaseClass getBaseClass() {
		return baseClass;
	}

	/**
	 * Установка базового класса.
	 */
	public void setBaseClass(BaseClass baseClass) {
		this.baseClass = baseClass;
	}

	/**
	 * Получение состояний.
	 */
	public Map<String, MetaState> getStates() {
		if (states == null) {
			states = new HashMap<String, MetaState>();
		}
		return states;
	}

	/**
	 * Получение списка переходов.
	 */
	public List<MetaTransition> getTransitions() {
		if (transitions == null) {
			transitions = new ArrayList<MetaTransition>();
		}
		return transitions;
	}

	/**
	 * Получение размера данных.
	 */
	public Integer getDataSize() {
		return dataSize;
	}

	/**
	 * Установка размера данных.
	 */
	public void setDataSize(Integer dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * Получение точности данных.
	 */
	public Integer getDataPrecision() {
		return dataPrecision;
	}

	/**
	 * Установка точности данных.
	 */
	public void setDataPrecision(Integer dataPrecision) {
		this.dataPrecision = dataPrecision;
	}

	/**
	 * Возвращает признак режима ядра ORSA-постоянных методов.
	 */
	public boolean isKernel() {
		// A null flag counts as false.
		return kernel != null && kernel;
	}

	/**
	 * Устанавливает значение признака режима ядра ORSA-постоянных методов.
	 */
	public void setKernel(Boolean kernel) {
		this.kernel = kernel;
	}

	/**
	 * Получение интерфейса класса.
	 */
	public String getClassInterface() {
		return classInterface;
	}

	/**
	 * Устанавливает интерфейс класса.
	 */
	public void setClassInterface(String classInterface) {
		this.classInterface = classInterface;
	}

	/**
	 * Получение значения атрибута, содержащего код(ы) состояний.
	 */
	public String getKeyAttr() {
		return keyAttr;
	}

	/**
	 * Устанавливает значение атрибута, содержащего код(ы) состояний.
	 */
	public void setKeyAttr(String keyAttr) {
		this.keyAttr = keyAttr;
	}

	/**
	 * Получение значения указывающего на необходимость задания дополнительной информации по типу связи.
	 */
	public boolean isHasType() {
		return hasType == null ? false : hasType;
	}

	/**
	 * Устанавливает значение указывающее на необходимость задания дополнительной информации по типу связи.
	 */
	public void setHasType(Boolean hasType) {
		this.hasType = hasType;
	}

	/**
	 * Получение типа связи.
	 */
	public String getTempType() {
		return tempType;
	}

	/**
	 * Устанавливает тип связи.
	 */
	public void setTempType(String tempType) {
		this.tempType = tempType;
	}

	/**
	 * Получение минимальной точности данных.
	 */
	public Integer getDataPrecisionMin() {
		return dataPrecisionMin;
	}

	/**
	 * Установка минимальной точности данных.
	 */
	public void setDataPrecisionMin(Integer dataPrecisionMin) {
		this.dataPrecisionMin = dataPrecisionMin;
	}

	/**
	 * Получение минимального значения.
	 */
	public String getMinValue() {
		return minValue;
	}

	/**
	 * Установка минимального значения.
	 */
	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	/**
	 * Получение максимального значения.
	 */
	public String getMaxValue() {
		return maxValue;
	}

	/**
	 * Установка максимального значения.
	 */
	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Получение значения по умолчанию.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Установка значения по умолчанию.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Получение выражения, по которому будет проверяться вводимое значение.
	 */
	public String getInputMask() {
		return inputMask;
	}

	/**
	 * Установка выражения, по которому будет проверяться вводимое значение.
	 */
	public void setInputMask(String inputMask) {
		this.inputMask = inputMask;
	}

	/**
	 * Получение родительского класса.
	 */
	public MetaClass getParentClass() {
		return parentClass;
	}

	/**
	 * Получение идентификатора родительского класса.
	 */
	public String getParentClassId() {
		return parentClass == null ? null : parentClass.getId();
	}

	/**
	 * Установка родительского класса.
	 */
	public void setParentClass(MetaClass parentClass) {
		this.parentClass = parentClass;
	}

	/**
	 * Получение целевого класса для данного класса.
	 */
	public MetaClass getTargetClass() {
		return targetClass;
	}

	/**
	 * Получение идентификатора целевого класса.
	 */
	public String getTargetClassId() {
		return targetClass == null ? null : targetClass.getId();
	}

	/**
	 * Установка целевого класса для данного класса.
	 */
	public void setTargetClass(MetaClass targetClass) {
		this.targetClass = targetClass;
	}

	/**
	 * Получение идентификатора валидатора.
	 */
	public String getValidatorId() {
		return validatorId;
	}

	/**
	 * Установка идентификатора валидатора.
	 */
	public void setValidatorId(String validatorId) {
		this.validatorId = validatorId;
	}

	/**
	 * Получение идентификатора критерия.
	 */
	public String getCriteriaId() {
		return criteriaId;
	}

	/**
	 * Установка идентификатора критерия.
	 */
	public void setCriteriaId(String criteriaId) {
		this.criteriaId = criteriaId;
	}

	/**
	 * Получение стиля дополнения значения: слева ("LEFT") или справа ("RIGHT").
	 */
	public String getPaddingStyle() {
		return paddingStyle;
	}

	/**
	 * Установка стиля дополнения значения: слева ("LEFT") или справа ("RIGHT").
	 */
	public void setPaddingStyle(String paddingStyle) {
		this.paddingStyle = paddingStyle;
	}

	/**
	 * Получение символа, который надо добавить к значению.
	 */
	public String getPaddingCharacter() {
		return paddingCharacter;
	}

	/**
	 * Устанавоиваем символ, который надо добавить к значению.
	 */
	public void setPaddingCharacter(String paddingCharacter) {
		this.paddingCharacter = paddingCharacter;
	}

	/**
	 * Получение максимальной длины значения.
	 */
	public Integer getPaddingLength() {
		return paddingLength;
	}

	/**
	 * Установка максимальной длины значения.
	 */
	public void setPaddingLength(Integer paddingLength) {
		this.paddingLength = paddingLength;
	}

	/**
	 * Получение короткого имени (признаки класса по позициям символов).
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * Установка короткого имени.
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Получение описания заданного дополнительного типа связи.
	 */
	public String getPropertiesString() {
		return propertiesString;
	}

	/**
	 * Установка описания заданного дополнительного типа связи.
	 */
	public void setPropertiesString(String propertiesString) {
		this.propertiesString = propertiesString;
	}

	/**
	 * Получает список дочерних классов.
	 */
	public List<MetaClass> getChildrenClasses() {
		if (childrenClasses == null) {
			childrenClasses = new ArrayList<MetaClass>();
		}
		return childrenClasses;
	}

	/**
	 * Получает список всех потомков данного класса.
	 */
	public Collection<MetaClass> getAllChildren() {
		// Depth-first collection of every descendant; a class reachable twice appears twice.
		Collection<MetaClass> result = new ArrayList<MetaClass>();
		Collection<MetaClass> children = this.getChildrenClasses();
		result.addAll(children);
		for (MetaClass child : children) {
			result.addAll(child.getAllChildren());
		}
		return result;
	}

	/**
	 * Получение представлений.
	 */
	public List<MetaView> getViews() {
		if (views == null) {
			views = new ArrayList<MetaView>();
		}
		return views;
	}

	/**
	 * Получение табличный колонок.
	 */
	public Map<String, MetaClassTabColumn> getTableColumns() {
		if (tableColumns == null) {
			tableColumns = new HashMap<String, MetaClassTabColumn>();
		}
		return tableColumns;
	}

	/**
	 * Получение колонки таблицы по имени колонки.
	 */
	public MetaClassTabColumn getTabColumnByColumnName(String columnName) {
		// Case-insensitive linear scan over the map values, not a key lookup; a null name gives
		// null.
		MetaClassTabColumn res = null;
		if (columnName != null) {
			Iterator<MetaClassTabColumn> iterator = getTableColumns().values().iterator();
			while (iterator.hasNext()) {
				MetaClassTabColumn tc = iterator.next();
				if (columnName.equalsIgnoreCase(tc.getColumnName())) {
					res = tc;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Возвращает таблицу класса.
	 */
	public MetaClassTable getTable() {
		// Looked up on every call rather than cached, so getLogTableName queries once per class in
		// the parent chain.
		return MetamodelDataAccess.getInstance().getTableById(id);
	}

	/**
	 * Есть ли дети у этого класса.
	 */
	public boolean hasChildren() {
		return !getChildrenClasses().isEmpty();
	}

	/**
	 * Устанавливает указатель на соответствующую классу справочную группу.
	 */
	public void setGuideGroup(MetaGuideGroup guideGroup) {
		this.guideGroup = guideGroup;
	}

	/**
	 * Возвращает указатель на соответствующую классу справочную группу.
	 */
	public MetaGuideGroup getGuideGroup() {
		return guideGroup;
	}

	/**
	 * Устанавливает признак автономности класса.
	 */
	public void setAutonomous(Boolean autonomous) {
		this.autonomous = autonomous;
	}

	/**
	 * Проверяет класс на автономность.
	 */
	public boolean isAutonomous() {
		return autonomous != null && autonomous;
	}

	/**
	 * Устанавливает метод инициализации.
	 */
	public void setInitMethod(MetaMethod initMethod) {
		this.initMethod = initMethod;
	}

	/**
	 * Возвращает метод инициализации.
	 */
	public MetaMethod getInitMethod() {
		return initMethod;
	}

	/**
	 * Проверяет, имеются ли состояния, описанные непосредственно в данном
	 * классе.
	 */
	public boolean hasSelfState() {
		return !getStates().isEmpty();
	}

	/**
	 * Определяет значение признака наличия прав.
	 */
	public boolean hasRights() {
		// shortName holds one-character flags by position: position 0 is rights, 1 own
		// collections, 10 state logging, 12 children, 14 collection logging, 18 transition call
		// mode, 23 collections. Too short a string gives the method's default.
		if (shortName == null || shortName.length() < 1) {
			return false;
		}
		return shortName.substring(0, 1).equals("1");
	}

	/**
	 * Определяет значение признака наличия собственных коллекций.
	 */
	public boolean hasOwnCollections() {
		if (shortName == null || shortName.length() < 2) {
			return false;
		}
		return shortName.substring(1, 2).equals("1");
	}

	/**
	 * Определяет значение признака протоколирования изменений состояния.
	 */
	public boolean hasStateLogging() {
		// Unlike the other flags, a missing or short name defaults to true here.
		if (shortName == null || shortName.length() < 11) {
			return true;
		}
		return shortName.substring(10, 11).equals("1");
	}

	/**
	 * Определяет значение признака наличия дочерних классов.
	 */
	public boolean hasChildClasses() {
		if (shortName == null || shortName.length() < 13) {
			return false;
		}
		return shortName.substring(12, 13).equals("1");
	}

	/**
	 * Определяет значение признака протоколирования для коллекций данного
	 * класса (т.е. для коллекций объектов, у которых данный класс или его
	 * потомок является MetaClass'ом).
	 */
	public boolean hasCollsLogging() {
		if (shortName == null || shortName.length() < 15) {
			return false;
		}
		return shortName.substring(14, 15).equals("1");
	}

	/**
	 * Определяет значение признака динамического вызова перехода.
	 */
	public boolean isDynamicCallTransition() {
		// Position 18 is a mode: "0" dynamic, "1" static with interception, "2" static. A short
		// name counts as dynamic, so exactly one of the three holds only when the character is one
		// of those.
		if (shortName == null || shortName.length() < 19) {
			return true;
		}
		return shortName.substring(18, 19).equals("0");
	}

	/**
	 * Определяет значение признака статического вызова перехода с
	 * доопределением возможных событий модифицируемыми данными.
	 */
	public boolean isStaticCallTransitionWithInterception() {
		if (shortName == null || shortName.length() < 19) {
			return false;
		}
		return shortName.substring(18, 19).equals("1");
	}

	/**
	 * Определяет значение признака статического вызова переходов.
	 */
	public boolean isStaticCallTransition() {
		if (shortName == null || shortName.length() < 19) {
			return false;
		}
		return shortName.substring(18, 19).equals("2");
	}

	/**
	 * Определяет значение признака наличия коллекций.
	 */
	public boolean hasCollections() {
		if (shortName == null || shortName.length() < 24) {
			return false;
		}
		// Any character other than "0" counts as having collections.
		return !shortName.substring(23, 24).equals("0");
	}

	/**
	 * Gives the form by short name from this class or the nearest ancestor; null when neither has
	 * one.
	 */
	public MetaForm getFormByShortName(String shortName) {
		loadForms();
		return formsByShortNames.get(shortName);
	}

	private void loadForms() {
		// Loading runs once; the parent is filled first so its map exists for the merge below.
		if (formsByShortNames != null) {
			return;
		}
		if (parentClass != null) {
			parentClass.loadForms();
		}
		// Subclasses must create formsByShortNames here; the default body leaves it null and the
		// later get or merge would throw.
		loadOwnForms();
		if (parentClass != null) {
			for (Map.Entry<String, MetaForm> entry : parentClass.formsByShortNames.entrySet()) {
				MetaForm form = entry.getValue();
				// Own forms win over inherited ones with the same short name.
				if (!formsByShortNames.containsKey(form.getShortName())) {
					formsByShortNames.put(form.getShortName(), form);
				}
			}
		}
	}

	protected void loadOwnForms() {
	}

	public Aggregate getAggregate() {
		return aggregate;
	}

	public void setAggregate(Aggregate aggregate) {
		this.aggregate = aggregate;
	}
}
