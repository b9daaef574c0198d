/*
 * Metamodel record of an inheritance link from a child class to a parent class, with the distance
 * between them. All three fields take part in both equals and hashCode, so a relation compares by
 * its full value.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * метакласс "класс связей между классами"
 * 
 */
public class MetaClassRelation extends CoreObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * дочерний класс
	 */
	private MetaClass childClass;

	/**
	 * класс-родитель
	 */
	private MetaClass parentClass;

	/**
	 * дистанция наследования между классами
	 */
	private int distance;

	public MetaClass getChildClass() {
		return childClass;
	}

	public void setChildClass(MetaClass childClass) {
		this.childClass = childClass;
	}

	public MetaClass getParentClass() {
		return parentClass;
	}

	public void setParentClass(MetaClass parentClass) {
		this.parentClass = parentClass;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetaClassRelation) {
			MetaClassRelation other = (MetaClassRelation) obj;
			// distance is boxed and passed next to both classes, so it is part of the relation's
			// identity and not just attached data.
			return CoreObjectUtils.compositeEquals(childClass, parentClass,
					distance, other.childClass, other.parentClass,
					other.distance);
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, in the same order.
		return CoreObjectUtils
				.compositeHashCode(childClass, parentClass, distance);
	}

}
