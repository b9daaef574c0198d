/*
 * Turns one PARTITIONING_CONDITIONS record into a cache entry. The key,
 * PARTITIONING_CONDITIONS$PK, combines PROFILE_ID and CONDITION_VALUE, and the value adds only the
 * numeric CONDITION_ID. A JSON file or JDBC query is wrapped in an extractor, and each extract()
 * call builds the key and then the object from the current record, returning both as one pair. The
 * annotations expose the three columns to Ignite SQL and declare two indexes.
 */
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

public class PARTITIONING_CONDITIONS implements IMetaObject<PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS> {

/**
 * Struct PARTITIONING_CONDITIONS's primary key
 */
    public class PARTITIONING_CONDITIONS$PK implements Serializable {
        /**
         * PROFILE_ID is column 1 of UNQ_PART_COND_PROF_ID_COND_VAL, so lookups by profile alone
         * can use that index as a prefix.
         */
        @QuerySqlField(name = "PROFILE_ID", orderedGroups = {@QuerySqlField.Group(name = "UNQ_PART_COND_PROF_ID_COND_VAL", order = 1)})
        private String profileId;

        /**
         * CONDITION_VALUE is a string and the second key column: profile P with values A and B
         * gives two distinct keys.
         */
        @QuerySqlField(name = "CONDITION_VALUE", orderedGroups = {@QuerySqlField.Group(name = "UNQ_PART_COND_PROF_ID_COND_VAL", order = 2)})
        private String conditionValue;

        /**
         * Reads both key columns by name from the extractor's current record.
         */
        public PARTITIONING_CONDITIONS$PK (MetaStreamExtractor extractor) throws Exception {
            this.profileId = extractor.getString("PROFILE_ID");
            this.conditionValue = extractor.getString("CONDITION_VALUE");
        }
    }

    private PARTITIONING_CONDITIONS$PK primaryKey;
    /** Field CONDITION_ID */
    @QuerySqlField(name = "CONDITION_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_PARTITIONING_CONDITIONS_ID", order = 1)})
    private Long conditionId;

    /**
     * Leaves the key and CONDITION_ID null.
     */
    public PARTITIONING_CONDITIONS() { }

    public PARTITIONING_CONDITIONS(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new PARTITIONING_CONDITIONS$PK(extractor);
        // CONDITION_ID is read through getLong, after the key has been built from the same record.
        this.conditionId = extractor.getLong("CONDITION_ID");
    }

    @Override
    public PARTITIONING_CONDITIONS$PK getKey() {
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, then value class, as in the IMetaObject type arguments.
        return new Class<?>[] {PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK.class, PARTITIONING_CONDITIONS.class};
    }
    /**
     * Creates JSON extractor for PARTITIONING_CONDITIONS
     *
     * @param filePath - A path to file from which a stream is extracted
     * @return JsonMetaStreamExtractor with extract() method
     */
    @Override
    public JsonMetaStreamExtractor<PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS> createExtractor(
            String filePath) throws Exception {
        return new JsonMetaStreamExtractor<PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS>(filePath) {
            @Override
            public Map.Entry<PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS> extract() throws Exception {
                // This JSON extractor passes itself, so the constructor reads its current record.
                PARTITIONING_CONDITIONS c = new PARTITIONING_CONDITIONS(this);
                // Ignite's T2 tuple carries the key and object out as a Map.Entry.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    /**
     * Creates database extractor for PARTITIONING_CONDITIONS
     *
     * @param connection - A DB connection from which a stream is extracted
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor <PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS>
            createExtractor(Connection connection) throws Exception {
        // SELECT * returns all three columns the constructors ask for.
        return createExtractor(connection, "SELECT * FROM PARTITIONING_CONDITIONS");
    }

    /**
     * Creates database extractor for PARTITIONING_CONDITIONS
     *
     * @param connection - A DB connection from which a stream is extracted
     * @param sql        - A SQL-query to extract required attributes
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor<PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS>
            createExtractor(Connection connection, String sql) throws Exception {
        // A custom query still goes through the same constructor, which reads PROFILE_ID,
        // CONDITION_VALUE and CONDITION_ID by name.
        return new DatabaseMetaStreamExtractor<PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS>(
                connection, sql) {
            @Override
            public Map.Entry<PARTITIONING_CONDITIONS.PARTITIONING_CONDITIONS$PK, PARTITIONING_CONDITIONS> extract() throws Exception {
                PARTITIONING_CONDITIONS c = new PARTITIONING_CONDITIONS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
