/*
 * Turns each OBJECT_RIGHTS_EX row, taken from a JSON source or an SQL query, into a cache entry
 * whose key and value come from the same row. Each extractor factory returns an anonymous subclass
 * whose extract() passes the extractor itself to the entity constructor. That constructor builds
 * the key by reading four columns by name. All four columns live in the key, so the value object
 * holds nothing but its key. The factories read no instance state, so an instance made with the
 * no-arg constructor can create extractors.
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

public class OBJECT_RIGHTS_EX implements IMetaObject<OBJECT_RIGHTS_EX.OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX> {
    /**
     * Primary key for {@link OBJECT_RIGHTS_EX}.
     */
    public class OBJECT_RIGHTS_EX$PK implements Serializable {
        /**
         * OBJ_ID leads the composite PK_OBJECT_RIGHTS_EX index and has no index of its own. Each
         * of the other three key columns also gets a single-column index, because a lookup by one
         * of them alone cannot use the composite's leading column.
         */
        @QuerySqlField(name = "OBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_OBJECT_RIGHTS_EX", order = 1)
        })
        private java.lang.String objId;

        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_OBJECT_RIGHTS_EX_SUBJ_ID", order = 1),
                @QuerySqlField.Group(name = "PK_OBJECT_RIGHTS_EX", order = 2)
        })
        private java.lang.String subjId;

        @QuerySqlField(name = "RIGHT_CLASS_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_OBJECT_RIGHTS_EX_RCLASS_ID", order = 1),
                @QuerySqlField.Group(name = "PK_OBJECT_RIGHTS_EX", order = 3)
        })
        private java.lang.String rightClassId;

        @QuerySqlField(name = "CLASS_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_OBJECT_RIGHTS_EX_CLASS_ID", order = 1),
                @QuerySqlField.Group(name = "PK_OBJECT_RIGHTS_EX", order = 4)
        })
        private java.lang.String classId;

        /**
         * Constructor.
         */
        public OBJECT_RIGHTS_EX$PK(MetaStreamExtractor extractor) throws Exception {
            // Columns are read by name, so custom SQL given to createExtractor must return all
            // four of them. An exception from getString leaves both the constructor and extract().
            this.objId = extractor.getString("OBJ_ID");
            this.subjId = extractor.getString("SUBJ_ID");
            this.rightClassId = extractor.getString("RIGHT_CLASS_ID");
            this.classId = extractor.getString("CLASS_ID");
        }

    }

    /**
     * Primary key.
     */
    private OBJECT_RIGHTS_EX$PK primaryKey;

    /**
     * Constructor.
     */
    public OBJECT_RIGHTS_EX() {
    }

    /**
     * Constructor.
     */
    public OBJECT_RIGHTS_EX(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new OBJECT_RIGHTS_EX$PK(extractor);
    }

    @Override
    public OBJECT_RIGHTS_EX$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class comes first and value class second, matching the order of IMetaObject's type
        // parameters.
        return new Class<?>[]{
                OBJECT_RIGHTS_EX$PK.class,
                OBJECT_RIGHTS_EX.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX> createExtractor(String jsonPath) throws Exception {
        return new JsonMetaStreamExtractor<OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX>(jsonPath) {
            @Override
            public Map.Entry<OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX> extract() throws Exception {
                // The anonymous extractor passes itself as the MetaStreamExtractor the entity
                // reads from. T2 then pairs the entity's key with the entity as the returned
                // entry.
                OBJECT_RIGHTS_EX entity = new OBJECT_RIGHTS_EX(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX> createExtractor(Connection connection) throws Exception {
        // Loads the whole table by delegating to the SQL overload, so both database paths share
        // one extract().
        return createExtractor(connection, "SELECT * FROM OBJECT_RIGHTS_EX");
    }

    @Override
    public DatabaseMetaStreamExtractor<OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX> createExtractor(Connection conn, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX>(conn, sql) {
            @Override
            public Map.Entry<OBJECT_RIGHTS_EX$PK, OBJECT_RIGHTS_EX> extract() throws Exception {
                OBJECT_RIGHTS_EX entity = new OBJECT_RIGHTS_EX(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }
}
