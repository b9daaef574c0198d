/*
 * Turns each CLASS_IND_COLUMNS row into a cache entry keyed by index name plus column position.
 * QUAL and DESCENDING are held as value fields that SQL queries can see. A JSON-file or JDBC
 * extractor's extract() builds the row object from the extractor itself. That constructor first
 * builds the key from INDEX_NAME and POSITION, then reads the two value columns. extract() returns
 * key and object together as a T2.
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

public class CLASS_IND_COLUMNS implements IMetaObject<CLASS_IND_COLUMNS.CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS> {

    private CLASS_IND_COLUMNS$PK primaryKey;

    /**
     * Without index = true these value columns can be queried but get no index of their own.
     */
    @QuerySqlField(name = "QUAL")
    private String qualifier;

    @QuerySqlField(name = "DESCENDING")
    private String descending;

    

    /**
     * Static nested class, so each key holds and serializes only its own key columns.
     */
    public static class CLASS_IND_COLUMNS$PK implements Serializable {
    
        /**
         * INDEX_NAME and POSITION share the group PK_CLASS_IND_COLS_NAM_POS, so Ignite builds one
         * composite index ordered by name, then position. For example, the columns of one index
         * name sit together, sorted 1, 2, 3 by position.
         */
        @QuerySqlField(name = "INDEX_NAME",      orderedGroups = @QuerySqlField.Group(name = "PK_CLASS_IND_COLS_NAM_POS", order = 1))
        private String indexName;

        @QuerySqlField(name = "POSITION",      orderedGroups = @QuerySqlField.Group(name = "PK_CLASS_IND_COLS_NAM_POS", order = 2))
        private Long position;
        /**
         * The POSITION column is read as a Long and INDEX_NAME as a String. The read order has no
         * effect on the result.
         */
        public CLASS_IND_COLUMNS$PK(MetaStreamExtractor streamObj) throws Exception {
            this.position = streamObj.getLong("POSITION");
            this.indexName = streamObj.getString("INDEX_NAME");
        }
    }
    public CLASS_IND_COLUMNS(){}

    public CLASS_IND_COLUMNS(MetaStreamExtractor streamObj) throws Exception {
        // The key is built first from the same extractor. QUAL and DESCENDING are not part of
        // identity, so two rows with the same index name and position produce equal key contents.
        this.primaryKey = new CLASS_IND_COLUMNS$PK(streamObj);
        this.qualifier = streamObj.getString("QUAL");
        this.descending = streamObj.getString("DESCENDING");
    }

    @Override
    public CLASS_IND_COLUMNS$PK getKey(){
        // Returns null for an instance made with the no-argument constructor.
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {CLASS_IND_COLUMNS$PK.class, CLASS_IND_COLUMNS.class};
    }

    @Override
    public JsonMetaStreamExtractor<CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS>(filePath) {
            @Override
            public Map.Entry<CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS> extract() throws Exception {
                CLASS_IND_COLUMNS classIndColumns = new CLASS_IND_COLUMNS(this);
                return new T2<>(classIndColumns.getKey(), classIndColumns);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS> createExtractor(Connection connection) throws Exception {
        // Loads the whole table. The overload below takes any query that still supplies the four
        // columns read above.
        return createExtractor(connection, "SELECT * FROM CLASS_IND_COLUMNS");
    }

    @Override
    public DatabaseMetaStreamExtractor<CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS> createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS>(connection, query) {
            @Override
            public Map.Entry<CLASS_IND_COLUMNS$PK, CLASS_IND_COLUMNS> extract() throws Exception {
                // Passes the extractor as the field source, exactly as the JSON path does.
                CLASS_IND_COLUMNS classIndColumns = new CLASS_IND_COLUMNS(this);
                return new T2<>(classIndColumns.getKey(), classIndColumns);
            }
        };
    }


}
