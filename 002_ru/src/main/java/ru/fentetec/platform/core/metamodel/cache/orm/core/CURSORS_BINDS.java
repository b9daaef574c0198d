/*
 * Loads cursor bind entries, from a JSON file or a JDBC query, into cache entries keyed by a
 * five-column composite key. The extracting constructor builds CURSORS_BINDS$PK from TARGET,
 * METHOD_ID, POSITION, PIECE and NAME, then copies HTYPE, VALUE and IS_RETURN into the row. Each
 * createExtractor variant returns an extractor whose extract() builds a new row from the current
 * record and returns it paired with that key. The first four key columns have the same names and
 * types as the CURSORS key, with NAME added as a fifth.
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

public class CURSORS_BINDS implements IMetaObject<CURSORS_BINDS.CURSORS_BINDS$PK, CURSORS_BINDS> {

    private CURSORS_BINDS$PK
            primaryKey;

    /**
     * The three value columns are Strings exposed to SQL without an index. IS_RETURN is kept as
     * the raw string, not turned into a boolean.
     */
    @QuerySqlField(name = "HTYPE")
    private String
            htype;

    @QuerySqlField(name = "VALUE")
    private String
            value;

    @QuerySqlField(name = "IS_RETURN")
    private String
            isReturn;

    /**
     * The order attributes rank the PK_CURSORS_BINDS group METHOD_ID 1, TARGET 2, POSITION 3,
     * PIECE 4, NAME 5, regardless of declaration order. The composite index therefore sorts by
     * method id first and by bind name last.
     */
    public class CURSORS_BINDS$PK implements Serializable {

        @QuerySqlField(name = "TARGET", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS_BINDS",
                order = 2)})
        private String
                target;

        @QuerySqlField(name = "METHOD_ID", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS_BINDS",
                order = 1)})
        private String
                methodId;

        @QuerySqlField(name = "POSITION", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS_BINDS",
                order = 3)})
        private Long
                position;

        @QuerySqlField(name = "PIECE", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS_BINDS",
                order = 4)})
        private Long
                piece;

        /**
         * NAME is the fifth and last column of the group, so binds sharing method, target,
         * position and piece are told apart by name.
         */
        @QuerySqlField(name = "NAME", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS_BINDS",
                order = 5)})
        private String
                name;

        /**
         * Copies the five key columns as read. POSITION and PIECE come through getLong, the other
         * three through getString.
         */
        public CURSORS_BINDS$PK(MetaStreamExtractor extractor) throws Exception {
            this.target = extractor.getString("TARGET");
            this.methodId = extractor.getString("METHOD_ID");
            this.position = extractor.getLong("POSITION");
            this.piece = extractor.getLong("PIECE");
            this.name = extractor.getString("NAME");
        }
    }

    @Override
    public CURSORS_BINDS$PK getKey() {
        // Null after the no-argument constructor.
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Key class first, value class second, in a new array on each call.
        return new Class[] {CURSORS_BINDS$PK.class, CURSORS_BINDS.class};
    }

    public CURSORS_BINDS() {
    }

    /**
     * Builds the key before the value columns. Any exception from the extractor propagates, so no
     * partial row is returned.
     */
    public CURSORS_BINDS(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new CURSORS_BINDS$PK(extractor);
        this.htype = extractor.getString("HTYPE");
        this.value = extractor.getString("VALUE");
        this.isReturn = extractor.getString("IS_RETURN");
    }

    @Override
    public JsonMetaStreamExtractor<CURSORS_BINDS$PK, CURSORS_BINDS>  createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CURSORS_BINDS$PK, CURSORS_BINDS>(filePath) {
            @Override
            public Map.Entry<CURSORS_BINDS$PK, CURSORS_BINDS> extract() throws Exception {
                CURSORS_BINDS c = new CURSORS_BINDS(this);
                // Pairs the new row with its own key in an Ignite T2, serving as the Map.Entry.
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CURSORS_BINDS$PK, CURSORS_BINDS>  createExtractor(Connection connection) throws Exception {
        // Default load is every row of CURSORS_BINDS. The query overload takes any query, and the
        // constructor asks for all eight columns by name.
        return createExtractor(connection, "SELECT * FROM CURSORS_BINDS");
    }
    @Override
    public DatabaseMetaStreamExtractor<CURSORS_BINDS$PK, CURSORS_BINDS>  createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CURSORS_BINDS$PK, CURSORS_BINDS>(connection, query) {
            @Override
            public Map.Entry<CURSORS_BINDS$PK, CURSORS_BINDS> extract() throws Exception {
                // Same pairing as the JSON variant: one new row per extract() call.
                CURSORS_BINDS c = new CURSORS_BINDS(this);
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }
}
