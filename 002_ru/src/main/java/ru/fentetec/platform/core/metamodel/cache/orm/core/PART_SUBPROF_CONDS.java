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
 * The persistent class for the PART_SUBPROF_CONDS database table.
 * @see PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK
 */
public class PART_SUBPROF_CONDS implements IMetaObject<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> {

    /**
     * The persistent composite primary key class for the PART_SUBPROF_CONDS database table.
     */
    public class PART_SUBPROF_CONDS$PK implements Serializable {

        /*
         * Attributes
         */
        @QuerySqlField(name = "CONDITION_VALUE", orderedGroups = @QuerySqlField.Group(name = "UNQ_PART_SUBPROF_CONDS", order = 2))
        private String conditionValue;

        /**
         * SUBPROFILE_ID is first in the UNQ_PART_SUBPROF_CONDS group and CONDITION_VALUE second,
         * so the index serves lookups by subprofile alone but not by condition value alone.
         */
        @QuerySqlField(name = "SUBPROFILE_ID", orderedGroups = @QuerySqlField.Group(name = "UNQ_PART_SUBPROF_CONDS", order = 1))
        private String subprofileId;

        /*
         * Constructors
         */
        public PART_SUBPROF_CONDS$PK(MetaStreamExtractor extractor) throws Exception {
            // Field declaration order differs from index order; only the order values in the
            // annotations decide the index column order.
            this.conditionValue = extractor.getString("CONDITION_VALUE");
            this.subprofileId = extractor.getString("SUBPROFILE_ID");
        }
    }

    /*
     * Attributes
     */
    private PART_SUBPROF_CONDS$PK primaryKey;

    @QuerySqlField(name = "CONDITION_ID")
    private Long conditionId;


    /*
     * Constructors
     */
    public PART_SUBPROF_CONDS() {}

    /**
     * Creates {@link PART_SUBPROF_CONDS} object from {@link MetaStreamExtractor}.
     * @param extractor extracted stream object with {@link PART_SUBPROF_CONDS} data.
     */
    public PART_SUBPROF_CONDS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new PART_SUBPROF_CONDS$PK(extractor);
        // CONDITION_ID is outside the key, so rows that differ only in it collapse to one cache
        // entry.
        conditionId = extractor.getLong("CONDITION_ID");
    }

    @Override
    public PART_SUBPROF_CONDS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, matching the generic parameters of IMetaObject.
        return new Class<?>[] {PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK.class, PART_SUBPROF_CONDS.class};
    }

    /**
     * Returns stream extractor to read meta data from json file.
     * @param filePath path to the json file with meta data.
     * @return stream extractor to read meta data from json file.
     */
    @Override
    public JsonMetaStreamExtractor<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> createExtractor(String filePath) throws Exception {
        // Create the stream extractor for the class model.
        return new JsonMetaStreamExtractor<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS>(filePath) {
            @Override
            public Map.Entry<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> extract() throws Exception {
                // One object per extractor row; the entry key is the object's own primary key
                // instance.
                PART_SUBPROF_CONDS c = new PART_SUBPROF_CONDS(this);
                return new T2<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> (c.getKey(), c);
            }
        };
    }

    /**
     * Returns stream extractor of object data from database.
     * @param connection database connection.
     * @return stream extractor of object data from database.
     */
    @Override
    public DatabaseMetaStreamExtractor<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> createExtractor(Connection connection) throws Exception  {
        // Reads the whole table; any column the constructor reads must be in the result set.
        return createExtractor(connection, "SELECT * FROM PART_SUBPROF_CONDS");
    }

    /**
     * Returns stream extractor of object data from database according to custom sql statement.
     * @param connection database connection.
     * @param sql custom sql statement.
     * @return stream extractor of object data from database according to custom sql statement.
     */
    @Override
    public DatabaseMetaStreamExtractor<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> createExtractor(Connection connection, String sql) throws Exception {
        // Create the stream extractor for the class model.
        return new DatabaseMetaStreamExtractor<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS>(connection, sql) {
            @Override
            public Map.Entry<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> extract() throws Exception {
                // A custom statement must still yield CONDITION_VALUE, SUBPROFILE_ID and
                // CONDITION_ID.
                PART_SUBPROF_CONDS c = new PART_SUBPROF_CONDS(this);
                return new T2<PART_SUBPROF_CONDS.PART_SUBPROF_CONDS$PK, PART_SUBPROF_CONDS> (c.getKey(), c);
            }
        };
    }
}
