/*
 * Builds a Database from one configuration element; DatabaseUnit offers each element to every
 * registered factory and expects exactly one non-null result.
 */
package ru.fentetec.platform.core.dao;

import org.dom4j.Element;

import ru.fentetec.platform.core.dao.datasource.ConnectionFactory;
import ru.fentetec.platform.core.dao.datasource.DataSourceLookup;

public interface DatabaseFactory {

    Database create(Element domElement, DataSourceLookup dataSourceLookup, ConnectionFactory connectionFactory);

}
