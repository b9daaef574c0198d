/*
 * Metamodel record of per-class settings: an edit-mapping method, a second mapping method and an
 * object-source marker, all kept as Strings. It is keyed by the owner class id, which getId
 * returns, so it has no separate id field.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;

public class MetaEdocClass extends StandardCoreObject {

	private static final long serialVersionUID = 1L;

	/**
	 * идентификатор класса
	 */
	private String ownerClassId;

	/**
	 * метод для отображения класса на клиенте
	 */
	private String clsEdtMapMeth;

	/**
	 * имеет ли объект источник
	 */
	private String objSource;

	private String clsFrmMapMeth;

	@Override
	public String getId() {
		// Shares its id with the owner class, so setOwnerClassId also changes the value reported
		// here.
		return ownerClassId;
	}

	public String getOwnerClassId() {
		return ownerClassId;
	}

	public void setOwnerClassId(String ownerClassId) {
		this.ownerClassId = ownerClassId;
	}

	public void setClsEdtMapMeth(String clsEdtMapMeth) {
		this.clsEdtMapMeth = clsEdtMapMeth;
	}

	public String getClsEdtMapMeth() {
		return clsEdtMapMeth;
	}

	public void setObjSource(String objSource) {
		this.objSource = objSource;
	}

	public String getObjSource() {
		return objSource;
	}

	public void setClsFrmMapMeth(String clsFrmMapMeth) {
		this.clsFrmMapMeth = clsFrmMapMeth;
	}

	public String getClsFrmMapMeth() {
		return clsFrmMapMeth;
	}

}
