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
 * The persistent class for the REPORT_OBJECTS database table.
 * @see REPORT_OBJECTS.REPORT_OBJECTS$PK
 */
public class REPORT_OBJECTS implements IMetaObject<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> {

    /**
     * The persistent composite primary key class for the REPORT_OBJECTS database table.
     */
    public class REPORT_OBJECTS$PK implements Serializable {

        /*
         * Attributes
         */
        @QuerySqlField(name = "METHOD_ID", orderedGroups = @QuerySqlField.Group(name = "PK_RPT_OBJ_METH_NAME_TYPE", order = 1))
        private String methodId;

        /**
         * TYPE sits in two groups: second in IDX_RPT_OBJ_NAME_TYPE and third in
         * PK_RPT_OBJ_METH_NAME_TYPE.
         */
        @QuerySqlField(name = "TYPE", orderedGroups = {@QuerySqlField.Group(name = "IDX_RPT_OBJ_NAME_TYPE", order = 2), @QuerySqlField.Group(name = "PK_RPT_OBJ_METH_NAME_TYPE", order = 3)})
        private String type;

        /**
         * NAME leads the secondary index, so lookups by name, or name and type, need no METHOD_ID;
         * in the key index it comes after METHOD_ID.
         */
        @QuerySqlField(name = "NAME", orderedGroups = {@QuerySqlField.Group(name = "IDX_RPT_OBJ_NAME_TYPE", order = 1), @QuerySqlField.Group(name = "PK_RPT_OBJ_METH_NAME_TYPE", order = 2)})
        private String name;

        /*
         * Constructors
         */
        public REPORT_OBJECTS$PK(MetaStreamExtractor extractor) throws Exception {
            // All three parts are read from the same row; a row differing only in GRANT_USER maps
            // to the same key.
            this.methodId = extractor.getString("METHOD_ID");
            this.type = extractor.getString("TYPE");
            this.name = extractor.getString("NAME");
        }
    }

    /*
     * Attributes
     */
    private REPORT_OBJECTS$PK primaryKey;

    @QuerySqlField(name = "GRANT_USER")
    private String grantUser;


    /*
     * Constructors
     */
    public REPORT_OBJECTS() {}

    /**
     * Creates {@link REPORT_OBJECTS} object from {@link MetaStreamExtractor}.
     * @param extractor extracted stream object with {@link REPORT_OBJECTS} data.
     */
    public REPORT_OBJECTS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new REPORT_OBJECTS$PK(extractor);
        // GRANT_USER is the only non-key column and is not indexed.
        grantUser = extractor.getString("GRANT_USER");
    }

    @Override
    public REPORT_OBJECTS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, matching the generic parameters of IMetaObject.
        return new Class<?>[] {REPORT_OBJECTS.REPORT_OBJECTS$PK.class, REPORT_OBJECTS.class};
    }

    /**
     * Returns stream extractor to read meta data from json file.
     * @param filePath path to the json file with meta data.
     * @return stream extractor to read meta data from json file.
     */
    @Override
    public JsonMetaStreamExtractor<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> createExtractor(String filePath) throws Exception {
        // Create the stream extractor for the class model.
        return new JsonMetaStreamExtractor<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS>(filePath) {
            @Override
            public Map.Entry<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> extract() throws Exception {
                // One object per extractor row; the entry key is the object's own primary key
                // instance.
                REPORT_OBJECTS c = new REPORT_OBJECTS(this);
                return new T2<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> (c.getKey(), c);
            }
        };
    }

    /**
     * Returns stream extractor of object data from database.
     * @param connection database connection.
     * @return stream extractor of object data from database.
     */
    @Override
    public DatabaseMetaStreamExtractor<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> createExtractor(Connection connection) throws Exception  {
        // Reads the whole table; METHOD_ID, TYPE, NAME and GRANT_USER must be in the result set.
        return createExtractor(connection, "SELECT * FROM REPORT_OBJECTS");
    }

    /**
     * Returns stream extractor of object data from database according to custom sql statement.
     * @param connection database connection.
     * @param sql custom sql statement.
     * @return stream extractor of object data from database according to custom sql statement.
     */
    @Override
    public DatabaseMetaStreamExtractor<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> createExtractor(Connection connection, String sql) throws Exception {
        // Create the stream extractor for the class model.
        return new DatabaseMetaStreamExtractor<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS>(connection, sql) {
            @Override
            public Map.Entry<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> extract() throws Exception {
                // A custom statement must return all four columns the constructor reads.
                REPORT_OBJECTS c = new REPORT_OBJECTS(this);
                return new T2<REPORT_OBJECTS.REPORT_OBJECTS$PK, REPORT_OBJECTS> (c.getKey(), c);
            }
        };
    }
}
