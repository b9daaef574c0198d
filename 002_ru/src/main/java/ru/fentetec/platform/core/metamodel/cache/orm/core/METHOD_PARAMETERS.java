/*
 * Turns one METHOD_PARAMETERS record into a cache entry. The key is the nested
 * METHOD_PARAMETERS$PK, holding METHOD_ID and POSITION, and the value is the outer object with the
 * remaining columns. A createExtractor overload wraps a JSON file or a JDBC query in a
 * MetaStreamExtractor. Its extract() builds the key and the object from the current record and
 * returns them as a pair. Each QuerySqlField annotation gives Ignite SQL the column name to use.
 * Their ordered groups declare composite indexes that mix key and value columns.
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

public class METHOD_PARAMETERS implements IMetaObject<METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS> {

/**
 * Struct METHOD_PARAMETERS's primary key
 */
    public class METHOD_PARAMETERS$PK implements Serializable {

        /**
         * METHOD_ID is column 1 of two groups. In PK_MP_METH_ID_POS it is followed by POSITION,
         * and in UNQ_MP_METHOD_ID_SHORT_NAME by the value field SHORT_NAME, so a lookup by method
         * ID alone can use either index as a prefix.
         */
        @QuerySqlField(name = "METHOD_ID", orderedGroups = {
                @QuerySqlField.Group(name = "UNQ_MP_METHOD_ID_SHORT_NAME", order = 1),
                @QuerySqlField.Group(name = "PK_MP_METH_ID_POS", order = 1)
        })
        private String methodId;

        /**
         * As the second index column, POSITION orders the parameters within one method, so
         * METHOD_ID M with positions 1, 2 and 3 sit together in that order.
         */
        @QuerySqlField(name = "POSITION", orderedGroups = {@QuerySqlField.Group(name = "PK_MP_METH_ID_POS", order = 2)})
        private Long position;

        /**
         * Reads only the two key columns by name; the outer constructor calls this first, on the
         * same extractor and record it then reads the value columns from.
         */
        public METHOD_PARAMETERS$PK (MetaStreamExtractor extractor) throws Exception {
            this.methodId = extractor.getString("METHOD_ID");
            this.position = extractor.getLong("POSITION");
        }
    }

    /**
     * SQL sees the annotation's column name rather than the Java field name, so defaultValue is
     * queried as DEFVAL.
     */
    private METHOD_PARAMETERS$PK primaryKey;
    /** Field NAME */
    @QuerySqlField(name = "NAME")
    private String name;
    /** Field SHORT_NAME */
    @QuerySqlField(name = "SHORT_NAME", orderedGroups = {@QuerySqlField.Group(name = "UNQ_MP_METHOD_ID_SHORT_NAME", order = 2)})
    private String shortName;
    /** Field CLASS_ID */
    @QuerySqlField(name = "CLASS_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_PARAMS_CLASS_ID", order = 1)})
    private String classId;
    /** Field DEFVAL */
    @QuerySqlField(name = "DEFVAL")
    private String defaultValue;
    /** Field DIRECTION */
    @QuerySqlField(name = "DIRECTION")
    private String direction;
    /** Field CHANGES */
    @QuerySqlField(name = "CHANGES")
    private String changes;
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
    @QuerySqlField(name = "CRIT_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_PARAMS_CRIT_ID", order = 1)})
    private String critId;
    /** Field CRIT_CLASS_ID */
    @QuerySqlField(name = "CRIT_CLASS_ID")
    private String critClassId;
    /** Field SRC_POS */
    @QuerySqlField(name = "SRC_POS")
    private Long srcPos;

    /**
     * Leaves every field null, the key included, so getKey() returns null for an object built this
     * way.
     */
    public METHOD_PARAMETERS() { }

    /**
     * Text columns come through getString and the numeric SRC_POS through getLong, each requested
     * by its table column name; the extract() methods below call this once per returned entry.
     */
    public METHOD_PARAMETERS(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new METHOD_PARAMETERS$PK(extractor);
        this.name = extractor.getString("NAME");
        this.shortName = extractor.getString("SHORT_NAME");
        this.classId = extractor.getString("CLASS_ID");
        this.defaultValue = extractor.getString("DEFVAL");
        this.direction = extractor.getString("DIRECTION");
        this.changes = extractor.getString("CHANGES");
        this.bindings = extractor.getString("BINDINGS");
        this.critFormula = extractor.getString("CRIT_FORMULA");
        this.flag = extractor.getString("FLAG");
        this.critId = extractor.getString("CRIT_ID");
        this.critClassId = extractor.getString("CRIT_CLASS_ID");
        this.srcPos = extractor.getLong("SRC_POS");
    }

    @Override
    public METHOD_PARAMETERS$PK getKey() {
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, the same order as the type arguments of
        // IMetaObject.
        return new Class<?>[] {METHOD_PARAMETERS.METHOD_PARAMETERS$PK.class, METHOD_PARAMETERS.class};
    }
    /**
     * Creates JSON extractor for METHOD_PARAMETERS
     *
     * @param filePath - A path to file from which a stream is extracted
     * @return JsonMetaStreamExtractor with extract() method
     */
    @Override
    public JsonMetaStreamExtractor<METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS> createExtractor(
            String filePath) throws Exception {
        return new JsonMetaStreamExtractor<METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS>(filePath) {
            @Override
            public Map.Entry<METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS> extract() throws Exception {
                // The anonymous extractor passes itself in, so the constructor reads whatever
                // record this JSON extractor currently holds.
                METHOD_PARAMETERS c = new METHOD_PARAMETERS(this);
                // T2 is Ignite's two-element tuple, returned here as a Map.Entry from key to
                // object.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    /**
     * Creates database extractor for METHOD_PARAMETERS
     *
     * @param connection - A DB connection from which a stream is extracted
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor <METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS>
            createExtractor(Connection connection) throws Exception {
        // SELECT * returns every column, which covers all the names both constructors ask for.
        return createExtractor(connection, "SELECT * FROM METHOD_PARAMETERS");
    }

    /**
     * Creates database extractor for METHOD_PARAMETERS
     *
     * @param connection - A DB connection from which a stream is extracted
     * @param sql        - A SQL-query to extract required attributes
     * @return DatabaseMetaStreamExtractor with extract() method
     */
    @Override
    public DatabaseMetaStreamExtractor<METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS>
            createExtractor(Connection connection, String sql) throws Exception {
        // Whatever the query selects, extract() still reads every column named in the two
        // constructors, by those names.
        return new DatabaseMetaStreamExtractor<METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS>(
                connection, sql) {
            @Override
            public Map.Entry<METHOD_PARAMETERS.METHOD_PARAMETERS$PK, METHOD_PARAMETERS> extract() throws Exception {
                METHOD_PARAMETERS c = new METHOD_PARAMETERS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
