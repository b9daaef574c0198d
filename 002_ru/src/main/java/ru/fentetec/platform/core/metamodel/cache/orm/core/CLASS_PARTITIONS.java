/*
 * Turns each CLASS_PARTITIONS row into a cache entry keyed by class id, partition position and
 * mirror. The value carries seventeen storage and description columns as SQL-visible fields. A
 * JSON-file or JDBC extractor's extract() passes itself to the row constructor. The constructor
 * first builds the key, then reads each value column by name, and extract() returns key and object
 * together as a T2. The key fields also declare two composite index groups, so lookups by class
 * and position, or by mirror, can use an index.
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

public class CLASS_PARTITIONS implements IMetaObject<CLASS_PARTITIONS.CLASS_PARTITIONS$PK, CLASS_PARTITIONS> {

    private CLASS_PARTITIONS$PK primaryKey;

    @QuerySqlField(name = "PARTITION_NAME")
    private String partitionName;

    /**
     * The number columns from here on are read with getLong into boxed Long fields, not
     * primitives.
     */
    @QuerySqlField(name = "PARTITION_KEY")
    private Long partitionKey;

    @QuerySqlField(name = "IDX_TABLESPACE")
    private String indexTablespace;

    @QuerySqlField(name = "TABLESPACE_NAME")
    private String tablespaceName;

    @QuerySqlField(name = "STATUS")
    private String status;

    @QuerySqlField(name = "FILE_NAME")
    private String fileName;

    @QuerySqlField(name = "DESCRIPTION")
    private String description;

    @QuerySqlField(name = "CONDITION")
    private String condition;

    @QuerySqlField(name = "PCT_FREE")
    private Long pctFree;

    @QuerySqlField(name = "PCT_USED")
    private Long pctUsed;

    @QuerySqlField(name = "INI_TRANS")
    private Long iniTrans;

    @QuerySqlField(name = "MAX_TRANS")
    private Long maxTrans;

    @QuerySqlField(name = "INITIAL_EXTENT")
    private Long initialExtent;

    @QuerySqlField(name = "NEXT_EXTENT")
    private Long nextExtent;

    @QuerySqlField(name = "FREELISTS")
    private Long freelists;

    @QuerySqlField(name = "FREELIST_GROUPS")
    private Long freelistGroups;

    @QuerySqlField(name = "MIRROR_OWNER")
    private String mirrorOwner;

    /**
     * Static nested class, so each key instance holds only the key columns and no reference to
     * the enclosing row object.
     */
    public static class CLASS_PARTITIONS$PK implements Serializable {

        /**
         * CLASS_ID (order 1) and PARTITION_POSITION (order 2) make up
         * UNQ_CLASS_PARTITIONS_CLASS_POS. A query for one class id can therefore walk its
         * partitions in position order through that index.
         */
        @QuerySqlField(name = "CLASS_ID", orderedGroups = @QuerySqlField.Group(name = "UNQ_CLASS_PARTITIONS_CLASS_POS", order = 1))
        private String classId;

        @QuerySqlField(name = "PARTITION_POSITION", orderedGroups = @QuerySqlField.Group(name = "UNQ_CLASS_PARTITIONS_CLASS_POS", order = 2))
        private Long partitionPosition;

        /**
         * MIRROR alone forms the group UNQ_CLASS_PARTITIONS_MIRROR, a one-column index. Because
         * MIRROR is also in the key, rows with the same class and position but different MIRROR
         * values become separate entries.
         */
        @QuerySqlField(name = "MIRROR", orderedGroups = @QuerySqlField.Group(name = "UNQ_CLASS_PARTITIONS_MIRROR", order = 1))
        private String mirror;


        /**
         * Reads only the three key columns. The order of the reads has no effect on the result.
         */
        public CLASS_PARTITIONS$PK(MetaStreamExtractor streamObj) throws Exception {
            this.partitionPosition = streamObj.getLong("PARTITION_POSITION");
            this.classId = streamObj.getString("CLASS_ID");
            this.mirror = streamObj.getString("MIRROR");
        }

    }

    public CLASS_PARTITIONS(){}

    public CLASS_PARTITIONS(MetaStreamExtractor streamObj) throws Exception {

        // The key must come from the same extractor before the value columns are read, so that key
        // and value describe one record.
        this.primaryKey = new CLASS_PARTITIONS$PK(streamObj);
        // Each string passed to getString/getLong is the source column name. It is kept equal to
        // the field's @QuerySqlField name, but changing one does not change the other.
        this.partitionName = streamObj.getString("PARTITION_NAME");
        this.partitionKey = streamObj.getLong("PARTITION_KEY");
        this.indexTablespace = streamObj.getString("IDX_TABLESPACE");
        this.tablespaceName = streamObj.getString("TABLESPACE_NAME");
        this.status = streamObj.getString("STATUS");
        this.fileName = streamObj.getString("FILE_NAME");
        this.description = streamObj.getString("DESCRIPTION");
        this.condition = streamObj.getString("CONDITION");
        this.pctFree = streamObj.getLong("PCT_FREE");
        this.pctUsed = streamObj.getLong("PCT_USED");
        this.iniTrans = streamObj.getLong("INI_TRANS");
        this.maxTrans = streamObj.getLong("MAX_TRANS");
        this.initialExtent = streamObj.getLong("INITIAL_EXTENT");
        this.nextExtent = streamObj.getLong("NEXT_EXTENT");
        this.freelists = streamObj.getLong("FREELISTS");
        this.freelistGroups = streamObj.getLong("FREELIST_GROUPS");
        // MIRROR_OWNER is a plain value column, separate from the MIRROR key column.
        this.mirrorOwner = streamObj.getString("MIRROR_OWNER");
    }

    @Override
    public CLASS_PARTITIONS$PK getKey(){
        // Returns null for an instance made with the no-argument constructor.
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Returns the key class first and the value class second.
        return new Class[] {CLASS_PARTITIONS$PK.class, CLASS_PARTITIONS.class};
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_PARTITIONS$PK, CLASS_PARTITIONS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CLASS_PARTITIONS$PK, CLASS_PARTITIONS>(filePath) {
            @Override
            public Map.Entry<CLASS_PARTITIONS$PK, CLASS_PARTITIONS> extract() throws Exception {
                CLASS_PARTITIONS classPartitions = new CLASS_PARTITIONS(this);
                return new T2<>(classPartitions.getKey(), classPartitions);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_PARTITIONS$PK, CLASS_PARTITIONS> createExtractor(Connection connection) throws Exception {
        // Loads every row. A caller wanting a subset uses the overload below with its own query.
        return createExtractor(connection, "SELECT * FROM CLASS_PARTITIONS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_PARTITIONS$PK, CLASS_PARTITIONS> createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CLASS_PARTITIONS$PK, CLASS_PARTITIONS>(connection, query) {
            @Override
            public Map.Entry<CLASS_PARTITIONS$PK, CLASS_PARTITIONS> extract() throws Exception {
                // Builds the entry the same way as the JSON path, so both sources yield identical
                // keys for equal column values.
                CLASS_PARTITIONS classPartitions = new CLASS_PARTITIONS(this);
                return new T2<>(classPartitions.getKey(), classPartitions);
            }
        };
    }
}
