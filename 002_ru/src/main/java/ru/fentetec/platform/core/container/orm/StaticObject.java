/*
 * Identifies an object by a string staticId paired with a MetaClass. Because getId returns
 * staticId, StandardCoreObject's equality and hashing compare only that string, never the meta
 * class.
 */
package ru.fentetec.platform.core.container.orm;

import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;

public class StaticObject extends StandardCoreObject {

    private static final long serialVersionUID = -2156792390713484773L;

	private String staticId;
	private MetaClass staticMetaClass;

	@Override
	public Object getId() {
		return staticId;
	}

	public String getStaticId() {
		return staticId;
	}

	public void setStaticId(String id) {
		this.staticId = id;
	}

	public MetaClass getStaticMetaClass() {
		return staticMetaClass;
	}

	public void setStaticMetaClass(MetaClass staticMetaClass) {
		this.staticMetaClass = staticMetaClass;
	}

}
