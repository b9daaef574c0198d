/*
 * Holds the metadata of one model class: scalar settings, links to related meta objects, and owned
 * collections of attributes, table columns, criteria, methods, partitions, parts, indexes and
 * constraints. init seeds a fresh instance from its id and base class, and several id setters pass
 * values through Strings.toUpperCase. A group of boolean flags is stored as single characters
 * inside the shortName string: setters write a character at a fixed 1-based position and record
 * that position in appliedShortNameProperties, and getters read the character back. The add and
 * remove helpers update the owning collection and, for most child types, point the child back at
 * this class; list-backed collections must be supplied through their setters first, while the
 * attribute and column maps are created on first use.
 */
package ru.fentetec.platform.core.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.fentetec.platform.core.model.util.Strings;

public class MetaClass implements BaseMetaClass, IMetaDisplayName {
	
	/**
	 * Version id for Java serialization; fields marked transient below are skipped by it and come
	 * back as null, false or empty defaults after deserialization.
	 */
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String agregate;
	private Boolean autonomous;
	private String baseClassId;
	private Integer dataPrecision;
	private Integer dataPrecisionMin;
	private Integer dataSize;
	private String defaultValue;
	private Boolean hasInstances;
	private Boolean hasType;
	private String initStateId;
	private String inputMask;
	private String interface_;
	private Boolean isCollection;
	private boolean kernel;
	private String keyAttr;
	private String lobStorageGroup;
	private String maxValue;
	private String minValue;
	private Date modified;
	private String name;
	private String padChar;
	private Integer padLength;
	private String padStyle;
	private String dictionaryGroup;
	private String properties;

	private String shortName;
	private String storageGroup;
	private String tag;
	private String tempType;
	private String validatorId;
	/**
	 * Transient, so neither the cached value nor the annotation flag survives serialization.
	 */
	private transient Integer cached;
	private transient boolean cacheAnnotationPresence;

	private MetaCriteria criteria;
	private MetaEntity entity;
	private MetaMethod initMethod;
	private MetaClass parent;
	private MetaPartitioningProfile partitioningProfile;			
	private MetaClass targetClass;
	private MetaMethod trigger;

	/**
	 * String ids kept apart from the object references above; no code in this class keeps an id
	 * and its matching reference in step. Only some of these setters uppercase their value.
	 */
	private String criteriaId;
	private String entityId;
	private String initMethodId;
	private String parentClassId;
	private String partitioningProfileId;
	private String targetClassId;
	private String triggerMethodId;
	
	private MetaClassTable table;
	private List<MetaClassRelations> relations;
	private List<MetaClass> children;
	/**
	 * Keyed by each attribute's getAttrId value; stays null until setAttributes or the first add
	 * or remove.
	 */
	private Map<String, MetaClassAttribute> attributes;
	private List<MetaCriteria> criterias;
	private List<MetaIndex> indexes;
	private List<MetaConstraint> constraints;
	private List<MetaMethod> methods;
	private List<MetaClassPartition> partitions;
	private List<MetaClassPart> parts;
	/**
	 * Keyed by each column's getQual value and created lazily like the attribute map.
	 */
	private Map<String, MetaClassTableColumn> classTabColumns;
	
	/**
	 * Transient list that getAllAttrsShortNames recreates when it is null, including after
	 * deserialization.
	 */
	private transient List<String> allAttrsShortNames;
	private boolean existsNewAttr;
	
	private transient boolean dbiMode;
	private transient boolean mergeEntity;
	
	/**
	 * STRUCTURE classes get a fixed shortName template, which is what later lets the Boolean flag
	 * setters write into it; every other base class gets a new MetaEntity with id TYPE instead,
	 * which makes isEntityType true. The agregate mirrors STRUCTURE and REFERENCE and is cleared
	 * for anything else. Both checks use the argument as given rather than the uppercased field,
	 * so only exact uppercase values match, and a null baseClassId reaches the switch, which
	 * throws NullPointerException on a null string.
	 */
	public void init(String id, String baseClassId){
		setId(id);
		setBaseClassId(baseClassId);
		setHasInstances(false);
		if("STRUCTURE".equals(baseClassId)){
			setShortName("0000000000100000002000000");
		}
		else{
			MetaEntity entity = new MetaEntity();
			entity.setId("TYPE");
			setEntity(entity);
		}
		switch (baseClassId) {
		case "STRUCTURE":
			setAgregate("STRUCTURE");
			break;
		case "REFERENCE":
			setAgregate("REFERENCE");
			break;
		default:
			setAgregate(null);
			break;
		}
	}
	
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public void setId(String id) {
		// Stored uppercased, so getDeployClass, getIdentifier and getDisplayName all see the same
		// normalized id.
		this.id = Strings.toUpperCase(id);
	}
	
