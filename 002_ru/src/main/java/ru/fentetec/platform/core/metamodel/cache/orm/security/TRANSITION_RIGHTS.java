/*
 * Turns each TRANSITION_RIGHTS row, from a JSON source or an SQL query, into a cache entry whose
 * key holds OBJ_ID, SUBJ_ID and CLASS_ID. The entity has no fields beyond its key, so the cached
 * value holds nothing the key does not. Both extractor factories return a subclass whose extract()
 * builds the entity from the extractor itself and pairs the entity's key with it. The factories
 * use no instance state, so a no-arg instance serves for creating them.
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

public class TRANSITION_RIGHTS implements IMetaObject<TRANSITION_RIGHTS.TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS> {
    /**
     * Primary key for {@link TRANSITION_RIGHTS}.
     */
    public class TRANSITION_RIGHTS$PK implements Serializable {
        /**
         * The composite PK_TR_OBJ_ID_SUBJ_ID_CLASS_ID orders the columns OBJ_ID, SUBJ_ID,
         * CLASS_ID. OBJ_ID leads it and has no separate index, while SUBJ_ID and CLASS_ID each get
         * a single-column index for lookups that do not start with OBJ_ID.
         */
        @QuerySqlField(name = "OBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_TR_OBJ_ID_SUBJ_ID_CLASS_ID", order = 1)
        })
        private java.lang.String objId;

        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_TRANSITION_RIGHTS_SUBJ_ID", order = 1),
                @QuerySqlField.Group(name = "PK_TR_OBJ_ID_SUBJ_ID_CLASS_ID", order = 2)
        })
        private java.lang.String subjId;

        @QuerySqlField(name = "CLASS_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_TRANSITION_RIGHTS_CLASS_ID", order = 1),
                @QuerySqlField.Group(name = "PK_TR_OBJ_ID_SUBJ_ID_CLASS_ID", order = 3)
        })
        private java.lang.String classId;

        /**
         * Constructor.
         */
        public TRANSITION_RIGHTS$PK(MetaStreamExtractor extractor) throws Exception {
            // Columns are read by name, so SQL passed to createExtractor must return all three. An
            // exception here propagates through the entity constructor and extract().
            this.objId = extractor.getString("OBJ_ID");
            this.subjId = extractor.getString("SUBJ_ID");
            this.classId = extractor.getString("CLASS_ID");
        }

    }

    /**
     * Primary key.
     */
    private TRANSITION_RIGHTS$PK primaryKey;

    /**
     * Constructor.
     */
    public TRANSITION_RIGHTS() {
    }

    /**
     * Constructor.
     */
    public TRANSITION_RIGHTS(MetaStreamExtractor extractor) throws Exception {
        // The key is the entity's only state, and getKey returns this same object.
        this.primaryKey = new TRANSITION_RIGHTS$PK(extractor);
    }


    @Override
    public TRANSITION_RIGHTS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class<?>[]{
                TRANSITION_RIGHTS$PK.class,
                TRANSITION_RIGHTS.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS> createExtractor(String jsonPath) throws Exception {
        return new JsonMetaStreamExtractor<TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS>(jsonPath) {
            @Override
            public Map.Entry<TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS> extract() throws Exception {
                TRANSITION_RIGHTS entity = new TRANSITION_RIGHTS(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS> createExtractor(Connection connection) throws Exception {
        // Loads the whole table through the SQL overload, so both database paths share one
        // extract().
        return createExtractor(connection, "SELECT * FROM TRANSITION_RIGHTS");
    }

    @Override
    public DatabaseMetaStreamExtractor<TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS> createExtractor(Connection conn, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS>(conn, sql) {
            @Override
            public Map.Entry<TRANSITION_RIGHTS$PK, TRANSITION_RIGHTS> extract() throws Exception {
                TRANSITION_RIGHTS entity = new TRANSITION_RIGHTS(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }
}
