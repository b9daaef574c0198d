/*
 * Resolves a view id to a data source alias; CLASS_SETTING names the implementation class.
 */
package ru.fentetec.platform.business.runtime.dao;

public interface ViewDataSourceBinding {

	String CLASS_SETTING = "view.data-source-binding-class";

	String getViewDataSourceAlias(String v);

}
