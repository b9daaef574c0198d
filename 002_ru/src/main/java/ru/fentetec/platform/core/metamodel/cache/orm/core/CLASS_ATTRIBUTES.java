/*
 * Maps one row of the CLASS_ATTRIBUTES table to an Ignite cache value whose composite key is the
 * pair ATTR_ID and CLASS_ID. Fields are filled by column name from an extractor's current row. The
 * createExtractor factories build JSON or JDBC extractors that construct one object per row and
 * return it with its key. JDBC loading defaults to the whole table.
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

public class CLASS_ATTRIBUTES implements IMetaObject<CLASS_ATTRIBUTES.CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES> {

    /**
     * Composite key built first from ATTR_ID and CLASS_ID. The remaining fields are plain value
     * columns.
     */
    private CLASS_ATTRIBUTES$PK primaryKey;

    @QuerySqlField(name = "SELF_CLASS_ID", orderedGroups=@QuerySqlField.Group(name = "IDX_CLASS_ATTRIBUTES_SELF", order = 1))
    private String selfClassId;

    @QuerySqlField(name = "NAME")
    private String name;

    @QuerySqlField(name = "REQUIRED")
    private String required;

    /**
     * Read through getLong. A JDBC numeric is truncated to a whole number, JSON text is parsed,
     * and an absent value stays null.
     */
    @QuerySqlField(name = "POSITION")
    private Long position;

    @QuerySqlField(name = "FILTERABLE")
    private String filterable;

    @QuerySqlField(name = "BROWSEABLE")
    private String browseable;

    @QuerySqlField(name = "SEQUENCED")
    private String sequenced;

    /**
     * Read through getDate, so a JSON value must match the JSON extractor's day/month/year time
     * pattern.
     */
    @QuerySqlField(name = "MODIFIED")
    private Date modified;

    @QuerySqlField(name = "PART_ID")
    private String partId;

    /**
     * Составной ключ таблицы
     *
     */
    public static class CLASS_ATTRIBUTES$PK implements Serializable {

        /**
         * ATTR_ID forms its own index and comes second in PK_CLASS_ATTRIBUTE_CLASS_ID after
         * CLASS_ID (order 1). That index is therefore sorted by (CLASS_ID, ATTR_ID), and a lookup
         * by CLASS_ID alone can use it.
         */
        @QuerySqlField(name = "ATTR_ID", orderedGroups={@QuerySqlField.Group(name = "IDX_CLASS_ATTRIBUTES_ATTR_ID", order = 1), @QuerySqlField.Group(name = "PK_CLASS_ATTRIBUTE_CLASS_ID", order = 2)})
        private String attrId;

        @QuerySqlField(name = "CLASS_ID", orderedGroups=@QuerySqlField.Group(name = "PK_CLASS_ATTRIBUTE_CLASS_ID", order = 1))
        private String classId;

        /**
         * @param extractor экстрактор сущности из источника
         * @throws Exception неожиданное исключение
         */
        public CLASS_ATTRIBUTES$PK(MetaStreamExtractor extractor) throws Exception {
            // Both key parts come from the same current row, and either is null when a JSON row
            // lacks it.
            attrId = extractor.getString("ATTR_ID");
            classId = extractor.getString("CLASS_ID");
        }

    }

    /**
     * Конструктор по умолчанию
     */
    public CLASS_ATTRIBUTES() {
        super();
    }

    /**
     * Конструктор со всеми полями
     *
     * @param extractor экстрактор сущности из источника
     * @throws Exception неожиданное исключение
     */
    public CLASS_ATTRIBUTES(MetaStreamExtractor extractor) throws Exception {
        super();

        // The key is read before the value columns. All reads use the row the extractor currently
        // holds.
        primaryKey = new CLASS_ATTRIBUTES$PK(extractor);
        selfClassId = extractor.getString("SELF_CLASS_ID");
        name = extractor.getString("NAME");
        required = extractor.getString("REQUIRED");
        position = extractor.getLong("POSITION");
        filterable = extractor.getString("FILTERABLE");
        browseable = extractor.getString("BROWSEABLE");
        sequenced = extractor.getString("SEQUENCED");
        modified = extractor.getDate("MODIFIED");
        partId = extractor.getString("PART_ID");
    }

    /**
     * @return первичный ключ
     */
    @Override
    public CLASS_ATTRIBUTES.CLASS_ATTRIBUTES$PK getKey() {
        return primaryKey;
    }

    /**
     * @return классы ключа и значения
     */
    @Override
    public Class<?>[] getTypes() {
        // Key class first, then value class.
        return new Class[] {CLASS_ATTRIBUTES.CLASS_ATTRIBUTES$PK.class, CLASS_ATTRIBUTES.class};
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES> createExtractor(String filePath) throws Exception {
        // The per-row extract() passes this extractor to the constructor and returns the built
        // object with its key as one Map.Entry.
        return new JsonMetaStreamExtractor<CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES>(filePath) {
            @Override
            public Map.Entry<CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES> extract() throws Exception {
                CLASS_ATTRIBUTES c = new CLASS_ATTRIBUTES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES> createExtractor(Connection connection) throws Exception {
        // The default query reads every column, so each name the constructor asks for is present.
        return createExtractor(connection, "SELECT * FROM CLASS_ATTRIBUTES");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES>(connection, sql) {
            @Override
            public Map.Entry<CLASS_ATTRIBUTES$PK, CLASS_ATTRIBUTES> extract() throws Exception {
                CLASS_ATTRIBUTES c = new CLASS_ATTRIBUTES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

}
