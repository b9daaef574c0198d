/*
 * Service interface for named StaticObject lookup and key/value put and delete, resolved once into
 * INSTANCE through ServiceUtils.
 */
package ru.fentetec.platform.core.container.dao;

import ru.fentetec.platform.core.container.orm.StaticObject;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public interface StaticObjectAccess {
	StaticObjectAccess INSTANCE = ServiceUtils.lookup(StaticObjectAccess.class);
	
	static StaticObjectAccess getInstance() {
		return INSTANCE;
	}
	
	StaticObject getStaticObject(String name);
	
    void put_static(String key, String value);
    void del_static(String key);
}
