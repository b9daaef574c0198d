/*
 * Maps rows of the Oracle DBA_TYPE_METHODS dictionary view into cache entries keyed by owner, type
 * name and method name. Rows come from either a JSON file or a JDBC query. Both factories return
 * anonymous extractors whose extract builds a new instance from the extractor and pairs its key
 * with it. The instance holds no fields besides its key.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.oracle;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class DBA_TYPE_METHODS implements IMetaObject<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS> {
    /**
     * Stays null after the no-arg constructor, so getKey returns null for such an instance;
     * getTypes and the createExtractor methods read no fields and work on it.
     */
    private DBA_TYPE_METHODS$PK primaryKey;
    public DBA_TYPE_METHODS() {

    }

    /**
     * Hands the extractor straight to the key constructor, which reads all three columns; any
     * exception from the extractor propagates out unchanged.
     */
    public DBA_TYPE_METHODS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new DBA_TYPE_METHODS$PK(extractor);
    }

    @Override
    public DBA_TYPE_METHODS$PK getKey() {
        return primaryKey;
    }

    public class DBA_TYPE_METHODS$PK implements Serializable{
        /**
         * The three key fields form one ordered Ignite index group, PK_DBA_TYPE_METHODS, with
         * OWNER at position 1, TYPE_NAME at 2 and METHOD_NAME at 3.
         */
        @QuerySqlField(name = "OWNER", orderedGroups = {@QuerySqlField.Group(name = "PK_DBA_TYPE_METHODS", order = 1)})
        private String owner;
        @QuerySqlField(name = "TYPE_NAME", orderedGroups = {@QuerySqlField.Group(name = "PK_DBA_TYPE_METHODS", order = 2)})
        private String typeName;
        @QuerySqlField(name = "METHOD_NAME", orderedGroups = {@QuerySqlField.Group(name = "PK_DBA_TYPE_METHODS", order = 3)})
        private String methodName;

        public DBA_TYPE_METHODS$PK(MetaStreamExtractor extractor) throws Exception {
            owner = extractor.getString("OWNER");
            typeName = extractor.getString("TYPE_NAME");
            methodName = extractor.getString("METHOD_NAME");
        }
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first and value class second, the same order as the IMetaObject type
        // arguments.
        return new Class[] {
                DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK.class,
                DBA_TYPE_METHODS.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS>(filePath) {
            @Override
            public Map.Entry<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS> extract() throws Exception {
                DBA_TYPE_METHODS c = new DBA_TYPE_METHODS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS> createExtractor(Connection connection) throws Exception {
        // The default query keeps only SYS-owned methods of XMLTYPE. DISTINCT over the three key
        // columns collapses overloads that share a method name, so each name yields one row and
        // one key.
        return createExtractor(connection, "select distinct OWNER, TYPE_NAME, METHOD_NAME from DBA_TYPE_METHODS where OWNER = 'SYS' and TYPE_NAME = 'XMLTYPE'");
    }

    @Override
    public DatabaseMetaStreamExtractor<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS> createExtractor(Connection connection, String sql) {
        return new DatabaseMetaStreamExtractor<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS>(connection, sql) {
            @Override
            public Map.Entry<DBA_TYPE_METHODS.DBA_TYPE_METHODS$PK, DBA_TYPE_METHODS> extract() throws Exception {
                // Builds a fresh instance from the columns this extractor currently exposes and
                // returns its key and the instance as one T2 entry.
                DBA_TYPE_METHODS c = new DBA_TYPE_METHODS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
