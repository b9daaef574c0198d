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
 * The persistent class for the REPORT_PARAM_RELATIONS database data.
 * @see REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK
 */
public class REPORT_PARAM_RELATIONS implements IMetaObject<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> {

    /**
     * The persistent composite primary key class for the REPORT_PARAM_RELATIONS database data.
     */
    public class REPORT_PARAM_RELATIONS$PK implements Serializable {

        /*
         * Attributes
         */
        @QuerySqlField(name = "METHOD_ID", index = true)
        private String methodId;

        /**
         * Each key column has its own single-column index; there is no composite group, so a query
         * on several columns can use only one of these indexes at a time.
         */
        @QuerySqlField(name = "REPORT_PARAM", index = true)
        private String reportParam;

        @QuerySqlField(name = "METHOD_PARAM", index = true)
        private String methodParam;

        @QuerySqlField(name = "PROC_PARAM", index = true)
        private String procParam;

        @QuerySqlField(name = "REPORT_NAME", index = true)
        private String reportName;

        /*
         * Constructors
         */
        public REPORT_PARAM_RELATIONS$PK(MetaStreamExtractor extractor) throws Exception {
            // All five columns together form the key, so only rows equal in all five collapse to
            // one cache entry.
            this.methodId = extractor.getString("METHOD_ID");
            this.reportParam = extractor.getString("REPORT_PARAM");
            this.methodParam = extractor.getString("METHOD_PARAM");
            this.procParam = extractor.getString("PROC_PARAM");
            this.reportName = extractor.getString("REPORT_NAME");
        }
    }

    /*
     * Attributes
     */
    private REPORT_PARAM_RELATIONS$PK primaryKey;


    /*
     * Constructors
     */
    public REPORT_PARAM_RELATIONS() {}

    /**
     * Creates {@link REPORT_PARAM_RELATIONS} object from {@link MetaStreamExtractor}.
     * @param extractor extracted stream object with {@link REPORT_PARAM_RELATIONS} data.
     */
    public REPORT_PARAM_RELATIONS(MetaStreamExtractor extractor) throws Exception {
        // The object carries no data besides its key; the value stored in the cache holds the same
        // fields as the key.
        primaryKey = new REPORT_PARAM_RELATIONS$PK(extractor);
    }

    @Override
    public REPORT_PARAM_RELATIONS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, matching the generic parameters of IMetaObject.
        return new Class<?>[] {REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK.class, REPORT_PARAM_RELATIONS.class};
    }

    /**
     * Returns stream extractor to read meta data from json file.
     * @param filePath path to the json file with meta data.
     * @return stream extractor to read meta data from json file.
     */
    @Override
    public JsonMetaStreamExtractor<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> createExtractor(String filePath) throws Exception {
        // Create the stream extractor for the class model.
        return new JsonMetaStreamExtractor<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS>(filePath) {
            @Override
            public Map.Entry<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> extract() throws Exception {
                // One object per extractor row; the entry key is the object's own primary key
                // instance.
                REPORT_PARAM_RELATIONS c = new REPORT_PARAM_RELATIONS(this);
                return new T2<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> (c.getKey(), c);
            }
        };
    }

    /**
     * Returns stream extractor of object data from database.
     * @param connection database connection.
     * @return stream extractor of object data from database.
     */
    @Override
    public DatabaseMetaStreamExtractor<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> createExtractor(Connection connection) throws Exception  {
        // Reads the whole table; all five key columns must be in the result set.
        return createExtractor(connection, "SELECT * FROM REPORT_PARAM_RELATIONS");
    }

    /**
     * Returns stream extractor of object data from database according to custom sql statement.
     * @param connection database connection.
     * @param sql custom sql statement.
     * @return stream extractor of object data from database according to custom sql statement.
     */
    @Override
    public DatabaseMetaStreamExtractor<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> createExtractor(Connection connection, String sql) throws Exception {
        // Create the stream extractor for the class model.
        return new DatabaseMetaStreamExtractor<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS>(connection, sql) {
            @Override
            public Map.Entry<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> extract() throws Exception {
                // A custom statement must return METHOD_ID, REPORT_PARAM, METHOD_PARAM, PROC_PARAM
                // and REPORT_NAME.
                REPORT_PARAM_RELATIONS c = new REPORT_PARAM_RELATIONS(this);
                return new T2<REPORT_PARAM_RELATIONS.REPORT_PARAM_RELATIONS$PK, REPORT_PARAM_RELATIONS> (c.getKey(), c);
            }
        };
    }
}