	public String getAgregate() {
		return agregate;
	}
	
	public void setAgregate(String agregate) {
		this.agregate = agregate;
	}
	
	public Boolean getAutonomous() {
		return autonomous;
	}
	
	public void setAutonomous(Boolean autonomous) {
		this.autonomous = autonomous;
	}
	
	/**
	 * Reads the autonomous field: only TRUE gives true, while null and FALSE both give false.
	 * setIsDictionary writes that same field, so the two names are two views of one value.
	 */
	public Boolean getIsDictionary(){
		return Boolean.TRUE.equals(getAutonomous());
	}
	public void setIsDictionary(boolean isDictionary){
		setAutonomous(isDictionary);
	}

	
	public String getBaseClassId() {
		return baseClassId;
	}
	
	public void setBaseClassId(String baseClassId) {
		this.baseClassId = Strings.toUpperCase(baseClassId);
	}

	
	public Integer getDataPrecision() {
		return dataPrecision;
	}
	
	public void setDataPrecision(Integer dataPrecision) {
		this.dataPrecision = dataPrecision;
	}

	
	public Integer getDataPrecisionMin() {
		return dataPrecisionMin;
	}
	
	public void setDataPrecisionMin(Integer dataPrecisionMin) {
		this.dataPrecisionMin = dataPrecisionMin;
	}

	
	public Integer getDataSize() {
		return dataSize;
	}
	
	public void setDataSize(Integer dataSize) {
		this.dataSize = dataSize;
	}


	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	
	public Boolean getHasInstances() {
		return hasInstances;
	}
	
	public void setHasInstances(Boolean hasInstances) {
		this.hasInstances = hasInstances;
	}

	
	public Boolean getHasType() {
		return hasType;
	}
	
	public void setHasType(Boolean hasType) {
		this.hasType = hasType;
	}

	
	public String getInitStateId() {
		return initStateId;
	}
	
	public void setInitStateId(String initStateId) {
		this.initStateId = Strings.toUpperCase(initStateId);
	}

	
	public String getInputMask() {
		return inputMask;
	}
	
	public void setInputMask(String inputMask) {
		this.inputMask = inputMask;
	}

	
	public String getInterface_() {
		return interface_;
	}
	
	public void setInterface_(String interface_) {
		this.interface_ = interface_;
	}

	
	public Boolean getIsCollection() {
		return isCollection;
	}
	
	public void setIsCollection(Boolean isCollection) {
		this.isCollection = isCollection;
	}

	
	public boolean getKernel() {
		return kernel;
	}
	
	public void setKernel(boolean kernel) {
		this.kernel = kernel;
	}

	
	public String getKeyAttr() {
		return keyAttr;
	}
	
	public void setKeyAttr(String keyAttributeId) {
		this.keyAttr = keyAttributeId;
	}

	
	public String getLobStorageGroup() {
		return lobStorageGroup;
	}
	
