/*
 * Maps one row of the CLASSES metadata table to an Ignite cache value keyed by its ID column. The
 * QuerySqlField annotations declare the SQL column names and index groups. The extractor
 * constructor fills every field by column name from whatever row a MetaStreamExtractor currently
 * holds. The createExtractor factories return JSON or JDBC extractors whose extract() calls that
 * constructor once per row and pairs the built object with its key. Database loading defaults to
 * selecting all columns of CLASSES.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class CLASSES implements IMetaObject<CLASSES.CLASSES$PK, CLASSES> {

    /**
     * The key is held apart from the annotated value fields. The ID column exists only in the key
     * class, and the key is built before any other field.
     */
    private CLASSES$PK primaryKey;

    @QuerySqlField(name = "NAME")
    private String name;

    /**
     * ENTITY_ID belongs to two groups. Alone it forms IDX_CLASSES_ENTITY_ID, and with order 2 it
     * follows PARAM_GROUP (order 1), so IDX_CLASSES_PARAM_GROUP_EID is sorted by (PARAM_GROUP,
     * ENTITY_ID).
     */
    @QuerySqlField(name = "ENTITY_ID", orderedGroups={@QuerySqlField.Group(name = "IDX_CLASSES_ENTITY_ID", order = 1), @QuerySqlField.Group(name = "IDX_CLASSES_PARAM_GROUP_EID", order = 2)})
    private String entityId;

    /**
     * A group with a single order-1 member is a one-column index. TARGET_CLASS_ID, CRITERIA_ID,
     * TRIGGER_ID and INIT_METHOD_ID follow the same pattern.
     */
    @QuerySqlField(name = "PARENT_ID", orderedGroups=@QuerySqlField.Group(name = "IDX_CLASSES_PARENT_ID", order = 1))
    private String parentId;

    @QuerySqlField(name = "HAS_INSTANCES")
    private String hasInstances;

    @QuerySqlField(name = "INIT_STATE_ID")
    private String initStateId;

    @QuerySqlField(name = "SHORT_NAME")
    private String shortName;

    @QuerySqlField(name = "AGREGATE")
    private String agregate;

    @QuerySqlField(name = "BASE_CLASS_ID")
    private String baseClassId;

    @QuerySqlField(name = "TARGET_CLASS_ID", orderedGroups=@QuerySqlField.Group(name = "IDX_CLASSES_TARGET", order = 1))
    private String targetClassId;

    @QuerySqlField(name = "CRITERIA_ID", orderedGroups=@QuerySqlField.Group(name = "IDX_CLASSES_CRITERIA_ID", order = 1))
    private String criteriaId;

    /**
     * Numeric columns are Long and filled through getLong. From JDBC the value goes through
     * BigDecimal and any fraction is truncated; from JSON the text is parsed.
     */
    @QuerySqlField(name = "DATA_SIZE")
    private Long dataSize;

    @QuerySqlField(name = "DATA_PRECISION")
    private Long dataPrecision;

    @QuerySqlField(name = "MIN_VALUE")
    private String minValue;

    @QuerySqlField(name = "MAX_VALUE")
    private String maxValue;

    @QuerySqlField(name = "DEFAULT_VALUE")
    private String defaultValue;

    @QuerySqlField(name = "AUTONOMOUS")
    private String autonomous;

    @QuerySqlField(name = "IS_COLLECTION")
    private String isCollection;

    /**
     * Filled through getDate. A JDBC timestamp keeps its time part, and a JSON string must match
     * the day/month/year time pattern.
     */
    @QuerySqlField(name = "MODIFIED")
    private Date modified;

    @QuerySqlField(name = "PAD_STYLE")
    private String padStyle;

    @QuerySqlField(name = "PAD_CHAR")
    private String padChar;

    @QuerySqlField(name = "PAD_LENGTH")
    private Long padLength;

    @QuerySqlField(name = "INTERFACE")
    private String interfaceName;

    @QuerySqlField(name = "KERNEL")
    private String kernel;

    /**
     * Leading column of the two-column IDX_CLASSES_PARAM_GROUP_EID index.
     */
    @QuerySqlField(name = "PARAM_GROUP", orderedGroups=@QuerySqlField.Group(name = "IDX_CLASSES_PARAM_GROUP_EID", order = 1))
    private String paramGroup;

    @QuerySqlField(name = "TAG")
    private String tag;

    @QuerySqlField(name = "VALIDATOR_ID")
    private String validatorId;

    @QuerySqlField(name = "INPUT_MASK")
    private String inputMask;

    @QuerySqlField(name = "TRIGGER_ID", orderedGroups=@QuerySqlField.Group(name = "IDX_CLASSES_TRIGGER_ID", order = 1))
    private String triggerId;

    @QuerySqlField(name = "STORAGE_GROUP")
    private String storageGroup;

    @QuerySqlField(name = "INIT_METHOD_ID", orderedGroups=@QuerySqlField.Group(name = "IDX_CLASSES_INIT_METHOD_ID", order = 1))
    private String initMethodId;

    @QuerySqlField(name = "LOB_STORAGE_GROUP")
    private String lobStorageGroup;

    @QuerySqlField(name = "TEMP_TYPE")
    private String tempType;

    @QuerySqlField(name = "HAS_TYPE")
    private String hasType;

    @QuerySqlField(name = "KEY_ATTR")
    private String keyAttr;

    @QuerySqlField(name = "DATA_PRECISION_MIN")
    private Long dataPrecisionMin;

    @QuerySqlField(name = "PROPERTIES")
    private String properties;

    @QuerySqlField(name = "PART_PROFILE_ID")
    private String partProfileId;

    @QuerySqlField(name = "REF_PART_CLASS_ID")
    private String refPartClassId;

    /**
     * Первичный ключ таблицы
     *
     */
    public static class CLASSES$PK implements Serializable {

        /**
         * Sole key column, and the only member of the PK_CLASSES_ID index group.
         */
        @QuerySqlField(name = "ID", orderedGroups=@QuerySqlField.Group(name = "PK_CLASSES_ID", order = 1))
        private String id;

        /**
         * @param extractor экстрактор сущности из источника
         * @throws Exception неожиданное исключение
         */
        public CLASSES$PK(MetaStreamExtractor extractor) throws Exception {
            // Reads ID from the extractor's current row. A JSON row without it yields a null id.
            id = extractor.getString("ID");
        }

        @Override
        public boolean equals(Object o) {
            // Keys are equal only by id, so rows sharing an ID map to the same cache entry. Two
            // null ids compare equal.
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            return Objects.equals(id, ((CLASSES$PK) o).id);
        }

        @Override
        public int hashCode() {
            // Objects.hashCode gives 0 for a null id, which stays consistent with equals.
            return Objects.hashCode(id);
        }

    }

    /**
     * Конструктор по умолчанию
     */
    public CLASSES() {
        // Leaves every field, the key included, null.
        super();
    }

    /**
     * Конструктор со всеми полями
     *
     * @param extractor экстрактор сущности из источника
     * @throws Exception неожиданное исключение
     */
    public CLASSES(MetaStreamExtractor extractor) throws Exception {
        super();

        // The key is read first. The remaining reads go by column name, so their order does not
        // change the result.
        primaryKey = new CLASSES$PK(extractor);
        name = extractor.getString("NAME");
        entityId = extractor.getString("ENTITY_ID");
        parentId = extractor.getString("PARENT_ID");
        hasInstances = extractor.getString("HAS_INSTANCES");
        initStateId = extractor.getString("INIT_STATE_ID");
        shortName = extractor.getString("SHORT_NAME");
        agregate = extractor.getString("AGREGATE");
        baseClassId = extractor.getString("BASE_CLASS_ID");
        targetClassId = extractor.getString("TARGET_CLASS_ID");
        criteriaId = extractor.getString("CRITERIA_ID");
        dataSize = extractor.getLong("DATA_SIZE");
        dataPrecision = extractor.getLong("DATA_PRECISION");
        minValue = extractor.getString("MIN_VALUE");
        maxValue = extractor.getString("MAX_VALUE");
        defaultValue = extractor.getString("DEFAULT_VALUE");
        autonomous = extractor.getString("AUTONOMOUS");
        isCollection = extractor.getString("IS_COLLECTION");
        modified = extractor.getDate("MODIFIED");
        padStyle = extractor.getString("PAD_STYLE");
        padChar = extractor.getString("PAD_CHAR");
        padLength = extractor.getLong("PAD_LENGTH");
        interfaceName = extractor.getString("INTERFACE");
        kernel = extractor.getString("KERNEL");
        paramGroup = extractor.getString("PARAM_GROUP");
        tag = extractor.getString("TAG");
        validatorId = extractor.getString("VALIDATOR_ID");
        inputMask = extractor.getString("INPUT_MASK");
        triggerId = extractor.getString("TRIGGER_ID");
        storageGroup = extractor.getString("STORAGE_GROUP");
        initMethodId = extractor.getString("INIT_METHOD_ID");
        lobStorageGroup = extractor.getString("LOB_STORAGE_GROUP");
        tempType = extractor.getString("TEMP_TYPE");
        hasType = extractor.getString("HAS_TYPE");
        keyAttr = extractor.getString("KEY_ATTR");
        dataPrecisionMin = extractor.getLong("DATA_PRECISION_MIN");
        properties = extractor.getString("PROPERTIES");
        partProfileId = extractor.getString("PART_PROFILE_ID");
        refPartClassId = extractor.getString("REF_PART_CLASS_ID");
    }

    @Override
    public CLASSES.CLASSES$PK getKey() {
        // Null for an instance made by the no-argument constructor.
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, then value class, matching the generic parameters.
        return new Class[] {CLASSES.CLASSES$PK.class, CLASSES.class};
    }

    @Override
    public JsonMetaStreamExtractor<CLASSES$PK, CLASSES> createExtractor(String filePath) throws Exception {
        // The anonymous subclass supplies the per-row extract(). Passing this lets the CLASSES
        // constructor read the row the extractor currently holds, and the key and object come back
        // as one Map.Entry.
        return new JsonMetaStreamExtractor<CLASSES$PK, CLASSES>(filePath) {
            @Override
            public Map.Entry<CLASSES$PK, CLASSES> extract() throws Exception {
                CLASSES c = new CLASSES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASSES$PK, CLASSES> createExtractor(Connection connection) throws Exception {
        // Selects every column, so each name the constructor reads exists in the result set.
        return createExtractor(connection, "SELECT * FROM CLASSES");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASSES$PK, CLASSES> createExtractor(Connection connection, String sql) throws Exception {
        // Builds objects per row the same way as the JSON variant, but over the rows of the given
        // query. That query's result must contain every column the constructor reads.
        return new DatabaseMetaStreamExtractor<CLASSES$PK, CLASSES>(connection, sql) {
            @Override
            public Map.Entry<CLASSES$PK, CLASSES> extract() throws Exception {
                CLASSES c = new CLASSES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

}
