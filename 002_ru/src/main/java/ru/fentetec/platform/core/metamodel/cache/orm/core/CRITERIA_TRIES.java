/*
 * Loads each criteria-tree record, from a JSON file or a JDBC query, as a cache entry whose key
 * holds all eight of the record's columns. The extracting constructor copies those columns into
 * CRITERIA_TRIES$PK, so the value object carries nothing but that key. Each createExtractor
 * variant returns an extractor whose extract() builds a new row from itself and pairs it with its
 * key.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class CRITERIA_TRIES implements IMetaObject<CRITERIA_TRIES.CRITERIA_TRIES$PK, CRITERIA_TRIES> {

    private CRITERIA_TRIES$PK
            primaryKey;

    /**
     * Every column of the record is in the key, and each column has its own single-column index
     * rather than a composite one, so any one column can be filtered alone.
     */
    public class CRITERIA_TRIES$PK implements Serializable {

        @QuerySqlField(index = true, name = "CRITERIA_ID")
        private String
                criteriaId;

        @QuerySqlField(index = true, name = "NAME")
        private String
                name;

        /**
         * The Java field is shortName, but both the SQL column and the name read from the
         * extractor are SHORT.
         */
        @QuerySqlField(index = true, name = "SHORT")
        private String
                shortName;

        /**
         * The field is called key and maps to column KEY; PARENT_KEY below is a separate column
         * read the same way.
         */
        @QuerySqlField(index = true, name = "KEY")
        private String
                key;

        @QuerySqlField(index = true, name = "PARENT_KEY")
        private String
                parentKey;

        @QuerySqlField(index = true, name = "JOIN_TYPE")
        private String
                joinType;

        /**
         * CLASS_KEY and PART_NO are boxed Long read with getLong; the other six columns are
         * Strings.
         */
        @QuerySqlField(index = true, name = "CLASS_KEY")
        private Long
                classKey;

        @QuerySqlField(index = true, name = "PART_NO")
        private Long
                partNo;

        /**
         * Reads all eight columns in declaration order, storing each value as returned, with no
         * conversion or null handling.
         */
        public CRITERIA_TRIES$PK(MetaStreamExtractor extractor) throws Exception {
            this.criteriaId = extractor.getString("CRITERIA_ID");
            this.name = extractor.getString("NAME");
            this.shortName = extractor.getString("SHORT");
            this.key = extractor.getString("KEY");
            this.parentKey = extractor.getString("PARENT_KEY");
            this.joinType = extractor.getString("JOIN_TYPE");
            this.classKey = extractor.getLong("CLASS_KEY");
            this.partNo = extractor.getLong("PART_NO");
        }
    }

    @Override
    public CRITERIA_TRIES$PK getKey() {
        // Null after the no-argument constructor, which sets nothing.
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {CRITERIA_TRIES$PK.class, CRITERIA_TRIES.class};
    }

    public CRITERIA_TRIES() {
    }

    /**
     * The row stores only the key, so nothing else is read from the record.
     */
    public CRITERIA_TRIES(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new CRITERIA_TRIES$PK(extractor);
    }

    @Override
    public JsonMetaStreamExtractor<CRITERIA_TRIES$PK, CRITERIA_TRIES>  createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CRITERIA_TRIES$PK, CRITERIA_TRIES>(filePath) {
            @Override
            public Map.Entry<CRITERIA_TRIES$PK, CRITERIA_TRIES> extract() throws Exception {
                CRITERIA_TRIES c = new CRITERIA_TRIES(this);
                // Pairs the new row with its own key in an Ignite T2, used as the Map.Entry.
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_TRIES$PK, CRITERIA_TRIES>  createExtractor(Connection connection) throws Exception {
        // Default load is the whole CRITERIA_TRIES table. The query overload takes any query, and
        // the constructor asks for all eight columns by name.
        return createExtractor(connection, "SELECT * FROM CRITERIA_TRIES");
    }
    @Override
    public DatabaseMetaStreamExtractor<CRITERIA_TRIES$PK, CRITERIA_TRIES>  createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CRITERIA_TRIES$PK, CRITERIA_TRIES>(connection, query) {
            @Override
            public Map.Entry<CRITERIA_TRIES$PK, CRITERIA_TRIES> extract() throws Exception {
                CRITERIA_TRIES c = new CRITERIA_TRIES(this);
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }
}
