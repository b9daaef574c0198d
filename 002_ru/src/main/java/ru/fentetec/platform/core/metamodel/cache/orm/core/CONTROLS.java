/*
 * Maps one row of the CONTROLS table to a cache value keyed by its ID. A MetaStreamExtractor, fed
 * either from a JSON file or from a JDBC query, supplies the row. The extracting constructor
 * creates the key first and then copies each column into an Ignite SQL field. Each extract call on
 * the extractors built here yields one record paired with its key. The annotations define a
 * two-column group on METH_ID and POSITION, plus single-column indexes on PARENT, DEPEND and
 * CRIT_ID.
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

public class CONTROLS implements IMetaObject<CONTROLS.CONTROLS$PK, CONTROLS> {

    /**
     * Set only by the extracting constructor; it is null otherwise.
     */
    private CONTROLS$PK primaryKey;

    /**
     * Column METH_ID is stored in methodId and is the first column of
     * UNQ_CONTROLS_METH_ID_POSITION; POSITION is the second.
     */
    @QuerySqlField(name = "METH_ID", orderedGroups = { @QuerySqlField.Group(name = "UNQ_CONTROLS_METH_ID_POSITION", order = 1) })
    private String methodId;

    @QuerySqlField(name = "QUALIFIER")
    private String qualifier;

    @QuerySqlField(name = "CONTROL")
    private String control;

    /**
     * TOP, LEFT, HEIGHT and WIDTH are all Long values read with getLong, so each may hold whatever
     * the extractor yields for an absent value.
     */
    @QuerySqlField(name = "TOP")
    private Long top;

    @QuerySqlField(name = "LEFT")
    private Long left;

    @QuerySqlField(name = "HEIGHT")
    private Long height;

    @QuerySqlField(name = "WIDTH")
    private Long width;

    @QuerySqlField(name = "CAPTION")
    private String caption;

    /**
     * Only column of IDX_CONTROLS_PARENT.
     */
    @QuerySqlField(name = "PARENT", orderedGroups = { @QuerySqlField.Group(name = "IDX_CONTROLS_PARENT", order = 1) })
    private String parent;

    @QuerySqlField(name = "TAB_INDEX")
    private Long tabIndex;

    @QuerySqlField(name = "PROPERTIES")
    private String properties;

    @QuerySqlField(name = "CLASS_ID")
    private String classId;

    /**
     * Only column of IDX_CONTROLS_DEPEND.
     */
    @QuerySqlField(name = "DEPEND", orderedGroups = { @QuerySqlField.Group(name = "IDX_CONTROLS_DEPEND", order = 1) })
    private String depend;

    @QuerySqlField(name = "TIPS")
    private String tips;

    /**
     * Second column of UNQ_CONTROLS_METH_ID_POSITION, so that index orders by method id and then
     * by this position.
     */
    @QuerySqlField(name = "POSITION", orderedGroups = { @QuerySqlField.Group(name = "UNQ_CONTROLS_METH_ID_POSITION", order = 2) })
    private Long position;

    @QuerySqlField(name = "VALIDATE_NAME")
    private String validateName;

    /**
     * Only column of IDX_CONTROLS_CRIT_ID.
     */
    @QuerySqlField(name = "CRIT_ID", orderedGroups = { @QuerySqlField.Group(name = "IDX_CONTROLS_CRIT_ID", order = 1) })
    private String critId;

    @QuerySqlField(name = "CRIT_ALIAS")
    private String critAlias;

    @QuerySqlField(name = "CRIT_CLASS_ID")
    private String critClassId;

    /**
     * Key holding the single ID column, which alone forms PK_CONTROLS_ID. As a non-static inner
     * class it is created through the enclosing instance.
     */
    public class CONTROLS$PK implements Serializable {

        @QuerySqlField(name = "ID", orderedGroups = { @QuerySqlField.Group(name = "PK_CONTROLS_ID", order = 1) })
        private String recordId;

        /**
         * Reads only ID from the extractor's current row.
         */
        public CONTROLS$PK(MetaStreamExtractor extractor) throws Exception {
            recordId = extractor.getString("ID");
        }
    }

    /**
     * Leaves every field null, so getKey returns null.
     */
    public CONTROLS() {
    }

    /**
     * Creates the key from the same row before the value columns. TOP, LEFT, HEIGHT, WIDTH,
     * TAB_INDEX and POSITION are read as Long and the rest as String. An exception from any read
     * propagates and stops construction.
     */
    public CONTROLS(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new CONTROLS$PK(extractor);
        methodId = extractor.getString("METH_ID");
        qualifier = extractor.getString("QUALIFIER");
        control = extractor.getString("CONTROL");
        top = extractor.getLong("TOP");
        left = extractor.getLong("LEFT");
        height = extractor.getLong("HEIGHT");
        width = extractor.getLong("WIDTH");
        caption = extractor.getString("CAPTION");
        parent = extractor.getString("PARENT");
        tabIndex = extractor.getLong("TAB_INDEX");
        properties = extractor.getString("PROPERTIES");
        classId = extractor.getString("CLASS_ID");
        depend = extractor.getString("DEPEND");
        tips = extractor.getString("TIPS");
        position = extractor.getLong("POSITION");
        validateName = extractor.getString("VALIDATE_NAME");
        critId = extractor.getString("CRIT_ID");
        critAlias = extractor.getString("CRIT_ALIAS");
        critClassId = extractor.getString("CRIT_CLASS_ID");
    }

    @Override
    public CONTROLS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, then value class, in the order of IMetaObject's type parameters.
        return new Class[] { CONTROLS$PK.class, CONTROLS.class };
    }

    @Override
    public JsonMetaStreamExtractor<CONTROLS$PK, CONTROLS> createExtractor(String filePath) throws Exception {
        // The anonymous extractor passes itself as the MetaStreamExtractor, so one extract call
        // produces one CONTROLS record.
        return new JsonMetaStreamExtractor<CONTROLS$PK, CONTROLS>(filePath) {
            @Override
            public Map.Entry<CONTROLS$PK, CONTROLS> extract() throws Exception {
                CONTROLS c = new CONTROLS(this);
                // T2 is the returned Map.Entry, pairing the record's ID key with the record.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CONTROLS$PK, CONTROLS> createExtractor(final Connection connection) throws Exception {
        // SELECT * covers every column the constructor reads, as long as the table has them.
        return createExtractor(connection, "SELECT * FROM CONTROLS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CONTROLS$PK, CONTROLS> createExtractor(final Connection connection, final String sql) throws
            Exception {
        // The query text is caller-supplied, but the mapping is the same, so the result set should
        // carry the column names the constructor reads.
        return new DatabaseMetaStreamExtractor<CONTROLS$PK, CONTROLS>(connection, sql) {
            @Override
            public Map.Entry<CONTROLS$PK, CONTROLS> extract() throws Exception {
                CONTROLS c = new CONTROLS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
