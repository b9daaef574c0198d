/*
 * Turns each OBJECT_RIGHTS_LIST row, from a JSON source or an SQL query, into a cache entry keyed
 * by SUBJ_ID and OBJ_ID. CLASS_ID, ALLOW and ACCESS_GROUP are the value's own fields. The entity
 * constructor builds the key first and then reads the three value columns by name from the same
 * extractor. Both extractor factories subclass the extractor, so extract() constructs the entity
 * from itself and returns the key and the entity as one entry.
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

public class OBJECT_RIGHTS_LIST implements IMetaObject<OBJECT_RIGHTS_LIST.OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST> {
    /**
     * Primary key for {@link OBJECT_RIGHTS_LIST}.
     */
    public class OBJECT_RIGHTS_LIST$PK implements Serializable {
        /**
         * Constructor.
         */
        public OBJECT_RIGHTS_LIST$PK(MetaStreamExtractor extractor) throws Exception {
            this.objId = extractor.getString("OBJ_ID");
            this.subjId = extractor.getString("SUBJ_ID");
        }

        /**
         * The order attribute, not the field order, makes the composite PK_OBJ_RIGHT_LST run
         * (SUBJ_ID, OBJ_ID). OBJ_ID is second there, so it gets its own IDX_OBJ_RIGHT_LST_OBJ_ID
         * for lookups by object alone.
         */
        @QuerySqlField(name = "OBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_OBJ_RIGHT_LST_OBJ_ID", order = 1),
                @QuerySqlField.Group(name = "PK_OBJ_RIGHT_LST", order = 2)
        })
        private java.lang.String objId;

        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_OBJ_RIGHT_LST", order = 1)

        })
        private java.lang.String subjId;
    }

    /**
     * Primary key.
     */
    private OBJECT_RIGHTS_LIST$PK primaryKey;

    /**
     * A value-side field with its own single-column index. ALLOW and ACCESS_GROUP below are
     * exposed to SQL but belong to no index group.
     */
    @QuerySqlField(name = "CLASS_ID", orderedGroups = {
        @QuerySqlField.Group(name = "IDX_OBJ_RIGHT_LST_CLASS_ID", order = 1)
    })
    private java.lang.String classId;

    @QuerySqlField(name = "ALLOW")
    private java.lang.String allow;

    @QuerySqlField(name = "ACCESS_GROUP")
    private java.lang.String accessGroup;

    /**
     * Constructor.
     */
    public OBJECT_RIGHTS_LIST() {
        // No-op.
    }

    /**
     * Constructor.
     */
    public OBJECT_RIGHTS_LIST(MetaStreamExtractor extractor) throws Exception {
        // Key columns are read before the value columns. Custom SQL passed to createExtractor must
        // supply all five names, and a failing getString aborts construction and the enclosing
        // extract().
        this.primaryKey = new OBJECT_RIGHTS_LIST$PK(extractor);
        this.classId = extractor.getString("CLASS_ID");
        this.allow = extractor.getString("ALLOW");
        this.accessGroup = extractor.getString("ACCESS_GROUP");
    }


    @Override
    public OBJECT_RIGHTS_LIST$PK getKey() {
        // Returns the key object built in the constructor; it is null for an instance made with
        // the no-arg constructor.
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class<?>[]{
                OBJECT_RIGHTS_LIST$PK.class,
                OBJECT_RIGHTS_LIST.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST> createExtractor(String jsonPath) throws Exception {
        return new JsonMetaStreamExtractor<OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST>(jsonPath) {
            @Override
            public Map.Entry<OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST> extract() throws Exception {
                OBJECT_RIGHTS_LIST entity = new OBJECT_RIGHTS_LIST(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST> createExtractor(Connection connection) throws Exception {
        // Whole-table load reuses the SQL overload, keeping a single extract() for both database
        // entry points.
        return createExtractor(connection, "SELECT * FROM OBJECT_RIGHTS_LIST");
    }

    @Override
    public DatabaseMetaStreamExtractor<OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST> createExtractor(Connection conn, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST>(conn, sql) {
            @Override
            public Map.Entry<OBJECT_RIGHTS_LIST$PK, OBJECT_RIGHTS_LIST> extract() throws Exception {
                OBJECT_RIGHTS_LIST entity = new OBJECT_RIGHTS_LIST(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }
}
