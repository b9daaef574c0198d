/*
 * Turns one criteria-column record, read from a JSON file or a JDBC query, into a cache key/value
 * pair. A MetaStreamExtractor feeds the extracting constructor. That constructor first builds the
 * composite CRITERIA_COLUMNS$PK from CRITERIA_ID and ALIAS, then copies the remaining columns by
 * name into fields that the QuerySqlField annotations expose to Ignite SQL under the same column
 * names. Each createExtractor variant returns an anonymous extractor whose extract() builds a
 * fresh row from that extractor and returns it paired with its own key, so the entry key and the
 * row always come from the same record.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;
import java.util.Objects;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

/**
 * Key type is the nested CRITERIA_COLUMNS$PK and value type is this class. The two key columns
 * live in the nested class, and every other column is a field here.
 */
public class CRITERIA_COLUMNS implements IMetaObject<CRITERIA_COLUMNS.CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS> {

    /**
     * Carries no QuerySqlField of its own, because its columns are annotated inside the key class.
     * It stays null for instances made with the no-argument constructor, and getKey then returns
     * null.
     */
    private CRITERIA_COLUMNS$PK
            primaryKey;

    /**
     * The six numeric columns (POSITION, WIDTH, DATA_PRECISION, ORDER_BY_POS, SRC_POS,
     * HINT_PRIORITY) are boxed Long read with getLong. Every other column is a String read with
     * getString.
     */
    @QuerySqlField(name = "POSITION")
    private Long
            position;

    @QuerySqlField(name = "NAME")
    private String
            name;

    @QuerySqlField(name = "WIDTH")
    private Long
            width;

    /**
     * Flag-like columns such as SIZEABLE and UNVISIBLE are kept as the raw strings the extractor
     * returns; nothing in this class turns them into booleans.
     */
    @QuerySqlField(name = "SIZEABLE")
    private String
            sizeable;

    @QuerySqlField(name = "UNVISIBLE")
    private String
            unvisible;

    @QuerySqlField(name = "DATA_SOURCE")
    private String
            dataSource;

    @QuerySqlField(name = "ALIGN")
    private String
            align;

    @QuerySqlField(name = "BASE_CLASS_ID")
    private String
            baseClassId;

    @QuerySqlField(name = "DATA_PRECISION")
    private Long
            dataPrecision;

    @QuerySqlField(name = "REFERENCE_ID")
    private String
            referenceId;

    @QuerySqlField(name = "TARGET_CLASS_ID")
    private String
            targetClassId;

    @QuerySqlField(name = "QUAL")
    private String
            qual;

    @QuerySqlField(name = "EDITABLE")
    private String
            editable;

    @QuerySqlField(name = "LOGGING")
    private String
            logging;

    @QuerySqlField(name = "FETCH_STYLE")
    private String
            fetchStyle;

    @QuerySqlField(name = "ACCESS_CHECK")
    private String
            accessCheck;

    @QuerySqlField(name = "REF_TYPE")
    private String
            refType;

    @QuerySqlField(name = "ORDER_BY_POS")
    private Long
            orderByPos;

    @QuerySqlField(name = "ORDER_BY_TYPE")
    private String
            orderByType;

    @QuerySqlField(name = "SRC_POS")
    private Long
            srcPos;

    @QuerySqlField(name = "SRC_ALIAS")
    private String
            srcAlias;

    @QuerySqlField(name = "REF_QUAL")
    private String
            refQual;

    @QuerySqlField(name = "REF_CLASS_ID")
    private String
            refClassId;

