/*
 * Turns each record of two id columns, CRITERION_ID and METHOD_ID, read from a JSON file or a JDBC
 * query, into a cache entry whose value holds nothing but its own key. The extracting constructor
 * builds CRITERIA_METHODS$PK from the extractor's current record. Both createExtractor variants
 * return extractors whose extract() wraps a new row together with that key.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class CRITERIA_METHODS implements IMetaObject<CRITERIA_METHODS.CRITERIA_METHODS$PK, CRITERIA_METHODS> {

    private CRITERIA_METHODS$PK
            primaryKey;

    /**
     * Each of the two key columns has its own single-column index (index = true) rather than a
     * grouped one, so either id can be looked up alone.
     */
    public class CRITERIA_METHODS$PK implements Serializable {

        @QuerySqlField(index = true, name = "CRITERION_ID")
        private String
                criterionId;

        @QuerySqlField(index = true, name = "METHOD_ID")
        private String
                methodId;

        /**
         * Copies both ids as read, with no case change or null check.
         */
        public CRITERIA_METHODS$PK(MetaStreamExtractor extractor) throws Exception {
            this.criterionId = extractor.getString("CRITERION_ID");
            this.methodId = extractor.getString("METHOD_ID");
        }
    }

    @Override
    public CRITERIA_METHODS$PK getKey() {
        // Null after the no-argument constructor, which sets nothing.
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, in a new array on each call.
        return new Class[] {CRITERIA_METHODS$PK.class, CRITERIA_METHODS.class};
    }

    public CRITERIA_METHODS() {
    }

    /**
     * The row has no columns beyond the key, so the whole record is carried by primaryKey.
     */
    public CRITERIA_METHODS(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new CRITERIA_METHODS$PK(extractor);
    }

    @Override
    public JsonMetaStreamExtractor<CRITERIA_METHODS$PK, CRITERIA_METHODS>  createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CRITERIA_METHODS$PK, CRITERIA_METHODS>(filePath) {
            @Override
            public Map.Entry<CRITERIA_METHODS$PK, CRITERIA_METHODS> extract() throws Exception {
                CRITERIA_METHODS c = new CRITERIA_METHODS(this);
                // Pairs the new row with its own key in an Ignite T2, which serves as the
                // Map.Entry.
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_METHODS$PK, CRITERIA_METHODS>  createExtractor(Connection connection) throws Exception {
        // Default load is every row of CRITERIA_METHODS. The query overload takes any query, and
        // the constructor reads only CRITERION_ID and METHOD_ID.
        return createExtractor(connection, "SELECT * FROM CRITERIA_METHODS");
    }
    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_METHODS$PK, CRITERIA_METHODS>  createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CRITERIA_METHODS$PK, CRITERIA_METHODS>(connection, query) {
            @Override
            public Map.Entry<CRITERIA_METHODS$PK, CRITERIA_METHODS> extract() throws Exception {
                CRITERIA_METHODS c = new CRITERIA_METHODS(this);
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }
}
