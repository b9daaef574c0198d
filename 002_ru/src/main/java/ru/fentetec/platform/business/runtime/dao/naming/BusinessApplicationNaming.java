/*
 * Declares an abstract lookup that maps a name to a string, plus constants holding a setting key
 * and a default implementation class name.
 */
package ru.fentetec.platform.business.runtime.dao.naming;

public abstract class BusinessApplicationNaming {

    public static final String CLASS_SETTING = "business-application.naming-class";

    public static final String DEFAULT_CLASS = "ru.fentetec.platform.business.runtime.dao.naming.BusinessApplicationMetaClassNamingImpl";

    public abstract String lookup(String name);

}
