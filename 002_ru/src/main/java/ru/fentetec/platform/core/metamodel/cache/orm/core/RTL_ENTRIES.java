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
 * The persistent class for the RTL_ENTRIES database table.
 * @see RTL_ENTRIES.RTL_ENTRIES$PK
 */
public class RTL_ENTRIES implements IMetaObject<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> {

    /**
     * The persistent primary key class for the RTL_ENTRIES database table.
     */
    public class RTL_ENTRIES$PK implements Serializable {

        /*
         * Attributes
         */
        @QuerySqlField(name = "ID", orderedGroups = @QuerySqlField.Group(name = "PK_RTL_ENTRIES_ID", order = 1))
        private Long id;

        /*
         * Constructors
         */
        public RTL_ENTRIES$PK(MetaStreamExtractor extractor) throws Exception {
            // ID is numeric here, read with getLong, unlike the string IDs of the other tables
            // shown.
            this.id = extractor.getLong("ID");
        }
    }

    /*
     * Attributes
     */
    private RTL_ENTRIES$PK primaryKey;

    /**
     * METHOD_ID leads IDX_RTL_ENTRIES_METHOD_ID_NAME and NAME follows, so the index serves lookups
     * by method, or method and name.
     */
    @QuerySqlField(name = "METHOD_ID", orderedGroups = @QuerySqlField.Group(name = "IDX_RTL_ENTRIES_METHOD_ID_NAME", order = 1))
    private String methodId;

    @QuerySqlField(name = "NAME", orderedGroups = @QuerySqlField.Group(name = "IDX_RTL_ENTRIES_METHOD_ID_NAME", order = 2))
    private String name;

    @QuerySqlField(name = "TYPE")
    private String type;

    /**
     * PARAMS is a Long; getLong decides what an empty column yields.
     */
    @QuerySqlField(name = "PARAMS")
    private Long params;

    @QuerySqlField(name = "FEATURES")
    private String features;

    /*
     * Constructors
     */
    public RTL_ENTRIES() {}

    /**
     * Creates {@link RTL_ENTRIES} object from {@link MetaStreamExtractor}.
     * @param extractor extracted stream object with {@link RTL_ENTRIES} data.
     */
    public RTL_ENTRIES(MetaStreamExtractor extractor) throws Exception {
        // Key first, then the value columns, all from the extractor's current row.
        primaryKey = new RTL_ENTRIES$PK(extractor);
        methodId = extractor.getString("METHOD_ID");
        name = extractor.getString("NAME");
        type = extractor.getString("TYPE");
        params = extractor.getLong("PARAMS");
        features = extractor.getString("FEATURES");
    }

    @Override
    public RTL_ENTRIES$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, matching the generic parameters of IMetaObject.
        return new Class<?>[] {RTL_ENTRIES.RTL_ENTRIES$PK.class, RTL_ENTRIES.class};
    }

    /**
     * Returns stream extractor to read meta data from json file.
     * @param filePath path to the json file with meta data.
     * @return stream extractor to read meta data from json file.
     */
    @Override
    public JsonMetaStreamExtractor<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> createExtractor(String filePath) throws Exception {
        // Create the stream extractor for the class model.
        return new JsonMetaStreamExtractor<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES>(filePath) {
            @Override
            public Map.Entry<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> extract() throws Exception {
                // One object per extractor row; the entry key is the object's own primary key
                // instance.
                RTL_ENTRIES c = new RTL_ENTRIES(this);
                return new T2<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> (c.getKey(), c);
            }
        };
    }

    /**
     * Returns stream extractor of object data from database.
     * @param connection database connection.
     * @return stream extractor of object data from database.
     */
    @Override
    public DatabaseMetaStreamExtractor<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> createExtractor(Connection connection) throws Exception  {
        // Reads the whole table; every column the constructor reads must be present.
        return createExtractor(connection, "SELECT * FROM RTL_ENTRIES");
    }

    /**
     * Returns stream extractor of object data from database according to custom sql statement.
     * @param connection database connection.
     * @param sql custom sql statement.
     * @return stream extractor of object data from database according to custom sql statement.
     */
    @Override
    public DatabaseMetaStreamExtractor<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> createExtractor(Connection connection, String sql) throws Exception {
        // Create the stream extractor for the class model.
        return new DatabaseMetaStreamExtractor<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES>(connection, sql) {
            @Override
            public Map.Entry<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> extract() throws Exception {
                // A custom statement must return ID, METHOD_ID, NAME, TYPE, PARAMS and FEATURES.
                RTL_ENTRIES c = new RTL_ENTRIES(this);
                return new T2<RTL_ENTRIES.RTL_ENTRIES$PK, RTL_ENTRIES> (c.getKey(), c);
            }
        };
    }
}
