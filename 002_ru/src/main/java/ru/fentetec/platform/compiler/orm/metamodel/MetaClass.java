/*
 * Describes one metamodel class as a mutable bean holding its identity, storage sizes, table,
 * attributes, views, methods, states and transitions. Most members are plain getters and setters.
 * The logic lies in two places: the attribute queries, which use each attribute's required code to
 * tell primary-key parts apart, and the flag readers that scan propertiesString, shortName and
 * storageGroup. The copy constructor shares the attribute map and the table with its source rather
 * than cloning them, so changes made through either object reach both.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.fentetec.platform.compiler.orm.util.ArchUtils;
import ru.fentetec.platform.core.runtime.util.AdvancedHashMap;

public class MetaClass extends MetaElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public MetaClass() {
	}

	/**
	 * Copies field values from another class; the attribute map and table are the same objects as
	 * in the source, so editing them through the copy also edits the source. Views, methods,
	 * states, transitions and DAO are not taken over: the copy keeps its own newly created maps
	 * and a null DAO.
	 */
	public MetaClass(MetaClass from) {
		id = from.id;
		name = from.name;
		parentId = from.parentId;
		hasInstances = from.hasInstances;
		dataSize = from.dataSize;
		dataPrecision = from.dataPrecision;
		kernel = from.kernel;
		interface_ = from.interface_;
		baseClassId = from.baseClassId;
		targetClassId = from.targetClassId;
		entityId = from.entityId;
		attribs = from.attribs;
		table = from.table;
		agregate = from.agregate;
		inputMask = from.inputMask;
		minValue = from.minValue;
		maxValue = from.maxValue;
		criteriaId = from.criteriaId;
		initStateId = from.initStateId;
		shortName = from.shortName;
		hasInsertTriggers = from.hasInsertTriggers;
		hasUpdateTriggers = from.hasUpdateTriggers;
		hasDeleteTriggers = from.hasDeleteTriggers;
		nestedTable = from.nestedTable;
		propertiesString = from.propertiesString;

		storageGroup = from.storageGroup;
		ormPartition = from.ormPartition;
	}

	/**
	 * A null properties string counts as not abstract; otherwise any occurrence of "ABSTRACT|"
	 * anywhere in the string is enough.
	 */
	public boolean isAbstracted() {
		// признак абстрактности определяется по строке свойств класса
		return propertiesString != null && propertiesString.contains("ABSTRACT|");
	}
	
	/**
	 * True only when the properties string holds the exact marker "ROWID 1|"; a null string, or
	 * one holding "ROWID 0|" instead, gives false.
	 */
	public boolean isRowId() {
		return propertiesString != null && propertiesString.contains("ROWID 1|");
	}

	private String propertiesString;

	public String getPropertiesString() {
		return propertiesString;
	}

	public void setPropertiesString(String properties) {
		this.propertiesString = properties;
	}

	private String DAO;

	public String getDAO() {
		return DAO;
	}

	public void setDAO(String DAO) {
		this.DAO = DAO;
	}

	private String id;
	private String name;
	private String parentId;
	private Boolean hasInstances; // хранение атрибутов класса
	private BigDecimal dataSize; // количество байт
	private BigDecimal dataPrecision; // точность хранения
	private Boolean kernel;
	private String interface_;
	private String baseClassId;
	private String targetClassId;
	private String entityId;
	private Map<String, MetaClassAttribute> attribs = new HashMap<String, MetaClassAttribute>();
	/**
	 * Таблица - часть метаинформации, относящяая не к классу, а к таблице
	 * хранения его атрибутов
	 */
	private MetaClassTable table;
	/**
	 * Признак того, что класс является агрегатом. Null - не агрегает.
	 */
	private String agregate;

	/**
	 * Маска ввода
	 */
	private String inputMask;

	/**
	 * Минимальное значение
	 */
	private String minValue;

	/**
	 * Максимальное значение
	 */
	private String maxValue;

	/**
	 * Критерий
	 */
	private String criteriaId;

	/**
	 * Начальное состояние класса
	 */
	private String initStateId;

	/**
	 * Краткое имя класса
	 */
	private String shortName;

	/**
	 * Наличие триггеров вставки, изменения и/или удаления
	 */
	private boolean hasInsertTriggers;
	private boolean hasUpdateTriggers;
	private boolean hasDeleteTriggers;

	/**
	 * Вложенная таблица класса
	 */
	private String nestedTable;

	private AdvancedHashMap<String, MetaView> views = new AdvancedHashMap<String, MetaView>();
	private AdvancedHashMap<String, MetaMethod> methods = new AdvancedHashMap<String, MetaMethod>();

	private Map<String, MetaState> states = new HashMap<String, MetaState>();
	private Map<String, MetaTransition> transitions = new HashMap<String, MetaTransition>();
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Boolean isHasInstances() {
		return hasInstances;
	}

	public void setHasInstances(Boolean hasInstances) {
		this.hasInstances = hasInstances;
	}

	public BigDecimal getDataSize() {
		return dataSize;
	}

	public void setDataSize(BigDecimal dataSize) {
		this.dataSize = dataSize;
	}

	public BigDecimal getDataPrecision() {
		return dataPrecision;
	}

	public void setDataPrecision(BigDecimal dataPrecision) {
		this.dataPrecision = dataPrecision;
	}

	/**
	 * A kernel flag that was never set, or was set to null, reads as false instead of failing on
	 * unboxing.
	 */
	public boolean isKernel() {
		return ((kernel != null) ? kernel : false);
	}

	public void setKernel(Boolean kernel) {
		this.kernel = kernel;
	}

	public String getInterface_() {
		return interface_;
	}

	public void setInterface_(String interface_) {
		this.interface_ = interface_;
	}

	public String getBaseClassId() {
		return baseClassId;
	}

	public void setBaseClassId(String baseClassId) {
		this.baseClassId = baseClassId;
	}

	public String getTargetClassId() {
		return targetClassId;
	}

	public void setTargetClassId(String targetClassId) {
		this.targetClassId = targetClassId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setAttribs(Map<String, MetaClassAttribute> attribs) {
		this.attribs = attribs;
	}

	public Map<String, MetaClassAttribute> getAttribs() {
		return attribs;
	}

	/**
	 * Returns the attributes in ascending position order, or an empty list when the map is null.
	 * When the class has a composite key, the key parts are left out here and returned by
	 * getCompositeKeyAttribs instead; a single "P.1" attribute is not a composite key, so it stays
	 * in this list. An attribute with a null position makes the sort throw NullPointerException
	 * when the position is unboxed.
	 */
	public List<MetaClassAttribute> getSortedAttribsByPosition() {
		if (attribs == null)
			return Collections.emptyList();

		Stream<MetaClassAttribute> streamAttr = attribs.values().stream();
		if (isWithCompositeKey()) {
			streamAttr = streamAttr.filter(CHECK_PRIMARY_KEY.negate());
		}
		return streamAttr.sorted(Comparator.comparingInt(y -> y.getPosition()))
				.collect(Collectors.toList());
	}

	/**
	 * Returns the primary-key parts ordered by the number after the dot in their required code, so
	 * codes "P.2" and "P.1" come back as P.1 then P.2. The list is empty when the attribute map is
	 * null or fewer than two attributes match. The parse relies on CHECK_PRIMARY_KEY having
	 * already ensured that only digits follow the dot.
	 */
	public List<MetaClassAttribute> getCompositeKeyAttribs() {
		if (attribs == null || !isWithCompositeKey())
			return Collections.emptyList();

		return attribs.values().stream().filter(CHECK_PRIMARY_KEY)
				.sorted(Comparator.comparingInt(a -> Integer
						.parseInt(a.getRequired().substring(a.getRequired().indexOf(".") + 1)))).collect(Collectors.toList());
	}

	/**
	 * Matches a required code that is entirely "P." followed by one or more digits, such as "P.1"
	 * or "P.12". Pattern.matches needs the whole string to match, so "P." and "XP.1" fail; null is
	 * rejected before matching.
	 */
	private static final Predicate<? super MetaClassAttribute> CHECK_PRIMARY_KEY = a -> a.getRequired() != null
			&& Pattern.matches("P\\.(\\d+)$", a.getRequired());


	/**
	 * A composite key means at least two attributes pass CHECK_PRIMARY_KEY. Unlike the two list
	 * methods, this one does not check for a null attribute map and throws NullPointerException on
	 * it.
	 */
	public boolean isWithCompositeKey() {
		return attribs.values().stream().filter(CHECK_PRIMARY_KEY).count() > 1;
	}

	public void setTable(MetaClassTable table) {
		this.table = table;
	}

	public MetaClassTable getTable() {
		return table;
	}

	public void setAgregate(String aValue) {
		agregate = aValue;
	}

	public String getAgregate() {
		return agregate;
	}

	public void setViews(AdvancedHashMap<String, MetaView> views) {
		this.views = views;
	}

	public AdvancedHashMap<String, MetaView> getViews() {
		return views;
	}

	public void setMethods(AdvancedHashMap<String, MetaMethod> methods) {
		this.methods = methods;
	}

	public AdvancedHashMap<String, MetaMethod> getMethods() {
		return methods;
	}

	/**
	 * Builds "[id] name", dropping any part that is null or empty along with its space; id "12"
	 * and name "Doc" give "[12] Doc", and neither gives an empty string.
	 */
	public String toString() {
		String s = "";
		if (id != null && id.length() > 0) {
			s += "[" + id + "]";
		}

		if (name != null && name.length() > 0) {
			s += ((s.length() > 0) ? " " : "") + name;
		}
		return s;
	}

	public void setInputMask(String inputMask) {
		this.inputMask = inputMask;
	}

	public String getInputMask() {
		return inputMask;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setCriteriaId(String criteriaId) {
		this.criteriaId = criteriaId;
	}

	public String getCriteriaId() {
		return criteriaId;
	}

	public void setInitStateId(String initStateId) {
		this.initStateId = initStateId;
	}

	public String getInitStateId() {
		return initStateId;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setStates(Map<String, MetaState> states) {
		this.states = states;
	}

	public Map<String, MetaState> getStates() {
		return states;
	}

	public void setTransitions(Map<String, MetaTransition> transitions) {
		this.transitions = transitions;
	}

	public Map<String, MetaTransition> getTransitions() {
		return transitions;
	}

	/**
	 * The trigger flags use overloads of one name: the form with a boolean argument sets the flag
	 * and the form with no argument reads it.
	 */
	public void hasInsertTriggers(boolean hasInsertTriggers) {
		this.hasInsertTriggers = hasInsertTriggers;
	}

	public boolean hasInsertTriggers() {
		return hasInsertTriggers;
	}

	public void hasUpdateTriggers(boolean hasUpdateTriggers) {
		this.hasUpdateTriggers = hasUpdateTriggers;
	}

	public boolean hasUpdateTriggers() {
		return hasUpdateTriggers;
	}

	public void hasDeleteTriggers(boolean hasDeleteTriggers) {
		this.hasDeleteTriggers = hasDeleteTriggers;
	}

	public boolean hasDeleteTriggers() {
		return hasDeleteTriggers;
	}

	public void setNestedTable(String nestedTable) {
		this.nestedTable = nestedTable;
	}

	public String getNestedTable() {
		return nestedTable;
	}

	/**
	 * Reads the character at index 17, the eighteenth, of the short name; only "1" there gives
	 * true. A null short name, or one shorter than eighteen characters, gives false, so substring
	 * is never called out of range.
	 */
	public boolean isSysAttrsCached() {
		if (shortName != null && shortName.length() >= 18) {
			return "1".equals(shortName.substring(17, 18));
		}

		return false;
	}

	private String storageGroup;

	public String getStorageGroup() {
		return storageGroup;
	}

	public void setStorageGroup(String storageGroup) {
		this.storageGroup = storageGroup;
	}

	/**
	 * Both conditions must hold: the global ArchUtils.arcSectionsEnabled switch, and a storage
	 * group exactly equal to "PARTITION" in a case-sensitive comparison. The separate ormPartition
	 * flag plays no part here.
	 */
	public boolean isPartition() {
		return ArchUtils.arcSectionsEnabled
				&& "PARTITION".equals(storageGroup);
	}

	private boolean ormPartition;

	public boolean isOrmPartition() {
		return ormPartition;
	}

	public void setOrmPartition(boolean ormPartition) {
		this.ormPartition = ormPartition;
	}
}
