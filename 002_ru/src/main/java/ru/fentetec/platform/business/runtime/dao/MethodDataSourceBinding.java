/*
 * Resolves a method id to a data source alias; CLASS_SETTING names the implementation class.
 */
package ru.fentetec.platform.business.runtime.dao;

public interface MethodDataSourceBinding {

    String CLASS_SETTING = "method.data-source-binding-class";

    String getMethodDataSourceAlias(String v);

}