	public void setLobStorageGroup(String lobStorageGroup) {
		this.lobStorageGroup = Strings.toUpperCase(lobStorageGroup);
	}

	
	public String getMinValue() {
		return minValue;
	}
	
	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}
	
	public String getMaxValue() {
		return maxValue;
	}
	
	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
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
	
	public String getPadChar() {
		return padChar;
	}
	
	public void setPadChar(String padChar) {
		this.padChar = padChar;
	}
	
	public Integer getPadLength() {
		return padLength;
	}
	
	public void setPadLength(Integer padLength) {
		this.padLength = padLength;
	}
	
	public String getPadStyle() {
		return padStyle;
	}
	
	public void setPadStyle(String padStyle) {
		this.padStyle = padStyle;
	}
	
	public String getDictionaryGroup() {
		return dictionaryGroup;
	}

	public void setDictionaryGroup(String dictionaryGroup) {
		this.dictionaryGroup  = Strings.toUpperCase(dictionaryGroup);
	}
	
	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getShortName() {
		return shortName;
	}
	
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	/**
	 * Writes the flag at position 1, the first character of shortName; a null value leaves it as
	 * it was.
	 */
	public void setAccessInstance(Boolean  value){
		setShortName(accessInstancePosition, value);
	}
	
	/**
	 * Maps the character at position 1: "1" gives TRUE, "0" or any other non-blank character gives
	 * FALSE, and a space or a null shortName gives null, because trim turns either into an empty
	 * string.
	 */
	public Boolean getAccessInstance(){
		String strValue = getShortName(accessInstancePosition).trim();
		return strValue.isEmpty() ? null : "1".equals(strValue);
	}
	
	/**
	 * True only once a setter has actually written this position on this instance; a null value or
	 * an empty shortName records nothing.
	 */
	public boolean isAccessInstanceApplied() {
		return appliedShortNameProperties.contains(accessInstancePosition);
	}
	
	// 1-based positions of the flag characters inside shortName
	private static int logCollectionsPosition = 15;
	private static int logStateChangePosition = 11;
	private static int cacheSystemColumnsPosition = 18;
	private static int hasCachePosition = 16;
	private static int accessInstancePosition = 1;
	
	/**
	 * These positions have setters but no getters in this class.
	 */
	private static int hasCollectionsPosition = 2;
	private static int hasStatesPosition = 3;
	private static int hasParentPosition = 6;
	private static int hasChildrenPosition = 13;
	private static int hasStaticPosition = 14;
	private static int parentsCachedPosition = 17;
	private static int hasFuncAttrPosition = 21;
	private static int hasKeyAttrPosition = 22;
	private static int belongsToCollectionPosition = 24;

    
	/**
	 * Positions written since the object was created. The field is not transient, so it travels
	 * with the object, and the isXApplied checks read whichever set is currently installed.
	 */
	private Set<Integer> appliedShortNameProperties = new HashSet<>();

	public Set<Integer> getAppliedShortNameProperties() {
		return appliedShortNameProperties;
	}
	
	public void setAppliedShortNameProperties(Set<Integer> appliedShortNameProperties) {
		this.appliedShortNameProperties = appliedShortNameProperties;
	}
	
	public void setLogCollections(Boolean  value){
		setShortName(logCollectionsPosition, value);
	}
	
	public Boolean getLogCollections(){
		String strValue = getShortName(logCollectionsPosition).trim();
		return strValue.isEmpty() ? null : "1".equals(strValue);
	}

	public boolean isLogCollectionsApplied() {
		return appliedShortNameProperties.contains(logCollectionsPosition);
	}

	public void setLogStateChange(Boolean  value){
		setShortName(logStateChangePosition, value);
	}
	
	public Boolean getLogStateChange(){
		String strValue = getShortName(logStateChangePosition).trim();
		return strValue.isEmpty() ? null : "1".equals(strValue);
	}
	
	public boolean isLogStateChangeApplied() {
		return appliedShortNameProperties.contains(logStateChangePosition);
	}
	
	public void setCacheSystemColumns(Boolean  value){
		setShortName(cacheSystemColumnsPosition, value);
	}
	
	/**
	 * Writes position 16 (hasCachePosition), which is separate from position 18 used by the
	 * cacheSystemColumns getter and setter.
	 */
	public void setHasCacheColumns(Boolean  value){
		setShortName(hasCachePosition, value);
	}
	
	public Boolean getCacheSystemColumns(){
		String strValue = getShortName(cacheSystemColumnsPosition).trim();
		return strValue.isEmpty() ? null : "1".equals(strValue);
	}
	
	public boolean isCacheSystemColumnsApplied() {
		return appliedShortNameProperties.contains(cacheSystemColumnsPosition);
	}
	
	
	/**
	 * A null value means leave the flag untouched. When shortName is null or empty, nothing is
	 * written and the position is not recorded, so on classes whose init did not set a template
	 * every Boolean flag setter has no effect. TRUE becomes "1" and FALSE becomes "0".
	 */
	private void setShortName(int position, Boolean value) {
		if (value == null) return;

		if (shortName != null && !shortName.isEmpty()) {
			setShortName(position, Boolean.TRUE.equals(value) ? "1" : "0");
			return;
		}
		
	}
	
	/**
	 * Splices the value into the 1-based position, for example "abcde" with position 3 and "1"
	 * gives "ab" + "1" + "de" = "ab1de", then records the position. It needs a non-null shortName
	 * at least position characters long, otherwise substring throws. A value longer or shorter
	 * than one character changes the length and shifts every later position.
	 */
	protected void setShortName(int position, String value) {
		shortName = shortName.substring(0, position - 1) + value + shortName.substring(position);
		appliedShortNameProperties.add(position);
	}

	/**
	 * Returns the single character at the 1-based position, or an empty string when shortName is
	 * null. A position past the end throws StringIndexOutOfBoundsException.
	 */
	private String getShortName(int position) {
		return shortName != null ? shortName.substring(position - 1, position) : "";
	}
	
	public String getStorageGroup() {
		return storageGroup;
	}
	
	public void setStorageGroup(String storageGroup) {
		this.storageGroup = Strings.toUpperCase(storageGroup);
	}

	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}

	
	public String getTempType() {
		return tempType;
	}
	
	public void setTempType(String tempType) {
		this.tempType = tempType;
	}

	
	public String getValidatorId() {
		return validatorId;
	}
	
	public void setValidatorId(String validatorId) {
		this.validatorId = validatorId;
	}

	
	public MetaCriteria getCriteria() {
		return criteria;
	}
	
	public void setCriteria(MetaCriteria criteria) {
		this.criteria = criteria;
	}
	
	
	public MetaEntity getEntity() {
		return entity;
	}
	
	public void setEntity(MetaEntity entity) {
		this.entity = entity;
	}
	
	
	public MetaMethod getInitMethod() {
		return initMethod;
	}
	
	public void setInitMethod(MetaMethod initMethod) {
		this.initMethod = initMethod;
	}

	
	public MetaClass getParent() {
		return parent;
	}
	
	public void setParent(MetaClass parent) {
		this.parent = parent;
	}

	public List<MetaClass> getChildren() {
		return children;
	}
	
	public void setChildren(List<MetaClass> child) {
		this.children = child;
	}
	
	/**
	 * Requires setChildren to have supplied a list. It links the child back by setting its parent
	 * but does not detach the child from any earlier parent's list.
	 */
	public MetaClass addChild(MetaClass child) {
		getChildren().add(child);
		child.setParent(this);
		return child;
	}

	/**
	 * Clears the child's parent even when the child was not in this list.
	 */
	public MetaClass removeChild(MetaClass child) {
		getChildren().remove(child);
		child.setParent(null);

		return child;
	}

	
	public MetaPartitioningProfile getPartitioningProfile() {
		return partitioningProfile;
	}
	
	/**
	 * Keeps the profile's own class registry in step with this field. Old A and new B:
	 * A.removeClass(this) then B.addClass(this). Null to A: only addClass. A to null: only
	 * removeClass. When old and new are equal by Objects.equals, or both are null, neither method
	 * is called. The field is assigned last in every case.
	 */
	public void setPartitioningProfile(MetaPartitioningProfile partitioningProfile) {
		if(this.partitioningProfile != null && partitioningProfile == null){
			this.partitioningProfile.removeClass(this);
		}else if(this.partitioningProfile != null && !Objects.equals(this.partitioningProfile, partitioningProfile)){
			this.partitioningProfile.removeClass(this);
			partitioningProfile.addClass(this);
		} else if(this.partitioningProfile == null && partitioningProfile != null){
			partitioningProfile.addClass(this);
		}
		this.partitioningProfile = partitioningProfile;
	}
	
	public MetaClass getTargetClass() {
		return targetClass;
	}
	
	public void setTargetClass(MetaClass targetClass) {
		this.targetClass = targetClass;
	}

	
	public MetaMethod getTrigger() {
		return trigger;
	}
	
	public void setTrigger(MetaMethod trigger) {
		this.trigger = trigger;
	}

	public String getCriteriaId() {
		return criteriaId;
	}
	
	public void setCriteriaId(String criteriaId) {
		this.criteriaId = criteriaId;
	}

	
	public String getEntityId() {
		return entityId;
	}
	
	public void setEntityId(String entityId) {
		this.entityId = Strings.toUpperCase(entityId);
	}

	
	public String getInitMethodId() {
		return initMethodId;
	}
	
	public void setInitMethodId(String initMethodId) {
		this.initMethodId = initMethodId;
	}

	public String getParentClassId() {
		return parentClassId;
	}
	
	public void setParentClassId(String parentClassId) {
		this.parentClassId = Strings.toUpperCase(parentClassId);
	}

	
	public String getPartitioningProfileId() {
		return partitioningProfileId;
	}
	
	public void setPartitioningProfileId(String partitioningProfileId) {
		this.partitioningProfileId = Strings.toUpperCase(partitioningProfileId);
	}

	
	public String getTargetClassId() {
		return targetClassId;
	}
	
	public void setTargetClassId(String targetClassId) {
		this.targetClassId = Strings.toUpperCase(targetClassId);
	}

	
	public String getTriggerMethodId() {
		return triggerMethodId;
	}
	
	public void setTriggerMethodId(String triggerMethodId) {
		this.triggerMethodId = triggerMethodId;
	}


	/**
	 * May return null until setAttributes, addAttribute or removeAttribute has run.
	 */
	@Override
	public Map<String, MetaClassAttribute> getAttributes() {
		return attributes;
	}
	
	/**
	 * Creates an empty HashMap on first use so the add and remove helpers never see null.
	 */
	private Map<String, MetaClassAttribute> getAttributesWithInitialization() {
		if(attributes == null){
			setAttributes(new HashMap<>());
		}
		return getAttributes();
	}
	
	@Override
	public void setAttributes(Map<String, MetaClassAttribute> classAttributes) {
		this.attributes = classAttributes;
	}
	
	/**
	 * Duplicate ids are ignored. If the map already holds an entry for id "A1", that entry stays,
	 * and the argument is returned without being put in the map or linked to this class.
	 */
	@Override
	public MetaClassAttribute addAttribute(MetaClassAttribute attribute) {
		if(!getAttributesWithInitialization().containsKey(attribute.getAttrId())){
			attribute.setMetaClass(this);
			getAttributesWithInitialization().put(attribute.getAttrId(), attribute);
		}

		return attribute;
	}

	/**
	 * Removes whatever entry is stored under the argument's id, even when it is a different
	 * object, then clears the argument's back-link.
	 */
	public MetaClassAttribute removeAttribute(MetaClassAttribute attribute) {
		getAttributesWithInitialization().remove(attribute.getAttrId());
		attribute.setMetaClass(null);

		return attribute;
	}

	
	public List<MetaIndex> getIndexes() {
		return indexes;
	}
	
	public void setIndexes(List<MetaIndex> indexes) {
		this.indexes = indexes;
	}
	
	/**
	 * Needs the list set beforehand. Indexes get no back-link, and duplicates are allowed; remove
	 * drops only the first equal element.
	 */
	public MetaIndex addIndex(MetaIndex index) {
		getIndexes().add(index);

		return index;
	}
	
	public MetaIndex removeIndex(MetaIndex index) {
		getIndexes().remove(index);

		return index;
	}

	
	public List<MetaConstraint> getConstraints() {
		return constraints;
	}
	
	public void setConstraints(List<MetaConstraint> constraints) {
		this.constraints = constraints;
	}

	/**
	 * Same contract as the index helpers: a pre-set list, no back-link, and removal of the first
	 * equal element.
	 */
	public MetaConstraint addConstraints(MetaConstraint constraint) {
		getConstraints().add(constraint);

		return constraint;
	}

	public MetaConstraint removeConstraint(MetaConstraint constraint) {
		getConstraints().remove(constraint);

		return constraint;
	}

	
	public List<MetaClassPartition> getPartitions() {
		return partitions;
	}
	
	public void setPartitions(List<MetaClassPartition> partitions) {
		this.partitions = partitions;
	}
	
	/**
	 * Requires a pre-set list and points the partition back at this class.
	 */
	public MetaClassPartition addPartition(MetaClassPartition partition) {
		getPartitions().add(partition);
		partition.setMetaClass(this);

		return partition;
	}

	public MetaClassPartition removePartition(MetaClassPartition partition) {
		getPartitions().remove(partition);
		partition.setMetaClass(null);

		return partition;
	}

	
	public List<MetaClassPart> getParts() {
		return parts;
	}
	
	public void setParts(List<MetaClassPart> parts) {
		this.parts = parts;
	}
	
	/**
	 * Requires a pre-set list; the part's link back here is set through setBaseClass.
	 */
	public MetaClassPart addPart(MetaClassPart part) {
		getParts().add(part);
		part.setBaseClass(this);

		return part;
	}

	public MetaClassPart removePart(MetaClassPart part) {
		getParts().remove(part);
		part.setBaseClass(null);

		return part;
	}

	
	public MetaClassTable getTable() {
		return table;
	}
	
	public void setTable(MetaClassTable classTable) {
        table = classTable;
	}

	
	public Map<String, MetaClassTableColumn> getClassTabColumns() {
		return classTabColumns;
	}
	
	private Map<String, MetaClassTableColumn> getClassTabColumnsWithInitialization() {
		if(classTabColumns == null){
			setClassTabColumns(new HashMap<>());
		}
		return getClassTabColumns();
	}
	
	public void setClassTabColumns(Map<String, MetaClassTableColumn> tableColumns) {
		this.classTabColumns = tableColumns;
	}
	
	/**
	 * A second column with the same qual replaces the first in the map without clearing the first
	 * column's back-link, unlike addAttribute, which keeps the existing entry.
	 */
	public MetaClassTableColumn addTableColumn(MetaClassTableColumn tableColumn) {
		getClassTabColumnsWithInitialization().put(tableColumn.getQual(), tableColumn);
		tableColumn.setMetaClass(this);

		return tableColumn;
	}

	/**
	 * Removes by qual and clears the argument's link even if the map held another column under
	 * that key.
	 */
	public MetaClassTableColumn removeTableColumn(MetaClassTableColumn tableColumn) {
		getClassTabColumnsWithInitialization().remove(tableColumn.getQual());
		tableColumn.setMetaClass(null);

		return tableColumn;
	}

	
	public List<MetaCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<MetaCriteria> criterias) {
		this.criterias = criterias;
	}

	/**
	 * Works on the criterias list, which is separate from the single criteria reference, and
	 * requires that list to be set first.
	 */
	public MetaCriteria addCriteria(MetaCriteria criteria) {
		getCriterias().add(criteria);
		criteria.setMetaClass(this);

		return criteria;
	}

	public MetaCriteria removeCriteria(MetaCriteria criteria) {
		getCriterias().remove(criteria);
		criteria.setMetaClass(null);

        return criteria;
	}


	public List<MetaMethod> getMethods() {
		return methods;
	}
	
	public void setMethods(List<MetaMethod> methods) {
		this.methods = methods;
	}

	/**
	 * Requires a pre-set list and links the method back to this class.
	 */
	public MetaMethod addMethod(MetaMethod method) {
		getMethods().add(method);
		method.setMetaClass(this);

		return method;
	}

	public MetaMethod removeMethod(MetaMethod method) {
		getMethods().remove(method);
		method.setMetaClass(null);

		return method;
	}


	/**
	 * The deploy name is simply the uppercased id.
	 */
	@Override
	public String getDeployClass() {
		return getId();
	}
	
	/**
	 * True only when hasInstances is TRUE and tempType is "D" or "P". For example, hasInstances
	 * TRUE with tempType "P" gives true, and tempType "X" gives false. init sets hasInstances to
	 * false, so a freshly initialized class is not temporary.
	 */
	public boolean isTemporary(){
		if(getHasInstances() && ("D".equals(tempType) || "P".equals(tempType))){
			return true;
		}
		return false;
	}
	
	/**
	 * Matches three storage group values; the protected variant below leaves out PRT_PROF.
	 */
	public boolean isPartitionedStorageGroup(){
		if("PARTITION".equals(storageGroup) || "PART_VIEW".equals(storageGroup) || "PRT_PROF".equals(storageGroup)){
			return true; 
		}
		return false;
	}
	
	protected boolean isPartitionedNotProfileStorageGroup(){
		if("PARTITION".equals(storageGroup) || "PART_VIEW".equals(storageGroup)){
			return true; 
		}
		return false;
	}
	
	protected boolean isBaseClassIdStructure(){
        return "STRUCTURE".equals(baseClassId);
	}
	
	/**
	 * False when no entity is set; after init with a base class other than STRUCTURE it is true.
	 */
	protected boolean isEntityType(){
		return getEntity() != null ? "TYPE".equals(getEntity().getId()) : false;
	}
	
	protected boolean isArgregateVariant(){
        return "VARIANT".equals(getAgregate());
	}

	/**
	 * Pairs the MetaClass type with the id; the annotation silences the raw generic construction.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Identifier getIdentifier() {
		return new Identifier(MetaClass.class, getId());
	}


	/**
	 * Plain flag that is not stored in shortName; it defaults to false.
	 */
	private boolean onlySpecialProperties = false;
	
	public void setOnlySpecialProperties(boolean onlySpecialProperties) {
		this.onlySpecialProperties = onlySpecialProperties;
	}
	
	public boolean isOnlySpecialProperties() {
		return onlySpecialProperties;
	}

	
	/**
	 * Defaults to true unless a caller turns it off.
	 */
	private boolean updateRecordClasses = true;

	public boolean isUpdateRecordClasses() {
		return updateRecordClasses;
	}

	public void setUpdateRecordClasses(boolean updateRecordClasses) {
		this.updateRecordClasses = updateRecordClasses;
	}
	
	public boolean isReference(){
        return "REFERENCE".equals(getAgregate());
	}

	/**
	 * Wraps the id in brackets, so id "ABC" gives "[ABC]".
	 */
	@Override
	public String getDisplayName() {
		return new StringBuilder("[").append(getId()).append("]").toString();
	}

	public Integer getCached() {
		return cached;
	}

	public void setCached(Integer cached) {
		this.cached = cached;
	}

	public boolean isCacheAnnotationPresence() {
		return cacheAnnotationPresence;
	}

	public void setCacheAnnotationPresence(boolean cacheAnnotationPresence) {
		this.cacheAnnotationPresence = cacheAnnotationPresence;
	}

	/**
	 * Lazily creates an empty list so callers can append without a null check.
	 */
	public List<String> getAllAttrsShortNames() {
		if (allAttrsShortNames == null) {
			allAttrsShortNames = new ArrayList<>();
		}
		return allAttrsShortNames;
	}
	public void setAllAttrsShortNames(List<String> allAttrsShortNames) {
		this.allAttrsShortNames = allAttrsShortNames;
	}

	public boolean isExistsNewAttr() {
		return existsNewAttr;
	}

	public void setExistsNewAttr(boolean exitsNewAttr) {
		this.existsNewAttr = exitsNewAttr;
	}

	public boolean isDbiMode() {
		return dbiMode;
	}

	public void setDbiMode(boolean dbiMode) {
		this.dbiMode = dbiMode;
	}
	
	public void setRelations(List<MetaClassRelations> relations){
		this.relations = relations;
	}
	
	public List<MetaClassRelations> getRelations(){
		return this.relations;
	}

    public void setMergeEntity(boolean mergeEntity) {
        this.mergeEntity = mergeEntity;
    }

    public boolean isMergeEntity() {
        return mergeEntity;
    }
    
    /**
     * The boolean setters below autobox and go through the Boolean overload, so they silently do
     * nothing while shortName is null or empty.
     */
    public void setHasCollections(boolean value) {
	  setShortName(hasCollectionsPosition, value);
	}
	
    /**
     * The String argument goes straight to the splice, which skips the null and empty check;
     * shortName must already be non-null.
     */
    public void setHasStates(String value) {
	  setShortName(hasStatesPosition, value);
	}

    public void setHasParent(boolean value) {
	  setShortName(hasParentPosition, value);
	}

    public void setHasChildren(boolean value) {
	  setShortName(hasChildrenPosition, value);
	}

    public void setHasStatic(boolean value) {
	  setShortName(hasStaticPosition, value);
	}
    
	public void setHasFuncAttr(boolean value) {
	  setShortName(hasFuncAttrPosition, value);
	}

	/**
	 * Derives the flag from keyAttr, so it must run after setKeyAttr: "ID" gives "1", while null
	 * or "" gives "0".
	 */
	public void setHasKeyAttr() {
	  setShortName(hasKeyAttrPosition, getKeyAttr() != null && !getKeyAttr().isEmpty());
	}

    /**
     * Like setHasStates, this writes the given text directly at position 24.
     */
    public void setBelongsToCollection(String value) {
	  setShortName(belongsToCollectionPosition, value);
	}

    public void setParentsCached(boolean value) {
	  setShortName(parentsCachedPosition, value);
	}

}
