/*
 * Declares read access to platform metadata: classes, methods, criteria and transitions, class
 * tables and their columns, and the criteria used for access by attribute. The connection comes in
 * through setConnection. Core1MetadataDao builds its cursors on the inherited connection, so it
 * must be set before any query method runs.
 */
package ru.fentetec.platform.securityadmin.dao;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import ru.fentetec.platform.core.model.MetaClass;
import ru.fentetec.platform.core.model.MetaClassTable;
import ru.fentetec.platform.core.model.MetaClassTableColumn;
import ru.fentetec.platform.core.model.MetaCriteria;
import ru.fentetec.platform.core.model.MetaCriteriaColumn;
import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.model.IMetaObject;

public interface IMetadataDao {

	void setConnection(Connection connection);
	String getSetting(String programUnit);
	IMetaObject getClass(String className) throws SecadminException;
	IMetaObject getMethod(String className, String methodName) throws SecadminException;
	IMetaObject getCriteria(String criteria) throws SecadminException;
	IMetaObject getTransition(String className, String transitionName) throws SecadminException;
	boolean isQualExists(String className, String qualName) throws SecadminException;
	String getColumn(String className, String sql) throws SecadminException;
	MetaClassTable getClassTable(String className) throws SecadminException;
	Collection<MetaClassTableColumn> getClassTableColumns(String className) throws SecadminException;
	IMetaObject getMethodById(String methodId) throws SecadminException;
	IMetaObject getCriteriaById(String methodId) throws SecadminException;
	IMetaObject getTransitionById(String transitionId) throws SecadminException;
	MetaCriteria findCriteriaForAccessByAttribute(String className) throws SecadminException;
	Collection<MetaCriteriaColumn> getCriteriaColumnsForAccessByAttribute(String className) throws SecadminException;
	Collection<MetaClass> findAccessClasses() throws SecadminException;
	
	/**
	 * Returns one page across all four kinds. In Core1MetadataDao, an empty whereClauseTypes means
	 * all kinds. sortBy must be classname, shortname or fullname and orderType asc or desc, case
	 * ignored; anything else raises SecadminException.
	 */
	Collection<IMetaObject> getObjects(Integer page, Integer size, List<String> searchFields, String searchText, 
		List<Integer> whereClauseTypes, String sortBy, String orderType) throws SecadminException;
}
