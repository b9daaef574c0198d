/*
 * Maps METHOD_RIGHTS rows to cache entries keyed by object, subject and class id, with no value
 * fields beyond the key. JSON-file and JDBC extractors are created as anonymous subclasses. Their
 * extract turns the extractor's columns into an instance and returns its key and the instance as a
 * T2 pair. The connection-only factory delegates to the SQL-taking one with a query over the whole
 * table.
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

public class METHOD_RIGHTS implements IMetaObject<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS> {
    private METHOD_RIGHTS$PK primaryKey;
    public  METHOD_RIGHTS() {}

    public  METHOD_RIGHTS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new METHOD_RIGHTS$PK(extractor);
    }

    @Override
    public METHOD_RIGHTS$PK getKey() {
        return primaryKey;
    }

    public class METHOD_RIGHTS$PK implements Serializable {
        /**
         * PK_MR_OBJ_ID_SUBJ_ID_CLASS_ID orders OBJ_ID, SUBJ_ID and CLASS_ID as 1, 2 and 3. SUBJ_ID
         * and CLASS_ID are not its leading column, so each also leads its own single-column group,
         * which indexes lookups on that column alone.
         */
        @QuerySqlField(name = "OBJ_ID", orderedGroups = {
                @QuerySqlField.Group( name = "PK_MR_OBJ_ID_SUBJ_ID_CLASS_ID", order = 1)
        })
        private String objId;
        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "IDX_METHOD_RIGHTS_SUBJ_ID", order = 1),
                @QuerySqlField.Group( name = "PK_MR_OBJ_ID_SUBJ_ID_CLASS_ID", order = 2)
        })
        private String subjId;
        @QuerySqlField(name = "CLASS_ID", orderedGroups = {
            @QuerySqlField.Group(name = "IDX_METHOD_RIGHTS_CLASS_ID", order = 1),
                @QuerySqlField.Group( name = "PK_MR_OBJ_ID_SUBJ_ID_CLASS_ID", order = 3)
        })
        private String classId;

        /**
         * Reads the three key columns in field order. The outer constructor adds nothing more, so
         * this is the whole per-row read.
         */
        public METHOD_RIGHTS$PK(MetaStreamExtractor extractor) throws Exception {
            objId = extractor.getString("OBJ_ID");
            subjId = extractor.getString("SUBJ_ID");
            classId = extractor.getString("CLASS_ID");
        }
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {
                METHOD_RIGHTS.METHOD_RIGHTS$PK.class,
                METHOD_RIGHTS.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS>(filePath) {
            @Override
            public Map.Entry<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS> extract() throws Exception {
                METHOD_RIGHTS c = new METHOD_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS> createExtractor(Connection connection) throws Exception {
        // The default query loads the whole table with no filter.
        return createExtractor(connection, "SELECT * FROM METHOD_RIGHTS");
    }

    @Override
    public DatabaseMetaStreamExtractor<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS>(connection, sql) {
            @Override
            public Map.Entry<METHOD_RIGHTS.METHOD_RIGHTS$PK, METHOD_RIGHTS> extract() throws Exception {
                // Builds a new instance from whatever this extractor currently yields for the key
                // columns and pairs the instance with its key.
                METHOD_RIGHTS c = new METHOD_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
