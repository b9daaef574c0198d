/*
 * Maps one settings record, keyed by NAME, into an object whose fields Ignite can query through
 * the QuerySqlField annotations. Records come either from a JSON file or from a JDBC query. Both
 * factory methods return anonymous extractors whose extract() builds a SETTINGS from the
 * extractor's current record and pairs it with its key. The extractor constructor builds the key
 * first, then reads the remaining columns by name from that same record.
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

public class SETTINGS implements IMetaObject<SETTINGS.PK, SETTINGS> {

    public class PK implements Serializable {

        /**
         * NAME is the only member of the group PK_SETTINGS_NAME, so the index this annotation
         * defines covers that column alone.
         */
        @QuerySqlField(
                name = "NAME",
                orderedGroups = @QuerySqlField.Group(name = "PK_SETTINGS_NAME", order = 1)
        )

        private String name;

        public PK(MetaStreamExtractor extractor) throws Exception {

            name = extractor.getString("NAME");

        }

    }

    private PK primaryKey;

    @QuerySqlField(name = "TYPE")
    private String type;

    @QuerySqlField(name = "VALUE")
    private String value;

    @QuerySqlField(name = "DESCRIPTION")
    private String description;

    /**
     * Leaves the key and all fields null, so getKey returns null on an instance made this way.
     */
    public SETTINGS() {

    }

    public SETTINGS(MetaStreamExtractor extractor) throws Exception {

        // The key reads NAME from the same current record that the next three lines read TYPE,
        // VALUE and DESCRIPTION from.
        primaryKey = new PK(extractor);

        type = extractor.getString("TYPE");
        value = extractor.getString("VALUE");
        description = extractor.getString("DESCRIPTION");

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
                SETTINGS.class
        };

    }

    @Override
    public JsonMetaStreamExtractor<PK, SETTINGS> createExtractor(String filePath) throws Exception {

        return new JsonMetaStreamExtractor<PK, SETTINGS>(filePath) {

            @Override
            public Map.Entry<PK, SETTINGS> extract() throws Exception {

                SETTINGS metaObject = new SETTINGS(this);

                // T2 is Ignite's two-element tuple; it serves as the Map.Entry holding key, then
                // record.
                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, SETTINGS> createExtractor(Connection connection) throws Exception {

        // Delegates to the sql overload with a query over the whole SETTINGS table.
        return createExtractor(connection, "SELECT * FROM SETTINGS");

    }

    @Override
    public DatabaseMetaStreamExtractor<PK, SETTINGS> createExtractor(Connection connection, String sql) throws Exception {

        // The constructor reads NAME, TYPE, VALUE and DESCRIPTION by name, so custom SQL needs to
        // return those column names.
        return new DatabaseMetaStreamExtractor<PK, SETTINGS>(connection, sql) {

            @Override
            public Map.Entry<PK, SETTINGS> extract() throws Exception {

                SETTINGS metaObject = new SETTINGS(this);

                return new T2<>(metaObject.getKey(), metaObject);

            }

        };

    }

}
