/*
 * Loads rows that pair a position in a method's host code (METHOD_ID, LINE, POS, SECTION) with a
 * position in line-based PLP code (PLP_LINE, PLP_POS) and a SRC_LINE. The rows come from a JSON
 * file or from the HOST2PLP table. All seven columns, including the PLP and source targets, sit in
 * the nested key, so the entity has no fields besides it. The createExtractor methods give
 * extractors whose extract() builds an entity from the extractor and returns its key together with
 * the entity.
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
 * Соответствие строк хост кода построчному PLP коду
 */
public class HOST2PLP implements IMetaObject<HOST2PLP.HOST2PLP$PK, HOST2PLP> {

	/**
	 * Every field is indexed separately with index = true. Because the target columns are also in
	 * the key, two rows with the same host position but different PLP positions get different
	 * keys.
	 */
	public class HOST2PLP$PK implements Serializable {
        /**
         * Идентификатор метода
         */
		@QuerySqlField(
			index = true,
            name = "METHOD_ID"
		)
		private String methodId;
        /**
         * Строка хост кода
         */
        @QuerySqlField(
                index = true,
                name = "LINE"
        )
        private Long line;
        /**
         * Позиция в строке хост кода
         */
        @QuerySqlField(
                index = true,
                name = "POS"
        )
        private Long pos;
        /**
         * Секция хост кода
         */
        @QuerySqlField(
                index = true,
                name = "SECTION"
        )
        private String section;
        /**
         * Строка построчного PLP кода
         */
        @QuerySqlField(
                index = true,
                name = "PLP_LINE"
        )
        private Long plpLine;
        /**
         * Позиция в строке PLP кода
         */
        @QuerySqlField(
                index = true,
                name = "PLP_POS"
        )
        private Long plpPos;
        /**
         * Строка исходного кода
         */
        @QuerySqlField(
                index = true,
                name = "SRC_LINE"
        )
        private Long srcLine;

        /**
         * Only METHOD_ID and SECTION are text; the five position columns are read with getLong.
         */
        public HOST2PLP$PK(MetaStreamExtractor extractor) throws Exception {        
            methodId = extractor.getString("METHOD_ID");
            line = extractor.getLong("LINE");
            pos = extractor.getLong("POS");
            section = extractor.getString("SECTION");
            plpLine = extractor.getLong("PLP_LINE");
            plpPos = extractor.getLong("PLP_POS");
            srcLine = extractor.getLong("SRC_LINE");
        }
	}

	/**
	 * Null if the no-argument constructor was used.
	 */
	private HOST2PLP$PK primaryKey;
		
	public HOST2PLP() {
		super();
	}	
	
	/**
	 * The key is built here with this entity as the enclosing instance that the inner key class
	 * requires.
	 */
	public HOST2PLP(MetaStreamExtractor extractor) throws Exception {
		super();

        this.primaryKey = new HOST2PLP$PK(extractor);
    }

	@Override
	public HOST2PLP$PK getKey() {
		return primaryKey;
	}
	
	@Override 
	public Class<?>[] getTypes() {
		// Key class, then entity class, in IMetaObject type parameter order.
		return new Class[] { HOST2PLP$PK.class, HOST2PLP.class };
	}

    @Override
    public JsonMetaStreamExtractor<HOST2PLP$PK, HOST2PLP> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<HOST2PLP$PK, HOST2PLP>(filePath) {
            @Override
            public Map.Entry<HOST2PLP$PK, HOST2PLP> extract() throws Exception {
            	// Here this is the JSON extractor itself, the source for all seven column values.
            	HOST2PLP c = new HOST2PLP(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<HOST2PLP$PK, HOST2PLP> createExtractor(Connection connection) throws Exception {
        // The default query loads the whole table. Custom SQL passed to the overload must supply
        // all seven column names the key constructor reads.
        return createExtractor(connection, "SELECT * FROM HOST2PLP");
    }

    @Override
    public DatabaseMetaStreamExtractor<HOST2PLP$PK, HOST2PLP> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<HOST2PLP$PK, HOST2PLP>(connection, sql) {
            @Override
            public Map.Entry<HOST2PLP$PK, HOST2PLP> extract() throws Exception {
            	// Builds one entity per call, keyed by its full seven-column key.
            	HOST2PLP c = new HOST2PLP(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
