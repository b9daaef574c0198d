/*
 * Builds a SimpleDatabase from a <database> element whose data-source child names the DataSource
 * in its trimmed text. Returning null when that child is absent leaves the element to other
 * factories.
 */
package ru.fentetec.platform.core.dao;

import org.dom4j.Element;

import ru.fentetec.platform.core.dao.datasource.ConnectionFactory;
import ru.fentetec.platform.core.dao.datasource.DataSourceLookup;

public class SimpleDatabaseFactory implements DatabaseFactory {

	@Override
	public Database create(Element dbElement, DataSourceLookup dataSourceLookup, ConnectionFactory connectionFactory) {
        SimpleDatabase db = new SimpleDatabase();
        Element el = dbElement.element("data-source");
        if (el == null) return null;
        db.setDataSource(dataSourceLookup.getDataSource(el.getTextTrim()));
    	// parseBoolean yields true only for "true" in any letter case, so a missing or misspelled
    	// attribute means the database is writable.
    	db.setReadOnly(Boolean.parseBoolean(el.attributeValue("read-only")));
    	db.setConnectionReleaseMode(ConnectionReleaseMode.parse(el.attributeValue("connection-release-mode")));
    	db.setConnectionFactory(connectionFactory);
    	return db;
	}

}
