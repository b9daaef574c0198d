/*
 * Turns deployment supply rows, read from a JSON file or from the DEPLOYMENT_SUPPLY table, into
 * key/entity pairs. All four columns live in the nested key, and the entity holds only that key.
 * The key fields are not indexed one by one; instead they form one ordered group index,
 * UNQ_DEPLOYMENT_SUPPLY, over DEP_ID, TAG, CID and NAME in that order. Each extractor's extract()
 * passes itself to the entity constructor and returns the entity's key with the entity.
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
 * Поставки развертывания
 */
public class DEPLOYMENT_SUPPLY implements IMetaObject<DEPLOYMENT_SUPPLY.DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY> {

	/**
	 * The group order values 1 to 4 fix the column order of the composite index. Changing an order
	 * value reorders the index, and a lookup on a leading prefix such as DEP_ID then TAG matches
	 * that order.
	 */
	public class DEPLOYMENT_SUPPLY$PK implements Serializable {
        /**
         * Идентификатор развертывания
         */
		@QuerySqlField(
			name = "DEP_ID",
			orderedGroups = {
				@QuerySqlField.Group(
					name = "UNQ_DEPLOYMENT_SUPPLY",
					order = 1
				)
			}
		)			
		private Long depId;
        /**
         * Тег
         */
        @QuerySqlField(
                name = "TAG",
                orderedGroups = {
                        @QuerySqlField.Group(
                                name = "UNQ_DEPLOYMENT_SUPPLY",
                                order = 2
                        )
                }
        )
        private String tag;
        /**
         * Идентификатор компоненты
         */
        @QuerySqlField(
                name = "CID",
                orderedGroups = {
                        @QuerySqlField.Group(
                                name = "UNQ_DEPLOYMENT_SUPPLY",
                                order = 3
                        )
                }
        )
        private String cid;
        /**
         * Название поставки
         */
        @QuerySqlField(
                name = "NAME",
                orderedGroups = {
                        @QuerySqlField.Group(
                                name = "UNQ_DEPLOYMENT_SUPPLY",
                                order = 4
                        )
                }
        )
        private String name;

        /**
         * Reads DEP_ID as a Long and the three text columns as Strings, using the same names as
         * the annotations.
         */
        public DEPLOYMENT_SUPPLY$PK(MetaStreamExtractor extractor) throws Exception {        
            depId = extractor.getLong("DEP_ID");
            tag = extractor.getString("TAG");
            cid = extractor.getString("CID");
            name = extractor.getString("NAME");
        }
	}

	/**
	 * Only state of the entity; null when built by the no-argument constructor.
	 */
	private DEPLOYMENT_SUPPLY$PK primaryKey;
		
	public DEPLOYMENT_SUPPLY() {
		super();
	}	
	
	/**
	 * The key is built inside this constructor because the inner key class needs this enclosing
	 * instance.
	 */
	public DEPLOYMENT_SUPPLY(MetaStreamExtractor extractor) throws Exception {
		super();

        this.primaryKey = new DEPLOYMENT_SUPPLY$PK(extractor);
    }

	@Override
	public DEPLOYMENT_SUPPLY$PK getKey() {
		return primaryKey;
	}
	
	@Override 
	public Class<?>[] getTypes() {
		// Key class first, then entity class, following the IMetaObject type parameter order.
		return new Class[] { DEPLOYMENT_SUPPLY$PK.class, DEPLOYMENT_SUPPLY.class };
	}

    @Override
    public JsonMetaStreamExtractor<DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY>(filePath) {
            @Override
            public Map.Entry<DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY> extract() throws Exception {
            	// Here this is the anonymous extractor, whose values feed the key constructor.
            	DEPLOYMENT_SUPPLY c = new DEPLOYMENT_SUPPLY(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY> createExtractor(Connection connection) throws Exception {
        // Loads every row of the table with SELECT *. The two-argument overload accepts any query
        // whose result supplies the four column names the key constructor reads.
        return createExtractor(connection, "SELECT * FROM DEPLOYMENT_SUPPLY");
    }

    @Override
    public DatabaseMetaStreamExtractor<DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY>(connection, sql) {
            @Override
            public Map.Entry<DEPLOYMENT_SUPPLY$PK, DEPLOYMENT_SUPPLY> extract() throws Exception {
            	// Same construction as the JSON path, so both sources yield pairs of the same
            	// shape.
            	DEPLOYMENT_SUPPLY c = new DEPLOYMENT_SUPPLY(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
