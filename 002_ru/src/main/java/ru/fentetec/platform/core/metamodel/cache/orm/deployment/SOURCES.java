/*
 * Loads lines of stored source code from a JSON file or from the SOURCES table. Each row gives an
 * object NAME, its TYPE, a LINE number and the TEXT. All four columns, text included, sit in the
 * nested key, so each distinct line is its own key and the entity holds only that key. By default
 * the database load is limited to rows whose TYPE is 'VBSCRIPT'.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.deployment;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

/**
 * Исходный код
 */
public class SOURCES implements IMetaObject<SOURCES.SOURCES$PK, SOURCES> {

	/**
	 * The Java field sourceType maps to the SQL column TYPE, so the annotation name and the
	 * extractor label must both stay "TYPE".
	 */
	public class SOURCES$PK implements Serializable {
        /**
         * Название объекта
         */
		@QuerySqlField(
			index = true,
            name = "NAME"
		)
		private String name;
        /**
         * Тип объекта
         */
        @QuerySqlField(
                index = true,
                name = "TYPE"
        )
        private String sourceType;
        /**
         * Строка кода
         */
        @QuerySqlField(
                index = true,
                name = "LINE"
        )
        private Long line;
        /**
         * Содержимое строки
         */
        @QuerySqlField(
                index = true,
                name = "TEXT"
        )
        private String text;

        /**
         * Reads LINE as a Long and the other three columns as Strings.
         */
        public SOURCES$PK(MetaStreamExtractor extractor) throws Exception {        
            name = extractor.getString("NAME");
            sourceType = extractor.getString("TYPE");
            line = extractor.getLong("LINE");
            text = extractor.getString("TEXT");
        }
	}

	/**
	 * Null when built by the no-argument constructor.
	 */
	private SOURCES$PK primaryKey;
		
	public SOURCES() {
		super();
	}	
	
	/**
	 * Builds the inner key with this entity as its enclosing instance.
	 */
	public SOURCES(MetaStreamExtractor extractor) throws Exception {
		super();

        this.primaryKey = new SOURCES$PK(extractor);
    }

	@Override
	public SOURCES$PK getKey() {
		return primaryKey;
	}
	
	@Override 
	public Class<?>[] getTypes() {
		// Key class first, then entity class.
		return new Class[] { SOURCES$PK.class, SOURCES.class };
	}

    @Override
    public JsonMetaStreamExtractor<SOURCES$PK, SOURCES> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<SOURCES$PK, SOURCES>(filePath) {
            @Override
            public Map.Entry<SOURCES$PK, SOURCES> extract() throws Exception {
            	// Here this is the JSON extractor that supplies the four columns.
            	SOURCES c = new SOURCES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<SOURCES$PK, SOURCES> createExtractor(Connection connection) throws Exception {
        // Only VBSCRIPT rows are loaded by default. A caller that wants other types passes its own
        // SQL to the two-argument overload, which adds no filter of its own.
        return createExtractor(connection, "SELECT * FROM SOURCES WHERE TYPE = 'VBSCRIPT'");
    }

    @Override
    public DatabaseMetaStreamExtractor<SOURCES$PK, SOURCES> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<SOURCES$PK, SOURCES>(connection, sql) {
            @Override
            public Map.Entry<SOURCES$PK, SOURCES> extract() throws Exception {
            	// Builds one entity per call, keyed by name, type, line and text together.
            	SOURCES c = new SOURCES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
