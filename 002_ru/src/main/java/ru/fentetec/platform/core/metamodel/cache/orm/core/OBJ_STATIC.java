package ru.fentetec.platform.core.metamodel.cache.orm.core;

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
 * Cache record for OBJ_STATIC, keyed by CLASS_ID alone, with one value column, ID.
 */
public class OBJ_STATIC implements IMetaObject<OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC> {

/**
 * Struct OBJ_STATIC's primary key
 */
    public class OBJ_STATIC$PK implements Serializable {
        /**
         * The only primary key column, so each CLASS_ID maps to one cache entry.
         */
        @QuerySqlField(name = "CLASS_ID", orderedGroups = @QuerySqlField.Group(name = "PK_OBJ_STATIC", order = 1))
        private String classId;

        public OBJ_STATIC$PK (MetaStreamExtractor extractor) throws Exception {
            this.classId = extractor.getString("CLASS_ID");
        }
    }

    private OBJ_STATIC$PK primaryKey;
    /** Field ID */
    @QuerySqlField(name = "ID")
    private String objectId;

    public OBJ_STATIC() { }

    public OBJ_STATIC(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new OBJ_STATIC$PK(extractor);
        // The ID column is stored in objectId, not in the key.
        this.objectId = extractor.getString("ID");
    }

    @Override
    public OBJ_STATIC$PK getKey() {
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class<?>[] {OBJ_STATIC.OBJ_STATIC$PK.class, OBJ_STATIC.class};
    }
    /**
     * Creates JSON extractor for OBJ_STATIC
     *
     * @param filePath - A path to file from which a stream is extracted
     * @return JsonMetaStreamExtractor with extract() method
     */
    @Override
    public JsonMetaStreamExtractor<OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC> createExtractor(
            String filePath) throws Exception {
        return new JsonMetaStreamExtractor<OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC>(filePath) {
            @Override
            public Map.Entry<OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC> extract() throws Exception {
                OBJ_STATIC c = new OBJ_STATIC(this);
                // Key and value are built from the same row, so the entry key equals the record's
                // key.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    /**
     * Creates database extractor for OBJ_STATIC
     *
     * @param connection - A DB connection from which a stream is extracted
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor <OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC>
            createExtractor(Connection connection) throws Exception {
        // Whole-table query; any SQL given to the other overload must return CLASS_ID and ID.
        return createExtractor(connection, "SELECT * FROM OBJ_STATIC");
    }

    /**
     * Creates database extractor for OBJ_STATIC
     *
     * @param connection - A DB connection from which a stream is extracted
     * @param sql        - A SQL-query to extract required attributes
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor<OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC>
            createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC>(
                connection, sql) {
            @Override
            public Map.Entry<OBJ_STATIC.OBJ_STATIC$PK, OBJ_STATIC> extract() throws Exception {
                OBJ_STATIC c = new OBJ_STATIC(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
