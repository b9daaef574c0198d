/*
 * Turns one METHOD_VARIABLES record into a cache entry. METHOD_VARIABLES$PK holds METHOD_ID and
 * POSITION, and the outer object holds the other columns, with no DIRECTION or CHANGES field. A
 * JSON file or a JDBC query is wrapped in a MetaStreamExtractor. Each extract() call builds the
 * key and the object from the current record and returns them together as one pair. The
 * QuerySqlField annotations name the SQL columns and group them into composite indexes spanning
 * key and value fields.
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

public class METHOD_VARIABLES implements IMetaObject<METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES> {

/**
 * Struct METHOD_VARIABLES's primary key
 */
    public class METHOD_VARIABLES$PK implements Serializable {
        /**
         * METHOD_ID leads both UNQ_METH_VAR_METHOD_ID_SN, where SHORT_NAME follows, and
         * PK_METH_VAR_METH_ID_POS, where POSITION follows, so either index serves a search by
         * method ID alone.
         */
        @QuerySqlField(name = "METHOD_ID", orderedGroups = {
                @QuerySqlField.Group(name = "UNQ_METH_VAR_METHOD_ID_SN", order = 1),
                @QuerySqlField.Group(name = "PK_METH_VAR_METH_ID_POS", order = 1)
        })
        private String methodId;

        /**
         * With POSITION second, a method's variables sort by position: entries for method M at
         * positions 2 and 1 come out as 1, then 2.
         */
        @QuerySqlField(name = "POSITION", orderedGroups = {@QuerySqlField.Group(name = "PK_METH_VAR_METH_ID_POS", order = 2)})
        private Long position;

        /**
         * Only the key columns are read here; the outer constructor builds the key first, then the
         * value fields from the same record.
         */
        public METHOD_VARIABLES$PK (MetaStreamExtractor extractor) throws Exception {
            this.methodId = extractor.getString("METHOD_ID");
            this.position = extractor.getLong("POSITION");
        }
    }

    /**
     * SHORT_NAME is order 2 in the group that METHOD_ID opens in the key, so that index pairs a
     * key column with this value column.
     */
    private METHOD_VARIABLES$PK primaryKey;
    /** Field SHORT_NAME */
    @QuerySqlField(name = "SHORT_NAME", orderedGroups = {@QuerySqlField.Group(name = "UNQ_METH_VAR_METHOD_ID_SN", order = 2)})
    private String shortName;
    /** Field NAME */
    @QuerySqlField(name = "NAME")
    private String name;
    /** Field CLASS_ID */
    @QuerySqlField(name = "CLASS_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_VARS_CLASS_ID", order = 1)})
    private String classId;
    /** Field DEFVAL */
    @QuerySqlField(name = "DEFVAL")
    private String defaultValue;
    /** Field BINDINGS */
    @QuerySqlField(name = "BINDINGS")
    private String bindings;
    /** Field CRIT_FORMULA */
    @QuerySqlField(name = "CRIT_FORMULA")
    private String critFormula;
    /** Field FLAG */
    @QuerySqlField(name = "FLAG")
    private String flag;
    /** Field CRIT_ID */
    @QuerySqlField(name = "CRIT_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_VARS_CRIT_ID", order = 1)})
    private String critId;
    /** Field CRIT_CLASS_ID */
    @QuerySqlField(name = "CRIT_CLASS_ID")
    private String critClassId;
    /** Field SRC_POS */
    @QuerySqlField(name = "SRC_POS")
    private Long srcPos;

    /**
     * Every field stays null here, the key as well, so getKey() yields null until nothing else
     * sets it.
     */
    public METHOD_VARIABLES() { }

    /**
     * Each value column is asked for by its table name: strings through getString, SRC_POS through
     * getLong.
     */
    public METHOD_VARIABLES(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new METHOD_VARIABLES$PK(extractor);
        this.shortName = extractor.getString("SHORT_NAME");
        this.name = extractor.getString("NAME");
        this.classId = extractor.getString("CLASS_ID");
        this.defaultValue = extractor.getString("DEFVAL");
        this.bindings = extractor.getString("BINDINGS");
        this.critFormula = extractor.getString("CRIT_FORMULA");
        this.flag = extractor.getString("FLAG");
        this.critId = extractor.getString("CRIT_ID");
        this.critClassId = extractor.getString("CRIT_CLASS_ID");
        this.srcPos = extractor.getLong("SRC_POS");
    }

    @Override
    public METHOD_VARIABLES$PK getKey() {
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Returns the key class before the value class, matching the IMetaObject type arguments.
        return new Class<?>[] {METHOD_VARIABLES.METHOD_VARIABLES$PK.class, METHOD_VARIABLES.class};
    }
    /**
     * Creates JSON extractor for METHOD_VARIABLES
     *
     * @param filePath - A path to file from which a stream is extracted
     * @return JsonMetaStreamExtractor with extract() method
     */
    @Override
    public JsonMetaStreamExtractor<METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES> createExtractor(
            String filePath) throws Exception {
        return new JsonMetaStreamExtractor<METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES>(filePath) {
            @Override
            public Map.Entry<METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES> extract() throws Exception {
                // The anonymous JSON extractor hands itself to the constructor, which reads its
                // current record.
                METHOD_VARIABLES c = new METHOD_VARIABLES(this);
                // Pairs the freshly built key with the object in an Ignite T2, which this method
                // returns as a Map.Entry.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    /**
     * Creates database extractor for METHOD_VARIABLES
     *
     * @param connection - A DB connection from which a stream is extracted
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor <METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES>
            createExtractor(Connection connection) throws Exception {
        // SELECT * supplies every column the two constructors request.
        return createExtractor(connection, "SELECT * FROM METHOD_VARIABLES");
    }

    /**
     * Creates database extractor for METHOD_VARIABLES
     *
     * @param connection - A DB connection from which a stream is extracted
     * @param sql        - A SQL-query to extract required attributes
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor<METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES>
            createExtractor(Connection connection, String sql) throws Exception {
        // The supplied query feeds the same constructor, so its result is read through the column
        // names used there.
        return new DatabaseMetaStreamExtractor<METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES>(
                connection, sql) {
            @Override
            public Map.Entry<METHOD_VARIABLES.METHOD_VARIABLES$PK, METHOD_VARIABLES> extract() throws Exception {
                METHOD_VARIABLES c = new METHOD_VARIABLES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
