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

/**
 * The persistent class for the RTL_PARAMETERS database table.
 * @see RTL_PARAMETERS.RTL_PARAMETERS$PK
 */
public class RTL_PARAMETERS implements IMetaObject<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> {

    /**
     * The persistent composite primary key class for the RTL_PARAMETERS database table.
     */
    public class RTL_PARAMETERS$PK implements Serializable {

        /*
         * Attributes
         */
        @QuerySqlField(name = "RTL_ID", orderedGroups = @QuerySqlField.Group(name = "PK_RTL_PARAMS_RTL_ID_POS", order = 1))
        private Long rtlId;

        /**
         * RTL_ID then POS form the key, so one RTL_ID can own many positions; for example RTL_ID 7
         * with POS 1 and POS 2 are two entries.
         */
        @QuerySqlField(name = "POS", orderedGroups = @QuerySqlField.Group(name = "PK_RTL_PARAMS_RTL_ID_POS", order = 2))
        private Long pos;

        /*
         * Constructors
         */
        public RTL_PARAMETERS$PK(MetaStreamExtractor extractor) throws Exception {
            this.rtlId = extractor.getLong("RTL_ID");
            this.pos = extractor.getLong("POS");
        }
    }

    /*
     * Attributes
     */
    private RTL_PARAMETERS$PK primaryKey;

    @QuerySqlField(name = "PAR_NAME")
    private String parName;

    @QuerySqlField(name = "DIR")
    private String dir;

    @QuerySqlField(name = "FLAG")
    private String flag;

    @QuerySqlField(name = "CLASS_ID")
    private String classId;

    /**
     * The Java name differs from the column: field size maps to column SIZ, and precision to PREC.
     */
    @QuerySqlField(name = "SIZ")
    private Long size;

    @QuerySqlField(name = "PREC")
    private Long precision;

    /*
     * Constructors
     */
    public RTL_PARAMETERS() {}

    /**
     * Creates {@link RTL_PARAMETERS} object from {@link MetaStreamExtractor}.
     * @param extractor extracted stream object with {@link RTL_PARAMETERS} data.
     */
    public RTL_PARAMETERS(MetaStreamExtractor extractor) throws Exception {
        // All values come from the extractor's current row; the key is read first.
        primaryKey = new RTL_PARAMETERS$PK(extractor);
        parName = extractor.getString("PAR_NAME");
        dir = extractor.getString("DIR");
        flag = extractor.getString("FLAG");
        classId = extractor.getString("CLASS_ID");
        // The column name passed here must stay SIZ to match the annotation, not the field name.
        size = extractor.getLong("SIZ");
        precision = extractor.getLong("PREC");
    }

    @Override
    public RTL_PARAMETERS$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, matching the generic parameters of IMetaObject.
        return new Class<?>[] {RTL_PARAMETERS.RTL_PARAMETERS$PK.class, RTL_PARAMETERS.class};
    }

    /**
     * Returns stream extractor to read meta data from json file.
     * @param filePath path to the json file with meta data.
     * @return stream extractor to read meta data from json file.
     */
    @Override
    public JsonMetaStreamExtractor<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> createExtractor(String filePath) throws Exception {
        // Create the stream extractor for the class model.
        return new JsonMetaStreamExtractor<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS>(filePath) {
            @Override
            public Map.Entry<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> extract() throws Exception {
                // One object per extractor row; the entry key is the object's own primary key
                // instance.
                RTL_PARAMETERS c = new RTL_PARAMETERS(this);
                return new T2<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> (c.getKey(), c);
            }
        };
    }

    /**
     * Returns stream extractor of object data from database.
     * @param connection database connection.
     * @return stream extractor of object data from database.
     */
    @Override
    public DatabaseMetaStreamExtractor<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> createExtractor(Connection connection) throws Exception  {
        // Reads the whole table; all columns the constructor reads, including SIZ and PREC, must
        // be present.
        return createExtractor(connection, "SELECT * FROM RTL_PARAMETERS");
    }

    /**
     * Returns stream extractor of object data from database according to custom sql statement.
     * @param connection database connection.
     * @param sql custom sql statement.
     * @return stream extractor of object data from database according to custom sql statement.
     */
    @Override
    public DatabaseMetaStreamExtractor<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> createExtractor(Connection connection, String sql) throws Exception {
        // Create the stream extractor for the class model.
        return new DatabaseMetaStreamExtractor<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS>(connection, sql) {
            @Override
            public Map.Entry<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> extract() throws Exception {
                // A custom statement must return RTL_ID, POS, PAR_NAME, DIR, FLAG, CLASS_ID, SIZ
                // and PREC.
                RTL_PARAMETERS c = new RTL_PARAMETERS(this);
                return new T2<RTL_PARAMETERS.RTL_PARAMETERS$PK, RTL_PARAMETERS> (c.getKey(), c);
            }
        };
    }
}
