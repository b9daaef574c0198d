/*
 * Loads OBJECT_RIGHTS rows into cache entries keyed by object, subject and class id, carrying
 * ACCESS_GROUP as the single value field. Anonymous JSON and JDBC extractors call the
 * extractor-taking constructor on each extract. That constructor reads the key columns first and
 * ACCESS_GROUP second, and the extractor returns the key and instance as a pair. getTypes reports
 * the key class before the value class.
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

public class OBJECT_RIGHTS implements IMetaObject<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS> {
    /**
     * Null after the no-arg constructor, so getKey returns null for such an instance; getTypes and
     * the createExtractor methods read no fields and work on it.
     */
    private OBJECT_RIGHTS$PK primaryKey;
    public  OBJECT_RIGHTS() {}

    public  OBJECT_RIGHTS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new OBJECT_RIGHTS$PK(extractor);
        accessGroup = extractor.getString("ACCESS_GROUP");
    }

    @Override
    public OBJECT_RIGHTS$PK getKey() {
        return primaryKey;
    }


    public class OBJECT_RIGHTS$PK implements Serializable{
        /**
         * The composite group PK_OBJECT_RIGHTS_OID_SID_ puts OBJ_ID, SUBJ_ID and CLASS_ID at
         * positions 1 to 3. For example, a query on OBJ_ID and SUBJ_ID matches its first two
         * columns, while a query on CLASS_ID alone relies on IDX_OBJECT_RIGHTS_CLASS_ID.
         */
        @QuerySqlField(name = "OBJ_ID", orderedGroups = {@QuerySqlField.Group( name = "PK_OBJECT_RIGHTS_OID_SID_", order = 1)})
        private String objId;
        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group( name = "PK_OBJECT_RIGHTS_OID_SID_", order = 2),
                @QuerySqlField.Group( name = "IDX_OBJECT_RIGHTS_SUBJ_ID", order = 1 )
        })
        private String subjId;
        @QuerySqlField(name = "CLASS_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_OBJECT_RIGHTS_OID_SID_", order = 3),
                @QuerySqlField.Group(name = "IDX_OBJECT_RIGHTS_CLASS_ID", order = 1)
        })
        private String classId;

        public OBJECT_RIGHTS$PK(MetaStreamExtractor extractor) throws Exception {
            objId = extractor.getString("OBJ_ID");
            subjId = extractor.getString("SUBJ_ID");
            classId = extractor.getString("CLASS_ID");
        }
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {
                OBJECT_RIGHTS.OBJECT_RIGHTS$PK.class,
                OBJECT_RIGHTS.class
        };
    }

    /**
     * Declared after getTypes but assigned in the extractor constructor; null for instances from
     * the no-arg constructor.
     */
    @QuerySqlField(name = "ACCESS_GROUP")
    private String accessGroup;

    @Override
    public JsonMetaStreamExtractor<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS>(filePath) {
            @Override
            public Map.Entry<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS> extract() throws Exception {
                OBJECT_RIGHTS c = new OBJECT_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS> createExtractor(Connection connection) throws Exception {
        // The default query loads the whole table with no filter.
        return createExtractor(connection, "SELECT * FROM OBJECT_RIGHTS");
    }

    @Override
    public DatabaseMetaStreamExtractor<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS>(connection, sql) {
            @Override
            public Map.Entry<OBJECT_RIGHTS.OBJECT_RIGHTS$PK, OBJECT_RIGHTS> extract() throws Exception {
                // One new instance per call, filled from this extractor and returned with its key
                // as a T2 entry.
                OBJECT_RIGHTS c = new OBJECT_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
