/*
 * Reads a named counter value, either from a JSON file or by drawing the next value of the
 * database sequence SEQ_ID. Only SEQ_NAME forms the key; SEQ_COUNT is a field of the entity
 * itself. extract() builds the entity from the extractor and returns its key with the entity.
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
 * Генератор уникальных идентификаторов.
 */
public class SEQUENCE implements IMetaObject<SEQUENCE.SEQUENCE$PK, SEQUENCE> {

	public class SEQUENCE$PK implements Serializable {
        /**
         * Название последовательности
         */
		@QuerySqlField(
			index = true,
            name = "SEQ_NAME"
		)
		private String seqName;

        /**
         * Reads the single key column.
         */
        public SEQUENCE$PK(MetaStreamExtractor extractor) throws Exception {        
            seqName = extractor.getString("SEQ_NAME");
        }
	}

	/**
	 * Set only by the extractor constructor; null when the no-argument constructor is used, and
	 * then seqCount is null too.
	 */
	private SEQUENCE$PK primaryKey;
    /**
     * Значение счетчика
     */
    @QuerySqlField(
        index = true,
        name = "SEQ_COUNT"
    )
    private Long seqCount;
		
	public SEQUENCE() {
		super();
	}	
	
	public SEQUENCE(MetaStreamExtractor extractor) throws Exception {
		super();

        this.primaryKey = new SEQUENCE$PK(extractor);

        // SEQ_COUNT is read into the entity rather than the key. Entries with the same SEQ_NAME
        // therefore share a key and differ only in this value.
        this.seqCount = extractor.getLong("SEQ_COUNT");
	}

	@Override
	public SEQUENCE$PK getKey() {
		return primaryKey;
	}
	
	@Override 
	public Class<?>[] getTypes() {
		return new Class[] { SEQUENCE$PK.class, SEQUENCE.class };
	}

    @Override
    public JsonMetaStreamExtractor<SEQUENCE$PK, SEQUENCE> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<SEQUENCE$PK, SEQUENCE>(filePath) {
            @Override
            public Map.Entry<SEQUENCE$PK, SEQUENCE> extract() throws Exception {
            	SEQUENCE c = new SEQUENCE(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<SEQUENCE$PK, SEQUENCE> createExtractor(Connection connection) throws Exception {
        // Returns one row: the literal name 'SEQ_ID' and the next value of sequence SEQ_ID from
        // DUAL. Each run advances the sequence. If NEXTVAL yields 1001, the entry has key "SEQ_ID"
        // and seqCount 1001, and the next run gives a new value.
        return createExtractor(connection, "select 'SEQ_ID' as SEQ_NAME, SEQ_ID.NEXTVAL as SEQ_COUNT from DUAL");
    }

    @Override
    public DatabaseMetaStreamExtractor<SEQUENCE$PK, SEQUENCE> createExtractor(Connection connection, String sql) {
        return new DatabaseMetaStreamExtractor<SEQUENCE$PK, SEQUENCE>(connection, sql) {
            @Override
            public Map.Entry<SEQUENCE$PK, SEQUENCE> extract() throws Exception {
            	// Here this is the database extractor over the query's single-row result.
            	SEQUENCE c = new SEQUENCE(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
