/*
 * Maps one storage parameter, keyed by PARAM_GROUP and PARAM_NAME, into an Ignite-queryable
 * object. Besides the key, the object carries a single PARAM_VALUE string. Both factory methods
 * wrap an extractor, reading from either a JSON file or a JDBC query. Its extract() builds a
 * STORAGE_PARAMETERS from the current record and returns it paired with its key.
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

public class STORAGE_PARAMETERS implements IMetaObject<STORAGE_PARAMETERS.PK, STORAGE_PARAMETERS> {

    public class PK implements Serializable {

        /**
         * Order 2 places PARAM_NAME after PARAM_GROUP in the composite index
         * PK_STORAGE_PARAM_GROUP_NAME, so rows sort by group and then by name within a group.
         */
        @QuerySqlField(
                name = "PARAM_NAME",
                orderedGroups = @QuerySqlField.Group(name = "PK_STORAGE_PARAM_GROUP_NAME", order = 2)
        )

        private String paramName;

        @QuerySqlField(
                name = "PARAM_GROUP",
                orderedGroups = @QuerySqlField.Group(name = "PK_STORAGE_PARAM_GROUP_NAME", order = 1)
        )

        private String paramGroup;

        /**
         * Both key parts are read as strings from the extractor's current record; the outer
         * constructor reads PARAM_VALUE from that record afterward.
         */
        public PK(MetaStreamExtractor extractor) throws Exception {

            paramName = extractor.getString("PARAM_NAME");
            paramGroup = extractor.getString("PARAM_GROUP");

        }

    }

    private PK primaryKey;

    @QuerySqlField(name = "PARAM_VALUE")
    private String paramValue;

    /**
     * Leaves the key and the value null.
     */
    public STORAGE_PARAMETERS() {

    }

    public STORAGE_PARAMETERS(MetaStreamExtractor extractor) throws Exception {

        primaryKey = new PK(extractor);

        paramValue = extractor.getString("PARAM_VALUE");

    }

    @Override
    public PK getKey() {

        return primaryKey;

    }

    @Override
    public Class<?>[] getTypes() {

        // Returned in key, value order: the nested key class first, then this record class.
        return new Class[]{
                PK.class,
                STORAGE_PARAMETERS.class
        };

    }

    @Override
    public JsonMetaStreamExtractor<PK, STORAGE_PARAMETERS> createExtractor(String filePath) throws Exception {

        return new JsonMetaStreamExtractor<PK, STORAGE_PARAMETERS>(filePath) {

            @Override
            public Map.Entry<PK, STORAGE_PARAMETERS> extract() throws Exception {

                STORAGE_PARAMETERS metaObject = new STORAGE_PARAMETERS(this);

                // T2 is Ignite's two-element tuple implementing Map.Entry, holding key then
                // record.
                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, STORAGE_PARAMETERS> createExtractor(Connection connection) throws Exception {

        // Loads the whole STORAGE_PARAMETERS table through the sql overload.
        return createExtractor(connection, "SELECT * FROM STORAGE_PARAMETERS");

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, STORAGE_PARAMETERS> createExtractor(Connection connection, String sql) throws Exception {

        // A custom query must still return PARAM_GROUP, PARAM_NAME and PARAM_VALUE under those
        // names, because the constructor reads them by name.
        return new DatabaseMetaStreamExtractor<PK, STORAGE_PARAMETERS>(connection, sql) {

            @Override
            public Map.Entry<PK, STORAGE_PARAMETERS> extract() throws Exception {

                STORAGE_PARAMETERS metaObject = new STORAGE_PARAMETERS(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

}
