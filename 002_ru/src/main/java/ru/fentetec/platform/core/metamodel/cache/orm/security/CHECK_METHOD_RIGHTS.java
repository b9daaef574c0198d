/*
 * Loads CHECK_METHOD_RIGHTS rows into cache entries whose key combines a subject, a method and a
 * checking method, with a numeric POSITION as the only value field. The two createExtractor
 * factories wrap a JSON file or a JDBC query in anonymous extractors. Each extract call constructs
 * an instance from the extractor and pairs its key with it. The connection-only overload selects
 * every column of the whole table and delegates to the SQL-taking one.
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

public class CHECK_METHOD_RIGHTS implements IMetaObject<CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS> {
    private CHECK_METHOD_RIGHTS$PK primaryKey;

    public  CHECK_METHOD_RIGHTS() {}

    /**
     * Reads the three key columns first, then POSITION through getLong. The field is declared
     * further down the class but is still assigned here, like any instance field.
     */
    public  CHECK_METHOD_RIGHTS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new CHECK_METHOD_RIGHTS$PK(extractor);
        position = extractor.getLong("POSITION");
    }

    @Override
    public CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK getKey() {
        return primaryKey;
    }

    public class CHECK_METHOD_RIGHTS$PK implements Serializable {
        /**
         * The key fields share the composite group PK_CHECK_METHOD_RIGHTS in the order SUBJ_ID,
         * METHOD_ID, CHECK_METHOD_ID, set by order values 1, 2 and 3. METHOD_ID and
         * CHECK_METHOD_ID also each lead a single-column group of their own, so a lookup on either
         * alone has an index even though neither leads the composite one.
         */
        @QuerySqlField(name = "METHOD_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_CHECK_METHOD_RIGHTS", order = 2),
                @QuerySqlField.Group(name = "IDX_CMR_CHECK_METHOD_ID", order = 1)
        })
        private String methodId;
        @QuerySqlField(name = "CHECK_METHOD_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_CHECK_METHOD_RIGHTS", order = 3),
                @QuerySqlField.Group(name = "IDX_CMR_METHOD_ID", order = 1)
        })
        private String checkMethodId;
        @QuerySqlField(name = "SUBJ_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_CHECK_METHOD_RIGHTS", order = 1)
        })
        private String subjId;

        public CHECK_METHOD_RIGHTS$PK(MetaStreamExtractor extractor) throws Exception {
            methodId = extractor.getString("METHOD_ID");
            checkMethodId = extractor.getString("CHECK_METHOD_ID");
            subjId = extractor.getString("SUBJ_ID");
        }
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {
                CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK.class,
                CHECK_METHOD_RIGHTS.class
        };
    }

    /**
     * The only non-key field; it stays null when the instance comes from the no-arg constructor.
     */
    @QuerySqlField(name = "POSITION")
    private Long position;

    @Override
    public JsonMetaStreamExtractor<CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS>(filePath) {
            @Override
            public Map.Entry<CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS> extract() throws Exception {
                CHECK_METHOD_RIGHTS c = new CHECK_METHOD_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS> createExtractor(Connection connection) throws Exception {
        // SELECT * hands every column to the extractor, but the constructors read only METHOD_ID,
        // CHECK_METHOD_ID, SUBJ_ID and POSITION.
        return createExtractor(connection, "SELECT * FROM CHECK_METHOD_RIGHTS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS>(connection, sql) {
            @Override
            public Map.Entry<CHECK_METHOD_RIGHTS.CHECK_METHOD_RIGHTS$PK, CHECK_METHOD_RIGHTS> extract() throws Exception {
                // A new instance per call, filled from this extractor, returned with its key as a
                // T2 entry.
                CHECK_METHOD_RIGHTS c = new CHECK_METHOD_RIGHTS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
