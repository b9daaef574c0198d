/*
 * Turns each PROFILES row, from a JSON source or an SQL query, into a cache entry keyed by PROFILE
 * and RESOURCE_NAME. VALUE and DESCRIPTION are carried as plain value fields. The entity
 * constructor builds the key from the extractor and then reads the two value columns from it by
 * name. Each extractor factory returns a subclass whose extract() builds the entity from the
 * extractor itself and pairs the entity's key with it.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.security;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class PROFILES implements IMetaObject<PROFILES.PROFILES$PK, PROFILES> {
    /**
     * Primary key for {@link PROFILES}.
     */
    public class PROFILES$PK implements Serializable {
        /**
         * PROFILE leads the composite PK_PROFILES index, so lookups by PROFILE alone can use that
         * index. RESOURCE_NAME comes second in it and has no index of its own.
         */
        @QuerySqlField(name = "PROFILE", orderedGroups = {
                @QuerySqlField.Group(name = "PK_PROFILES", order = 1)
        })
        private java.lang.String profile;

        @QuerySqlField(name = "RESOURCE_NAME", orderedGroups = {
                @QuerySqlField.Group(name = "PK_PROFILES", order = 2)
        })
        private java.lang.String resourceName;

        /**
         * Constructor.
         */
        public PROFILES$PK(MetaStreamExtractor extractor) throws Exception {
            this.profile = extractor.getString("PROFILE");
            this.resourceName = extractor.getString("RESOURCE_NAME");
        }

    }

    /**
     * Primary key.
     */
    private PROFILES$PK primaryKey;

    /**
     * Neither VALUE nor DESCRIPTION is in any index group, so they are exposed to SQL queries but
     * filtering by them has no index to use.
     */
    @QuerySqlField(name = "VALUE")
    private java.lang.String value;

    @QuerySqlField(name = "DESCRIPTION")
    private java.lang.String description;

    /**
     * Constructor.
     */
    public PROFILES() {
    }

    /**
     * Constructor.
     */
    public PROFILES(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new PROFILES$PK(extractor);
        this.value = extractor.getString("VALUE");
        this.description = extractor.getString("DESCRIPTION");
    }


    @Override
    public PROFILES$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class comes first and value class second, in the order of IMetaObject's type
        // parameters.
        return new Class<?>[]{
                PROFILES$PK.class,
                PROFILES.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<PROFILES$PK, PROFILES> createExtractor(String jsonPath) throws Exception {
        return new JsonMetaStreamExtractor<PROFILES$PK, PROFILES>(jsonPath) {
            @Override
            public Map.Entry<PROFILES$PK, PROFILES> extract() throws Exception {
                PROFILES entity = new PROFILES(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<PROFILES$PK, PROFILES> createExtractor(Connection connection) throws Exception {
        // Loads the full table. Any narrower query given to the overload must still return the
        // four columns the constructors read by name.
        return createExtractor(connection, "SELECT * FROM PROFILES");
    }

    @Override
    public DatabaseMetaStreamExtractor<PROFILES$PK, PROFILES> createExtractor(Connection conn, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<PROFILES$PK, PROFILES>(conn, sql) {
            @Override
            public Map.Entry<PROFILES$PK, PROFILES> extract() throws Exception {
                PROFILES entity = new PROFILES(this);
                return new T2<>(entity.getKey(), entity);
            }
        };
    }
}
