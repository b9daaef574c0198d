/*
 * Maps one state record, keyed by the pair CLASS_ID and ID, into an Ignite-queryable object. It
 * holds a name, a validation method name, four whole-number geometry values, a modification date,
 * a tag and a case filter. JSON-file and JDBC extractors both pass their current record to the
 * extractor constructor. That constructor builds the composite key before the other columns. Each
 * extract() returns the key and the object as one entry.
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

public class STATES implements IMetaObject<STATES.PK, STATES> {

    public class PK implements Serializable {

        /**
         * Order 2 puts ID after CLASS_ID in the composite index PK_STATES_CLASS_ID_ID, so rows
         * sort by class first and then by state id within a class.
         */
        @QuerySqlField(
                name = "ID",
                orderedGroups = @QuerySqlField.Group(name = "PK_STATES_CLASS_ID_ID", order = 2)
        )

        private String stateId;

        @QuerySqlField(
                name = "CLASS_ID",
                orderedGroups = @QuerySqlField.Group(name = "PK_STATES_CLASS_ID_ID", order = 1)
        )

        private String stateClassId;

        /**
         * Both key parts are read as strings from the extractor's current record, before the outer
         * constructor reads the value columns.
         */
        public PK(MetaStreamExtractor extractor) throws Exception {

            stateId = extractor.getString("ID");
            stateClassId = extractor.getString("CLASS_ID");

        }

    }

    /**
     * Carries no annotation of its own; the ID and CLASS_ID columns are annotated on the PK fields
     * instead.
     */
    private PK primaryKey;

    @QuerySqlField(name = "NAME")
    private String name;

    @QuerySqlField(name = "VALIDATE_METHOD_SN")
    private String validateMethodSn;

    /**
     * LEFT, TOP, WIDTH and HEIGHT are read with getLong and held as boxed Long values.
     */
    @QuerySqlField(name = "LEFT")
    private Long left;

    @QuerySqlField(name = "TOP")
    private Long top;

    @QuerySqlField(name = "WIDTH")
    private Long width;

    @QuerySqlField(name = "HEIGHT")
    private Long height;

    @QuerySqlField(name = "MODIFIED")
    private Date modified;

    @QuerySqlField(name = "TAG")
    private String tag;

    @QuerySqlField(name = "CASE_FILTER")
    private String caseFilter;

    /**
     * Leaves the key and all fields null, so getKey returns null.
     */
    public STATES() {

    }

    public STATES(MetaStreamExtractor extractor) throws Exception {

        primaryKey = new PK(extractor);

        name = extractor.getString("NAME");
        validateMethodSn = extractor.getString("VALIDATE_METHOD_SN");
        left = extractor.getLong("LEFT");
        top = extractor.getLong("TOP");
        width = extractor.getLong("WIDTH");
        height = extractor.getLong("HEIGHT");
        // MODIFIED is the only column read with getDate, into a java.util.Date rather than a
        // string.
        modified = extractor.getDate("MODIFIED");
        tag = extractor.getString("TAG");
        caseFilter = extractor.getString("CASE_FILTER");

    }

    @Override
    public PK getKey() {

        return primaryKey;

    }

    @Override
    public Class<?>[] getTypes() {

        // Key class first, then this record class.
        return new Class[]{
                PK.class,
                STATES.class
        };

    }

    @Override
    public JsonMetaStreamExtractor<PK, STATES> createExtractor(String filePath) throws Exception {

        return new JsonMetaStreamExtractor<PK, STATES>(filePath) {

            @Override
            public Map.Entry<PK, STATES> extract() throws Exception {

                STATES metaObject = new STATES(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, STATES> createExtractor(Connection connection) throws Exception {

        // Loads every row of STATES through the sql overload.
        return createExtractor(connection, "SELECT * FROM STATES");

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, STATES> createExtractor(Connection connection, String sql) throws Exception {

        // Custom SQL must return every column the constructor reads by name: ID, CLASS_ID and the
        // nine value columns.
        return new DatabaseMetaStreamExtractor<PK, STATES>(connection, sql) {

            @Override
            public Map.Entry<PK, STATES> extract() throws Exception {

                STATES metaObject = new STATES(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

}
