/*
 * Describes one column of a view: display settings such as width, alignment, visibility and
 * ordering kept as raw strings, plus links to reference views and classes. Two columns are equal
 * when they share the owner view and qual, so qual acts as the column's key within its view; every
 * other field, position included, is ignored by equals and hashCode. isNvarchar2 reads the base
 * class id to spot the national string types.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * Колонка мета-представления.
 */
public class MetaViewColumn extends CoreObject implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Part of the identity used by equals and hashCode, together with qual.
	 */
	private MetaView ownerView;
	/**
	 * Primitive, so an unset position reads as 0 and cannot be told apart from an explicit 0.
	 */
	private int position;
	private String name;
	private String width;
	private String align;
	private String qual;
	private String baseClassId;
	private String alias;
	/**
	 * Flags such as unvisible, sizeable and editable stay as the strings given to the setters;
	 * nothing in this class turns them into booleans.
	 */
	private String unvisible;
	private String sizeable;
	private String editable;
	private String fetchStyle;
	private String accessCheck;
	private String orderByPos;
	private String orderByType;
	private String toolTip;
	private String filterRequired;
	private String hint;
	private String logging;
	private String dataSource;

	/**
	 * Nullable, so a missing precision is null rather than 0.
	 */
	private Integer dataPrecision;
	private Integer sourceDataPrecision;


	private String referenceId;
	private String referenceType;
	private String referenceCondition;
	private MetaView referenceView;

	private MetaClass referenceClass;
	private MetaClass targetClass;

	public MetaView getOwnerView() {
		return ownerView;
	}

	public void setOwnerView(MetaView ownerView) {
		// Changing the owner view or qual changes equals and hashCode, so set both before the
		// column goes into a HashSet or serves as a HashMap key, or lookups will miss it.
		this.ownerView = ownerView;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getQual() {
		return qual;
	}

	public void setQual(String qual) {
		// Two columns of one view with the same qual are treated as the same column by any
		// collection that relies on equals.
		this.qual = qual;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getBaseClassId() {
		return baseClassId;
	}

	public void setBaseClassId(String baseClassId) {
		this.baseClassId = baseClassId;
	}

	public String getFetchStyle() {
		return fetchStyle;
	}

	public void setFetchStyle(String fetchStyle) {
		this.fetchStyle = fetchStyle;
	}

	public String getAccessCheck() {
		return accessCheck;
	}

	public void setAccessCheck(String accessCheck) {
		this.accessCheck = accessCheck;
	}

	public String getFilterRequired() {
		return filterRequired;
	}

	public void setFilterRequired(String filterRequired) {
		this.filterRequired = filterRequired;
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	public String getSizeable() {
		return sizeable;
	}

	public void setSizeable(String sizeable) {
		this.sizeable = sizeable;
	}

	public String getUnvisible() {
		return unvisible;
	}

	public void setUnvisible(String unvisible) {
		this.unvisible = unvisible;
	}

	public MetaClass getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(MetaClass targetClass) {
		this.targetClass = targetClass;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public String getReferenceType() {
		return referenceType;
	}

	public void setReferenceType(String referenceType) {
		this.referenceType = referenceType;
	}

	public MetaView getReferenceView() {
		return referenceView;
	}

	public void setReferenceView(MetaView referenceView) {
		this.referenceView = referenceView;
	}

	public MetaClass getReferenceClass() {
		return referenceClass;
	}

	public void setReferenceClass(MetaClass referenceClass) {
		this.referenceClass = referenceClass;
	}

	public String getReferenceCondition() {
		return referenceCondition;
	}

	public void setReferenceCondition(String referenceCondition) {
		this.referenceCondition = referenceCondition;
	}

	public String getOrderByPos() {
		return orderByPos;
	}

	public void setOrderByPos(String orderByPos) {
		this.orderByPos = orderByPos;
	}

	public String getOrderByType() {
		return orderByType;
	}

	public void setOrderByType(String orderByType) {
		this.orderByType = orderByType;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getEditable() {
		return editable;
	}

	public void setEditable(String editable) {
		this.editable = editable;
	}

	public String getLogging() {
		return logging;
	}

	public void setLogging(String logging) {
		this.logging = logging;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public Integer getDataPrecision() {
		return dataPrecision;
	}

	public void setDataPrecision(Integer dataPrecision) {
		this.dataPrecision = dataPrecision;
	}

	public void setSourceDataPrecision(Integer sourceDataPrecision) {
		this.sourceDataPrecision = sourceDataPrecision;
	}

	public Integer getSourceDataPrecision() {
		return sourceDataPrecision;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetaViewColumn) {
			MetaViewColumn other = (MetaViewColumn) obj;
			// Position, name and the rest are not compared, so List.contains or remove on a view's
			// column list matches any column with the same owner view and qual.
			return CoreObjectUtils.compositeEquals(ownerView, qual, other.ownerView, other.qual);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, keeping equal columns in the same hash
		// bucket.
		return CoreObjectUtils.compositeHashCode(ownerView, qual);
	}

	/**
	 * Проверяет является ли тип nvarchar2 (или nmemo) или нет
	 *
	 * @return true - это nvarchar2 (nmemo), false - нет
	 */
	public boolean isNvarchar2() {
		// Exact, case-sensitive match on "NSTRING" or "NMEMO"; a null or lower-case id gives
		// false.
		return this.baseClassId != null && (this.baseClassId.equals("NSTRING") || this.baseClassId.equals("NMEMO"));
	}
}
