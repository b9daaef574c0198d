/*
 * Maps one row of the CRITERIA table to a cache value keyed by its ID. The row comes from a
 * MetaStreamExtractor backed either by a JSON file or by a JDBC query. The extracting constructor
 * builds the key first, then copies each column into an Ignite SQL field. Only MODIFIED is read as
 * a Date; every other value column is read as a String. Each extract call on the extractors made
 * here returns one record paired with its key, and the annotations declare a CLASS_ID/FLAGS group
 * index plus single-column indexes on SHORT_NAME, EXT_ID and SRC_ID.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class CRITERIA implements IMetaObject<CRITERIA.CRITERIA$PK, CRITERIA> {

    /**
     * Null unless the extracting constructor filled it.
     */
    private CRITERIA$PK primaryKey;

    /**
     * First column of IDX_CRITERIA_CLASS_ID_FLAGS; FLAGS is the second, so the index orders by
     * class id and then by flags.
     */
    @QuerySqlField(name = "CLASS_ID", orderedGroups = { @QuerySqlField.Group(name = "IDX_CRITERIA_CLASS_ID_FLAGS", order = 1) })
    private String classId;

    @QuerySqlField(name = "NAME")
    private String name;

    /**
     * Only column of the index named UQ_CRITERIA_SHORT_NAME.
     */
    @QuerySqlField(name = "SHORT_NAME", orderedGroups = { @QuerySqlField.Group(name = "UQ_CRITERIA_SHORT_NAME", order = 1) })
    private String shortName;

    @QuerySqlField(name = "CONDITION")
    private String condition;

    @QuerySqlField(name = "HIERARCHY_ATTR")
    private String hierarchyAttr;

    /**
     * Second column of IDX_CRITERIA_CLASS_ID_FLAGS. It is a raw string, so lookups match its text
     * exactly as stored.
     */
    @QuerySqlField(name = "FLAGS", orderedGroups = { @QuerySqlField.Group(name = "IDX_CRITERIA_CLASS_ID_FLAGS", order = 2) })
    private String flags;

    @QuerySqlField(name = "OBJECT_RIGHTS")
    private String objectRights;

    @QuerySqlField(name = "NOT_OBJECTS")
    private String notObjects;

    @QuerySqlField(name = "NOT_RIGHTS")
    private String notRights;

    @QuerySqlField(name = "PROPAGATE")
    private String propagate;

    /**
     * Column DEF lives in defaultValue; SQL refers to it as DEF.
     */
    @QuerySqlField(name = "DEF")
    private String defaultValue;

    @QuerySqlField(name = "HINTS")
    private String hints;

    @QuerySqlField(name = "PROPERTIES")
    private String properties;

    /**
     * Read with getDate as a java.util.Date, the only date-typed column in this class.
     */
    @QuerySqlField(name = "MODIFIED")
    private Date modified;

    @QuerySqlField(name = "TAG")
    private String tag;

    @QuerySqlField(name = "CELL_STYLE")
    private String cellStyle;

    @QuerySqlField(name = "ORDER_BY")
    private String orderBy;

    @QuerySqlField(name = "CARD_CONDITION")
    private String cardCondition;

    @QuerySqlField(name = "ACCESS_GROUP")
    private String accessGroup;

    @QuerySqlField(name = "GROUP_BY")
    private String groupBy;

    @QuerySqlField(name = "REF_RIGHTS")
    private String refRights;

    /**
     * Only column of UNQ_CRITERIA_EXT_ID.
     */
    @QuerySqlField(name = "EXT_ID", orderedGroups = { @QuerySqlField.Group(name = "UNQ_CRITERIA_EXT_ID", order = 1) })
    private String extId;

    /**
     * Only column of UNQ_CRITERIA_SRC_ID.
     */
    @QuerySqlField(name = "SRC_ID", orderedGroups = { @QuerySqlField.Group(name = "UNQ_CRITERIA_SRC_ID", order = 1) })
    private String srcId;

    @QuerySqlField(name = "NESTED_QUAL")
    private String nestedQual;

    /**
     * Key holding the single ID column that makes up PK_CRITERIA_ID. Being a non-static inner
     * class, it is created through the enclosing record.
     */
    public class CRITERIA$PK implements Serializable {

        @QuerySqlField(name = "ID", orderedGroups = { @QuerySqlField.Group(name = "PK_CRITERIA_ID", order = 1) })
        private String recordId;

        /**
         * Reads only ID from the extractor's current row.
         */
        public CRITERIA$PK(MetaStreamExtractor extractor) throws Exception {
            recordId = extractor.getString("ID");
        }
    }

    /**
     * Leaves every field null, so getKey returns null.
     */
    public CRITERIA() {
    }

    /**
     * Reads the key and then all value columns from the same extractor row. MODIFIED goes through
     * getDate and the rest through getString. An exception from any read propagates, and no record
     * is produced.
     */
    public CRITERIA(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new CRITERIA$PK(extractor);
        classId = extractor.getString("CLASS_ID");
        name = extractor.getString("NAME");
        shortName = extractor.getString("SHORT_NAME");
        condition = extractor.getString("CONDITION");
        hierarchyAttr = extractor.getString("HIERARCHY_ATTR");
        flags = extractor.getString("FLAGS");
        objectRights = extractor.getString("OBJECT_RIGHTS");
        notObjects = extractor.getString("NOT_OBJECTS");
        notRights = extractor.getString("NOT_RIGHTS");
        propagate = extractor.getString("PROPAGATE");
        defaultValue = extractor.getString("DEF");
        hints = extractor.getString("HINTS");
        properties = extractor.getString("PROPERTIES");
        modified = extractor.getDate("MODIFIED");
        tag = extractor.getString("TAG");
        cellStyle = extractor.getString("CELL_STYLE");
        orderBy = extractor.getString("ORDER_BY");
        cardCondition = extractor.getString("CARD_CONDITION");
        accessGroup = extractor.getString("ACCESS_GROUP");
        groupBy = extractor.getString("GROUP_BY");
        refRights = extractor.getString("REF_RIGHTS");
        extId = extractor.getString("EXT_ID");
        srcId = extractor.getString("SRC_ID");
        nestedQual = extractor.getString("NESTED_QUAL");
    }

    @Override
    public CRITERIA$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, then value class, matching IMetaObject's type parameter order.
        return new Class[] { CRITERIA$PK.class, CRITERIA.class };
    }

    @Override
    public JsonMetaStreamExtractor<CRITERIA$PK, CRITERIA> createExtractor(String filePath) throws Exception {
        // The anonymous extractor gives itself to the record constructor, so each extract call
        // converts its current state into one CRITERIA record.
        return new JsonMetaStreamExtractor<CRITERIA$PK, CRITERIA>(filePath) {
            @Override
            public Map.Entry<CRITERIA$PK, CRITERIA> extract() throws Exception {
                CRITERIA c = new CRITERIA(this);
                // T2 doubles as the Map.Entry, with the new record's key as the key and the record
                // as the value.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CRITERIA$PK, CRITERIA> createExtractor(final Connection connection) throws Exception {
        // SELECT * returns all columns, which covers each name the constructor reads if the table
        // defines it.
        return createExtractor(connection, "SELECT * FROM CRITERIA");
    }

    @Override
    public DatabaseMetaStreamExtractor<CRITERIA$PK, CRITERIA> createExtractor(final Connection connection,
                                                                              final String sql) throws Exception {
        // Maps rows the same way as the default query, so a custom query should select every
        // column under the names the constructor reads, with MODIFIED in a form getDate can read.
        return new DatabaseMetaStreamExtractor<CRITERIA$PK, CRITERIA>(connection, sql) {
            @Override
            public Map.Entry<CRITERIA$PK, CRITERIA> extract() throws Exception {
                CRITERIA c = new CRITERIA(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