    /**
     * REF_CRIT_ID is the only member of group IDX_CRIT_COLUMNS_R_CRIT_ID, at position 1, so the
     * group acts as a single-column index on the referenced criterion id.
     */
    @QuerySqlField(name = "REF_CRIT_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_CRIT_COLUMNS_R_CRIT_ID",
            order = 1)})
    private String
            refCritId;

    @QuerySqlField(name = "REF_CONDITION")
    private String
            refCondition;

    @QuerySqlField(name = "FILTER_REQUIRED")
    private String
            filterRequired;

    @QuerySqlField(name = "FILTER_CONDITION")
    private String
            filterCondition;

    @QuerySqlField(name = "HINT")
    private String
            hint;

    @QuerySqlField(name = "HINT_PRIORITY")
    private Long
            hintPriority;

    @QuerySqlField(name = "TOOL_TIP")
    private String
            toolTip;

    /**
     * Composite key (CRITERIA_ID, ALIAS) whose group orders CRITERIA_ID first. It is a static
     * nested class, so each instance holds only its own key columns.
     */
    public static class CRITERIA_COLUMNS$PK implements Serializable {

        @QuerySqlField(name = "ALIAS", orderedGroups = {@QuerySqlField.Group(name =
                "UNQ_CRIT_COLUMNS_CRIT_ID_ALIAS", order = 2)})
        private String
                alias;

        @QuerySqlField(name = "CRITERIA_ID", orderedGroups = {@QuerySqlField.Group(name =
                "UNQ_CRIT_COLUMNS_CRIT_ID_ALIAS", order = 1)})
        private String
                criteriaId;

        /**
         * Reads both key columns from the extractor's current record; it is called first by the
         * row constructor.
         */
        public CRITERIA_COLUMNS$PK(MetaStreamExtractor extractor) throws Exception {
            // A null ALIAS stays null. Otherwise it is upper-cased with the default locale, e.g.
            // "colName" becomes "COLNAME", so aliases that differ only in case produce equal keys.
            // getString("ALIAS") may be called up to three times here.
            this.alias = extractor.getString("ALIAS") == null ? extractor.getString("ALIAS") : extractor.getString("ALIAS").toUpperCase();
            // CRITERIA_ID is stored exactly as read, with no case change, so keys match only when
            // their criteria ids match exactly.
            this.criteriaId = extractor.getString("CRITERIA_ID");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // The getClass comparison rejects subclasses as well as null, so equality holds only
            // between two CRITERIA_COLUMNS$PK instances.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CRITERIA_COLUMNS$PK other = (CRITERIA_COLUMNS$PK) o;
            // Objects.equals treats two nulls as equal, so keys whose alias or id are both null
            // still compare equal on that field.
            return Objects.equals(alias, other.alias) && Objects.equals(criteriaId, other.criteriaId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields as equals, in the same order, so equal keys share a hash
            // code. For example, a key with both fields null hashes to 31*(31*1+0)+0 = 961.
            return Objects.hash(alias, criteriaId);
        }
    }

    /**
     * Returns the key built by the extracting constructor, shared by reference rather than copied.
     */
    @Override
    public CRITERIA_COLUMNS$PK getKey() {
        return this.primaryKey;
    }

    /**
     * Key class first, value class second, in a new array on each call.
     */
    @Override
    public Class<?>[] getTypes() {
        return new Class[] {CRITERIA_COLUMNS$PK.class, CRITERIA_COLUMNS.class};
    }

    /**
     * Leaves every field null, including the key. That is enough for createExtractor and getTypes,
     * which read no fields.
     */
    public CRITERIA_COLUMNS() {
    }

    /**
     * Builds the key before the other columns. Any exception from the extractor propagates, so no
     * partly filled row is returned.
     */
    public CRITERIA_COLUMNS(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new CRITERIA_COLUMNS$PK(extractor);
        this.position = extractor.getLong("POSITION");
        this.name = extractor.getString("NAME");
        this.width = extractor.getLong("WIDTH");
        this.sizeable = extractor.getString("SIZEABLE");
        this.unvisible = extractor.getString("UNVISIBLE");
        this.dataSource = extractor.getString("DATA_SOURCE");
        this.align = extractor.getString("ALIGN");
        this.baseClassId = extractor.getString("BASE_CLASS_ID");
        this.dataPrecision = extractor.getLong("DATA_PRECISION");
        this.referenceId = extractor.getString("REFERENCE_ID");
        this.targetClassId = extractor.getString("TARGET_CLASS_ID");
        this.qual = extractor.getString("QUAL");
        this.editable = extractor.getString("EDITABLE");
        this.logging = extractor.getString("LOGGING");
        this.fetchStyle = extractor.getString("FETCH_STYLE");
        this.accessCheck = extractor.getString("ACCESS_CHECK");
        this.refType = extractor.getString("REF_TYPE");
        this.orderByPos = extractor.getLong("ORDER_BY_POS");
        this.orderByType = extractor.getString("ORDER_BY_TYPE");
        this.srcPos = extractor.getLong("SRC_POS");
        this.srcAlias = extractor.getString("SRC_ALIAS");
        this.refQual = extractor.getString("REF_QUAL");
        this.refClassId = extractor.getString("REF_CLASS_ID");
        this.refCritId = extractor.getString("REF_CRIT_ID");
        this.refCondition = extractor.getString("REF_CONDITION");
        this.filterRequired = extractor.getString("FILTER_REQUIRED");
        this.filterCondition = extractor.getString("FILTER_CONDITION");
        this.hint = extractor.getString("HINT");
        this.hintPriority = extractor.getLong("HINT_PRIORITY");
        this.toolTip = extractor.getString("TOOL_TIP");
    }

    /**
     * The anonymous extractor reads from the file at filePath. Its extract() passes itself to the
     * row constructor, so each call turns the extractor's current values into a new row.
     */
    @Override
    public JsonMetaStreamExtractor<CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS>  createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS>(filePath) {
            @Override
            public Map.Entry<CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS> extract() throws Exception {
                CRITERIA_COLUMNS c = new CRITERIA_COLUMNS(this);
                // Ignite's internal T2 tuple serves as the Map.Entry. Its key is the same object
                // the row holds as primaryKey.
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS>  createExtractor(Connection connection) throws Exception {
        // Default load is every row of the CRITERIA_COLUMNS table.
        return createExtractor(connection, "SELECT * FROM CRITERIA_COLUMNS");
    }
    /**
     * Accepts any query. The row constructor asks for each column by name, including ALIAS and
     * CRITERIA_ID for the key.
     */
    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS>  createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS>(connection, query) {
            @Override
            public Map.Entry<CRITERIA_COLUMNS$PK, CRITERIA_COLUMNS> extract() throws Exception {
                // Same pairing as the JSON variant: one new row per extract() call, keyed by its
                // own primaryKey.
                CRITERIA_COLUMNS c = new CRITERIA_COLUMNS(this);
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }
}
