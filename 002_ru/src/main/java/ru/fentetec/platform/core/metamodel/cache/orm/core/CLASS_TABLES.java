/*
 * Maps one row of the CLASS_TABLES table to a cache value keyed by its CLASS_ID. A row comes in
 * through a MetaStreamExtractor, either a JSON file extractor or a database extractor running a
 * query. The extracting constructor copies each column into a field annotated for Ignite SQL,
 * building the key first. Each extractor's extract method builds one record from the extractor's
 * current state and returns it as a key/value pair. The ordered groups in the annotations describe
 * the indexes, including one that spans the key's CLASS_ID and the value's CURRENT_KEY.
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

public class CLASS_TABLES implements IMetaObject<CLASS_TABLES.CLASS_TABLES$PK, CLASS_TABLES> {

    /**
     * Built from the same extractor row as the value fields; it is null on an instance made by the
     * no-argument constructor.
     */
    private CLASS_TABLES$PK primaryKey;

    /**
     * Sole column of the index named UNQ_CLASS_TABLES_TABLE_NAME.
     */
    @QuerySqlField(name = "TABLE_NAME", orderedGroups = { @QuerySqlField.Group(name = "UNQ_CLASS_TABLES_TABLE_NAME", order = 1) })
    private String tableName;

    @QuerySqlField(name = "CACHED")
    private Long cached;

    @QuerySqlField(name = "PARAM_GROUP")
    private String paramGroup;

    /**
     * Second column of UNQ_CLASS_TABLES_CLASS_KEY. The first is CLASS_ID in the key class, so the
     * index orders by class id and then by this value.
     */
    @QuerySqlField(name = "CURRENT_KEY", orderedGroups = { @QuerySqlField.Group(name = "UNQ_CLASS_TABLES_CLASS_KEY", order = 2) })
    private Long currentKey;

    @QuerySqlField(name = "LOB_PARAM_GROUP")
    private String lobParamGroup;

    @QuerySqlField(name = "OLD_ID_SOURCE")
    private String oldIdSource;

    @QuerySqlField(name = "OWNER")
    private String owner;

    @QuerySqlField(name = "LOG_OWNER")
    private String logOwner;

    @QuerySqlField(name = "LOG_TABLE")
    private String logTable;

    @QuerySqlField(name = "FLAGS")
    private String flags;

    @QuerySqlField(name = "PART_PROFILE_ID")
    private String partProfileId;

    /**
     * Key type whose CLASS_ID also leads the UNQ_CLASS_TABLES_CLASS_KEY group, so that index spans
     * key and value. As a non-static inner class it needs an enclosing instance, which the
     * extracting constructor supplies.
     */
    public class CLASS_TABLES$PK implements Serializable {

        @QuerySqlField(name = "CLASS_ID", orderedGroups = {
                @QuerySqlField.Group(name = "PK_CLASS_TABLES_CLASS_ID", order = 1),
                @QuerySqlField.Group(name = "UNQ_CLASS_TABLES_CLASS_KEY", order = 1)
        })
        private String classId;

        /**
         * Reads only CLASS_ID from the extractor's current row.
         */
        public CLASS_TABLES$PK(MetaStreamExtractor extractor) throws Exception {
            classId = extractor.getString("CLASS_ID");
        }
    }

    /**
     * Leaves every field null, the key included.
     */
    public CLASS_TABLES() {
    }

    /**
     * Fills the key and then every value column from the extractor's current row. CACHED and
     * CURRENT_KEY are read as Long and the rest as String. An exception from any read propagates,
     * and no record results.
     */
    public CLASS_TABLES(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new CLASS_TABLES$PK(extractor);
        tableName = extractor.getString("TABLE_NAME");
        cached = extractor.getLong("CACHED");
        paramGroup = extractor.getString("PARAM_GROUP");
        currentKey = extractor.getLong("CURRENT_KEY");
        lobParamGroup = extractor.getString("LOB_PARAM_GROUP");
        oldIdSource = extractor.getString("OLD_ID_SOURCE");
        owner = extractor.getString("OWNER");
        logOwner = extractor.getString("LOG_OWNER");
        logTable = extractor.getString("LOG_TABLE");
        flags = extractor.getString("FLAGS");
        partProfileId = extractor.getString("PART_PROFILE_ID");
    }

    @Override
    public CLASS_TABLES$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, then value class, in the same order as the type parameters of
        // IMetaObject.
        return new Class[] { CLASS_TABLES$PK.class, CLASS_TABLES.class };
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_TABLES$PK, CLASS_TABLES> createExtractor(String filePath) throws Exception {
        // The anonymous extractor passes itself to the record constructor, so each extract call
        // turns whatever the extractor currently holds into one record.
        return new JsonMetaStreamExtractor<CLASS_TABLES$PK, CLASS_TABLES>(filePath) {
            @Override
            public Map.Entry<CLASS_TABLES$PK, CLASS_TABLES> extract() throws Exception {
                CLASS_TABLES c = new CLASS_TABLES(this);
                // T2 serves as the Map.Entry, pairing the record's key with the record itself.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_TABLES$PK, CLASS_TABLES> createExtractor(final Connection connection) throws Exception {
        // SELECT * returns all columns, which covers every name the constructor reads, provided
        // the table has them.
        return createExtractor(connection, "SELECT * FROM CLASS_TABLES");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_TABLES$PK, CLASS_TABLES> createExtractor(final Connection connection,
                                                                                     final String sql) throws Exception {
        // Uses the same per-row mapping as the JSON extractor. A caller-supplied query should
        // return columns under the exact names the constructor reads.
        return new DatabaseMetaStreamExtractor<CLASS_TABLES$PK, CLASS_TABLES>(connection, sql) {
            @Override
            public Map.Entry<CLASS_TABLES$PK, CLASS_TABLES> extract() throws Exception {
                CLASS_TABLES c = new CLASS_TABLES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
