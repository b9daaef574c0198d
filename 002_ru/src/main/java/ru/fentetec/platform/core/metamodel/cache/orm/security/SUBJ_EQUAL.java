/*
 * Turns each SUBJ_EQUAL row, from a JSON source or an SQL query, into a cache entry keyed by
 * SUBJ_ID and EQUAL_ID. OWNER_ID is the only value field. The entity constructor builds the key
 * and then reads OWNER_ID from the same extractor. Each extractor factory returns a subclass whose
 * extract() builds the entity from the extractor itself and returns the entity's key paired with
 * it.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.security;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class SUBJ_EQUAL implements IMetaObject<SUBJ_EQUAL.SUBJ_EQUAL$PK, SUBJ_EQUAL> {
    /**
     * Primary key for {@link SUBJ_EQUAL}.
     */
    public class SUBJ_EQUAL$PK implements Serializable {
        /**
         * Constructor.
         */
        public SUBJ_EQUAL$PK(MetaStreamExtractor extractor) throws Exception {
            this.subjId = extractor.getString("SUBJ_ID");
            this.equalId = extractor.getString("EQUAL_ID");
        }

        /**
         * Both key columns belong to two composite groups with opposite orders: PK_SUBJ_EQUAL runs
         * (SUBJ_ID, EQUAL_ID) and IDX_SE_EQUAL_SUBJ runs (EQUAL_ID, SUBJ_ID). A lookup starting
         * from either column therefore has an index whose leading column it matches.
         */
        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_SE_EQUAL_SUBJ", order = 2),
                @QuerySqlField.Group(name = "PK_SUBJ_EQUAL", order = 1)
        })
        private java.lang.String subjId;

        @QuerySqlField(name = "EQUAL_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_SE_EQUAL_SUBJ", order = 1),
                @QuerySqlField.Group(name = "PK_SUBJ_EQUAL", order = 2)
        })
        private java.lang.String equalId;
    }

    /**
     * Primary key.
     */
    private SUBJ_EQUAL$PK primaryKey;

    /**
     * Carried in the value only and in no index group.
     */
    @QuerySqlField(name = "OWNER_ID")
    private java.lang.String ownerId;

    /**
     * Constructor.
     */
    public SUBJ_EQUAL() {
        // No-op.
    }

    /**
     * Constructor.
     */
    public SUBJ_EQUAL(MetaStreamExtractor extractor) throws Exception {
        // Reads SUBJ_ID, EQUAL_ID, then OWNER_ID by name, so custom SQL for createExtractor must
        // yield all three. A failing getString propagates out of extract().
        this.primaryKey = new SUBJ_EQUAL$PK(extractor);
        this.ownerId = extractor.getString("OWNER_ID");
    }


    @Override
    public SUBJ_EQUAL$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class<?>[]{
                SUBJ_EQUAL$PK.class,
                SUBJ_EQUAL.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<SUBJ_EQUAL$PK, SUBJ_EQUAL> createExtractor(String jsonPath) throws Exception {
        return new JsonMetaStreamExtractor<SUBJ_EQUAL$PK, SUBJ_EQUAL>(jsonPath) {
            @Override
            public Map.Entry<SUBJ_EQUAL$PK, SUBJ_EQUAL> extract() throws Exception {
                // The extractor itself is the MetaStreamExtractor the entity reads from, and T2
                // pairs the resulting key with the entity.
                SUBJ_EQUAL entity = new SUBJ_EQUAL(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<SUBJ_EQUAL$PK, SUBJ_EQUAL> createExtractor(Connection connection) throws Exception {
        return createExtractor(connection, "SELECT * FROM SUBJ_EQUAL");
    }

    @Override
    public DatabaseMetaStreamExtractor<SUBJ_EQUAL$PK, SUBJ_EQUAL> createExtractor(Connection conn, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<SUBJ_EQUAL$PK, SUBJ_EQUAL>(conn, sql) {
            @Override
            public Map.Entry<SUBJ_EQUAL$PK, SUBJ_EQUAL> extract() throws Exception {
                SUBJ_EQUAL entity = new SUBJ_EQUAL(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }
}
