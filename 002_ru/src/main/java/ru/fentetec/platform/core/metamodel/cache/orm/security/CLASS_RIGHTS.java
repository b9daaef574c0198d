/*
 * Turns CLASS_RIGHTS rows into cache entries keyed by object and subject id, with the NOT_IN_MENU
 * string as the one value field. Rows arrive through anonymous JSON or JDBC extractors. Each
 * extract builds an instance from the extractor, filling the key first and then NOT_IN_MENU, and
 * returns the key and instance as a pair.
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

public class CLASS_RIGHTS implements IMetaObject<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS> {
    private CLASS_RIGHTS$PK primaryKey;
    public  CLASS_RIGHTS() {}

    /**
     * Reads the key before NOT_IN_MENU. A null extractor fails inside the key constructor before
     * any field is set.
     */
    public  CLASS_RIGHTS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new CLASS_RIGHTS$PK(extractor);
        notInMenu = extractor.getString("NOT_IN_MENU");
    }

    @Override
    public CLASS_RIGHTS.CLASS_RIGHTS$PK getKey() {
        return primaryKey;
    }

    public class CLASS_RIGHTS$PK implements Serializable{
        /**
         * PK_CR_OBJ_ID_SUBJ_ID orders OBJ_ID first and SUBJ_ID second, so it covers lookups by
         * OBJ_ID alone. Lookups by SUBJ_ID alone rely on IDX_CLASSES_RIGHTS_SUBJ_ID, where SUBJ_ID
         * is the leading column.
         */
        @QuerySqlField(name = "OBJ_ID", orderedGroups = {@QuerySqlField.Group( name = "PK_CR_OBJ_ID_SUBJ_ID", order = 1)})
        private String objId;
        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group( name = "PK_CR_OBJ_ID_SUBJ_ID", order = 2),
                @QuerySqlField.Group( name = "IDX_CLASSES_RIGHTS_SUBJ_ID", order = 1)
        })
        private String subjId;

        public CLASS_RIGHTS$PK(MetaStreamExtractor extractor) throws Exception {
            objId = extractor.getString("OBJ_ID");
            subjId = extractor.getString("SUBJ_ID");
        }
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {
                CLASS_RIGHTS.CLASS_RIGHTS$PK.class,
                CLASS_RIGHTS.class
        };
    }

    /**
     * Kept exactly as getString returns it, with no conversion to a boolean.
     */
    @QuerySqlField(name = "NOT_IN_MENU")
    private String notInMenu;

    @Override
    public JsonMetaStreamExtractor<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS>(filePath) {
            @Override
            public Map.Entry<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS> extract() throws Exception {
                CLASS_RIGHTS c = new CLASS_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS> createExtractor(Connection connection) throws Exception {
        // The default query loads the whole table with no filter.
        return createExtractor(connection, "SELECT * FROM CLASS_RIGHTS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS>(connection, sql) {
            @Override
            public Map.Entry<CLASS_RIGHTS.CLASS_RIGHTS$PK, CLASS_RIGHTS> extract() throws Exception {
                // Builds one instance from this extractor and returns its key and the instance as
                // a T2 entry.
                CLASS_RIGHTS c = new CLASS_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
