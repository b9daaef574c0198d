/*
 * Maps one row of CLASS_TAB_COLUMNS to a cache value keyed by the pair CLASS_ID and QUAL. Rows
 * arrive through a MetaStreamExtractor, read either from a JSON file or from a JDBC query. The
 * extracting constructor copies every column into an Ignite SQL field, building the composite key
 * first. Each extractor created here returns one record per extract call, paired with its key. Two
 * single-column indexes sit on TARGET_CLASS_ID and MAPPED_FROM, and the two key fields form a
 * separate index of their own.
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

public class CLASS_TAB_COLUMNS implements IMetaObject<CLASS_TAB_COLUMNS.CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS> {

    /**
     * Holds CLASS_ID and QUAL; it is null unless the extracting constructor ran.
     */
    private CLASS_TAB_COLUMNS$PK primaryKey;

    @QuerySqlField(name = "COLUMN_NAME")
    private String columnName;

    /**
     * Flag-like columns such as this one are kept as raw strings. No conversion to boolean happens
     * anywhere in this class.
     */
    @QuerySqlField(name = "DELETED")
    private String deleted;

    @QuerySqlField(name = "INDEXED")
    private String indexed;

    @QuerySqlField(name = "SELF_CLASS_ID")
    private String selfClassId;

    @QuerySqlField(name = "BASE_CLASS_ID")
    private String baseClassId;

    /**
     * Column DEF is held in defaultValue. SQL queries use the annotation's column name, not the
     * field name.
     */
    @QuerySqlField(name = "DEF")
    private String defaultValue;

    /**
     * Only column of index IDX_CLS_TAB_COLS_TARGET.
     */
    @QuerySqlField(name = "TARGET_CLASS_ID", orderedGroups = { @QuerySqlField.Group(name = "IDX_CLS_TAB_COLS_TARGET", order = 1) })
    private String targetClassId;

    @QuerySqlField(name = "LOGGING")
    private String logging;

    /**
     * A Java field cannot be named static, so column STATIC lives in staticFlag.
     */
    @QuerySqlField(name = "STATIC")
    private String staticFlag;

    @QuerySqlField(name = "NULLABLE")
    private String nullable;

    @QuerySqlField(name = "TABLE_NAME")
    private String tableName;

    /**
     * Only column of index IDX_CLS_TAB_COLS_MAPPED.
     */
    @QuerySqlField(name = "MAPPED_FROM", orderedGroups = { @QuerySqlField.Group(name = "IDX_CLS_TAB_COLS_MAPPED", order = 1) })
    private String mappedFrom;

    @QuerySqlField(name = "MAP_STYLE")
    private String mapStyle;

    @QuerySqlField(name = "EDITABLE")
    private String editable;

    /**
     * Read with getLong, as is QUAL_POS; every other value column is read as a String.
     */
    @QuerySqlField(name = "POSITION")
    private Long position;

    @QuerySqlField(name = "HOST_TYPE")
    private String hostType;

    @QuerySqlField(name = "NOT_NULL")
    private String notNull;

    @QuerySqlField(name = "SEQUENCED")
    private String sequenced;

    @QuerySqlField(name = "NT_TABLE")
    private String ntTable;

    @QuerySqlField(name = "NOT_CACHED")
    private String notCached;

    @QuerySqlField(name = "QUAL_POS")
    private Long qualPos;

    @QuerySqlField(name = "FLAGS")
    private String flags;

    @QuerySqlField(name = "SEQ_NUM")
    private String seqNum;

    /**
     * Composite key. The index PK_CLS_TAB_COLS_CLS_ID_QUAL places CLASS_ID first and QUAL second,
     * through the order values, even though QUAL is declared and read first.
     */
    public class CLASS_TAB_COLUMNS$PK implements Serializable {

        @QuerySqlField(name = "QUAL", orderedGroups = { @QuerySqlField.Group(name = "PK_CLS_TAB_COLS_CLS_ID_QUAL", order = 2) })
        private String qual;

        @QuerySqlField(name = "CLASS_ID", orderedGroups = { @QuerySqlField.Group(name = "PK_CLS_TAB_COLS_CLS_ID_QUAL", order = 1) })
        private String classId;

        /**
         * Reads both key columns from the extractor's current row. The order of these reads does
         * not change the index column order.
         */
        public CLASS_TAB_COLUMNS$PK(MetaStreamExtractor extractor) throws Exception {
            qual = extractor.getString("QUAL");
            classId = extractor.getString("CLASS_ID");
        }
    }

    /**
     * Leaves all fields null, so getKey returns null on such an instance.
     */
    public CLASS_TAB_COLUMNS() {
    }

    /**
     * Builds the key before the value columns, all from the same extractor row. POSITION and
     * QUAL_POS go through getLong and the other columns through getString. An exception from any
     * read aborts construction.
     */
    public CLASS_TAB_COLUMNS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new CLASS_TAB_COLUMNS$PK(extractor);
        columnName = extractor.getString("COLUMN_NAME");
        deleted = extractor.getString("DELETED");
        indexed = extractor.getString("INDEXED");
        selfClassId = extractor.getString("SELF_CLASS_ID");
        baseClassId = extractor.getString("BASE_CLASS_ID");
        defaultValue = extractor.getString("DEF");
        targetClassId = extractor.getString("TARGET_CLASS_ID");
        logging = extractor.getString("LOGGING");
        staticFlag = extractor.getString("STATIC");
        nullable = extractor.getString("NULLABLE");
        tableName = extractor.getString("TABLE_NAME");
        mappedFrom = extractor.getString("MAPPED_FROM");
        mapStyle = extractor.getString("MAP_STYLE");
        editable = extractor.getString("EDITABLE");
        position = extractor.getLong("POSITION");
        hostType = extractor.getString("HOST_TYPE");
        notNull = extractor.getString("NOT_NULL");
        sequenced = extractor.getString("SEQUENCED");
        ntTable = extractor.getString("NT_TABLE");
        notCached = extractor.getString("NOT_CACHED");
        qualPos = extractor.getLong("QUAL_POS");
        flags = extractor.getString("FLAGS");
        seqNum = extractor.getString("SEQ_NUM");
    }

    @Override
    public CLASS_TAB_COLUMNS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, then value class, matching the type parameter order of IMetaObject.
        return new Class[] { CLASS_TAB_COLUMNS$PK.class, CLASS_TAB_COLUMNS.class };
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS> createExtractor(String filePath) throws Exception {
        // The anonymous extractor hands itself to the record constructor, so each extract builds
        // exactly one record from its current state.
        return new JsonMetaStreamExtractor<CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS>(filePath) {
            @Override
            public Map.Entry<CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS> extract() throws Exception {
                CLASS_TAB_COLUMNS c = new CLASS_TAB_COLUMNS(this);
                // T2 acts as the Map.Entry, carrying the key taken from the freshly built record
                // together with the record.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS> createExtractor(final Connection connection) throws
            Exception {
        // SELECT * brings back all columns, so each name read by the constructor is available if
        // the table defines it.
        return createExtractor(connection, "SELECT * FROM CLASS_TAB_COLUMNS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS> createExtractor(final Connection connection,
                                                                                                final String sql) throws Exception {
        // A caller-supplied query is mapped the same way, so it should select every column under
        // the name the constructor reads, including both key columns.
        return new DatabaseMetaStreamExtractor<CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS>(connection, sql) {
            @Override
            public Map.Entry<CLASS_TAB_COLUMNS$PK, CLASS_TAB_COLUMNS> extract() throws Exception {
                CLASS_TAB_COLUMNS c = new CLASS_TAB_COLUMNS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
