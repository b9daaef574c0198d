/*
 * Turns one PARTITIONING_PROFILES record into a cache entry. The key holds only the string ID, and
 * the value holds the remaining profile columns. Either a JSON file or a JDBC query is wrapped in
 * a MetaStreamExtractor. Each extract() call builds the key and then the object from the current
 * record and returns them as one pair. The ID column alone carries an index; the other annotated
 * fields can be queried through Ignite SQL but are not indexed.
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

public class PARTITIONING_PROFILES implements IMetaObject<PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES> {

/**
 * Struct PARTITIONING_PROFILES's primary key
 */
    public class PARTITIONING_PROFILES$PK implements Serializable {
        /**
         * The index group PK_PARTITIONING_PROFILES_ID has this single column at order 1.
         */
        @QuerySqlField(name = "ID", orderedGroups = @QuerySqlField.Group(name = "PK_PARTITIONING_PROFILES_ID", order = 1))
        private String id;

        /**
         * Reads only ID; the outer constructor calls this before reading any value column.
         */
        public PARTITIONING_PROFILES$PK (MetaStreamExtractor extractor) throws Exception {
            this.id = extractor.getString("ID");
        }
    }

    /**
     * Several Java field names differ from their columns: exclusive is IS_EXCLUSIVE and
     * attributeId is ATTR_ID. Queries must use the column names from the annotations.
     */
    private PARTITIONING_PROFILES$PK primaryKey;
    /** Field IS_EXCLUSIVE */
    @QuerySqlField(name = "IS_EXCLUSIVE")
    private String exclusive;
    /** Field RATIO */
    @QuerySqlField(name = "RATIO")
    private Long ratio;
    /** Field NAME */
    @QuerySqlField(name = "NAME")
    private String name;
    /** Field ATTR_ID */
    @QuerySqlField(name = "ATTR_ID")
    private String attributeId;
    /** Field SELF_CLASS_ID */
    @QuerySqlField(name = "SELF_CLASS_ID")
    private String selfClassId;
    /** Field TYPE */
    @QuerySqlField(name = "TYPE")
    private String type;
    /** Field HAS_DEFAULT_PART */
    @QuerySqlField(name = "HAS_DEFAULT_PART")
    private String hasDefaultPart;
    /** Field ROW_MOVEMENT */
    @QuerySqlField(name = "ROW_MOVEMENT")
    private String rowMovement;
    /** Field SUBPROFILE_ID */
    @QuerySqlField(name = "SUBPROFILE_ID")
    private String subprofileId;
    /** Field INTERVAL_VALUE */
    @QuerySqlField(name = "INTERVAL_VALUE")
    private Long intervalValue;
    /** Field INTERVAL_UNIT */
    @QuerySqlField(name = "INTERVAL_UNIT")
    private String intervalUnit;

    /**
     * All fields stay null, so getKey() returns null for an object built this way.
     */
    public PARTITIONING_PROFILES() { }

    /**
     * Each column is requested by its table name from the extractor's current record.
     */
    public PARTITIONING_PROFILES(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new PARTITIONING_PROFILES$PK(extractor);
        this.exclusive = extractor.getString("IS_EXCLUSIVE");
        // RATIO and INTERVAL_VALUE are the only numeric columns, read through getLong;
        // IS_EXCLUSIVE, HAS_DEFAULT_PART and ROW_MOVEMENT are kept as strings.
        this.ratio = extractor.getLong("RATIO");
        this.name = extractor.getString("NAME");
        this.attributeId = extractor.getString("ATTR_ID");
        this.selfClassId = extractor.getString("SELF_CLASS_ID");
        this.type = extractor.getString("TYPE");
        this.hasDefaultPart = extractor.getString("HAS_DEFAULT_PART");
        this.rowMovement = extractor.getString("ROW_MOVEMENT");
        // SUBPROFILE_ID is stored as a plain string, with no index on it.
        this.subprofileId = extractor.getString("SUBPROFILE_ID");
        this.intervalValue = extractor.getLong("INTERVAL_VALUE");
        this.intervalUnit = extractor.getString("INTERVAL_UNIT");
    }

    @Override
    public PARTITIONING_PROFILES$PK getKey() {
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Returns the key class before the value class, the order of the IMetaObject type
        // arguments.
        return new Class<?>[] {PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK.class, PARTITIONING_PROFILES.class};
    }
    /**
     * Creates JSON extractor for PARTITIONING_PROFILES
     *
     * @param filePath - A path to file from which a stream is extracted
     * @return JsonMetaStreamExtractor with extract() method
     */
    @Override
    public JsonMetaStreamExtractor<PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES> createExtractor(
            String filePath) throws Exception {
        return new JsonMetaStreamExtractor<PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES>(filePath) {
            @Override
            public Map.Entry<PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES> extract() throws Exception {
                // The anonymous JSON extractor supplies itself as the record source for the
                // constructor.
                PARTITIONING_PROFILES c = new PARTITIONING_PROFILES(this);
                // Ignite's T2 tuple returns key and object together as a Map.Entry.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    /**
     * Creates database extractor for PARTITIONING_PROFILES
     *
     * @param connection - A DB connection from which a stream is extracted
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor <PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES>
            createExtractor(Connection connection) throws Exception {
        // SELECT * provides every column that both constructors read.
        return createExtractor(connection, "SELECT * FROM PARTITIONING_PROFILES");
    }

    /**
     * Creates database extractor for PARTITIONING_PROFILES
     *
     * @param connection - A DB connection from which a stream is extracted
     * @param sql        - A SQL-query to extract required attributes
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor<PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES>
            createExtractor(Connection connection, String sql) throws Exception {
        // Any query passed here feeds the same constructor, which asks for each profile column by
        // name.
        return new DatabaseMetaStreamExtractor<PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES>(
                connection, sql) {
            @Override
            public Map.Entry<PARTITIONING_PROFILES.PARTITIONING_PROFILES$PK, PARTITIONING_PROFILES> extract() throws Exception {
                // Builds one profile from the current row and pairs it with its key.
                PARTITIONING_PROFILES c = new PARTITIONING_PROFILES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
