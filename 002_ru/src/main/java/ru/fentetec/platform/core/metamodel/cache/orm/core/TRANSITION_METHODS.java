/*
 * Maps one transition-method record, keyed by CLASS_ID and METHOD_SHORT, into an Ignite-queryable
 * object. The object also carries METHOD_ID, EXT_ID and BELONG_GROUP. Beyond the composite key
 * index, METHOD_ID and EXT_ID each get a single-column index of their own. Both factory methods
 * return anonymous extractors, reading from either a JSON file or a JDBC query. Their extract()
 * builds an object from the current record and pairs it with its key.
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

public class TRANSITION_METHODS implements IMetaObject<TRANSITION_METHODS.PK, TRANSITION_METHODS> {

    public class PK implements Serializable {

        /**
         * Order 2 puts METHOD_SHORT after CLASS_ID in PK_TRN_METHS_CLASS_SNAME, so rows sort by
         * class and then by short method name.
         */
        @QuerySqlField(
                name = "METHOD_SHORT",
                orderedGroups = @QuerySqlField.Group(name = "PK_TRN_METHS_CLASS_SNAME", order = 2)
        )

        private String methodShort;

        @QuerySqlField(
                name = "CLASS_ID",
                orderedGroups = @QuerySqlField.Group(name = "PK_TRN_METHS_CLASS_SNAME", order = 1)
        )

        private String transitionClassId;

        /**
         * Both key parts come from the extractor's current record; the outer constructor then
         * reads the three value columns from that same record.
         */
        public PK(MetaStreamExtractor extractor) throws Exception {

            methodShort = extractor.getString("METHOD_SHORT");
            transitionClassId = extractor.getString("CLASS_ID");

        }

    }

    private PK primaryKey;

    /**
     * METHOD_ID is the only member of IDX_TRN_METHS_METHOD_ID, so rows can be found by METHOD_ID
     * through an index without the key.
     */
    @QuerySqlField(
            name = "METHOD_ID",
            orderedGroups = @QuerySqlField.Group(name = "IDX_TRN_METHS_METHOD_ID", order = 1)
    )
    private String methodId;

    /**
     * In the same way, IDX_TRN_METHS_EXT_ID indexes EXT_ID alone.
     */
    @QuerySqlField(
            name = "EXT_ID",
            orderedGroups = @QuerySqlField.Group(name = "IDX_TRN_METHS_EXT_ID", order = 1)
    )
    private String extId;

    @QuerySqlField(name = "BELONG_GROUP")
    private String belongGroup;

    /**
     * Leaves the key and all fields null, so getKey returns null.
     */
    public TRANSITION_METHODS() {

    }

    public TRANSITION_METHODS(MetaStreamExtractor extractor) throws Exception {

        primaryKey = new PK(extractor);

        methodId = extractor.getString("METHOD_ID");
        extId = extractor.getString("EXT_ID");
        belongGroup = extractor.getString("BELONG_GROUP");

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
                TRANSITION_METHODS.class
        };

    }

    @Override
    public JsonMetaStreamExtractor<PK, TRANSITION_METHODS> createExtractor(String filePath) throws Exception {

        return new JsonMetaStreamExtractor<PK, TRANSITION_METHODS>(filePath) {

            @Override
            public Map.Entry<PK, TRANSITION_METHODS> extract() throws Exception {

                TRANSITION_METHODS metaObject = new TRANSITION_METHODS(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, TRANSITION_METHODS> createExtractor(Connection connection) throws Exception {

        // Loads every row of TRANSITION_METHODS through the sql overload.
        return createExtractor(connection, "SELECT * FROM TRANSITION_METHODS");

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, TRANSITION_METHODS> createExtractor(Connection connection, String sql) throws Exception {

        // Custom SQL must return CLASS_ID, METHOD_SHORT, METHOD_ID, EXT_ID and BELONG_GROUP,
        // because the constructors read them by name.
        return new DatabaseMetaStreamExtractor<PK, TRANSITION_METHODS>(connection, sql) {

            @Override
            public Map.Entry<PK, TRANSITION_METHODS> extract() throws Exception {

                TRANSITION_METHODS metaObject = new TRANSITION_METHODS(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

}
