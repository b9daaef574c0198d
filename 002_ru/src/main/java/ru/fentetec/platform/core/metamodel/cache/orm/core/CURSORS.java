/*
 * Loads cursor source lines, from a JSON file or a JDBC query, into cache entries keyed by a
 * four-column composite key. The extracting constructor builds CURSORS$PK from TARGET, METHOD_ID,
 * POSITION and PIECE, then copies SECTION, LINE, SRC_POS and TEXT into the row. Both
 * createExtractor variants return extractors whose extract() builds a new row from the current
 * record and pairs it with its key.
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

public class CURSORS implements IMetaObject<CURSORS.CURSORS$PK, CURSORS> {

    private CURSORS$PK
            primaryKey;

    /**
     * The four value columns are exposed to SQL but carry no index.
     */
    @QuerySqlField(name = "SECTION")
    private String
            section;

    /**
     * LINE and SRC_POS are boxed Long read with getLong; SECTION and TEXT are Strings.
     */
    @QuerySqlField(name = "LINE")
    private Long
            line;

    @QuerySqlField(name = "SRC_POS")
    private Long
            srcPos;

    @QuerySqlField(name = "TEXT")
    private String
            text;

    /**
     * The fields are declared as TARGET, METHOD_ID, POSITION, PIECE, but the order attributes rank
     * them METHOD_ID 1, TARGET 2, POSITION 3, PIECE 4. The PK_CURSORS index therefore sorts by
     * method id first, then target, position and piece.
     */
    public class CURSORS$PK implements Serializable {

        @QuerySqlField(name = "TARGET", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS",
                order = 2)})
        private String
                target;

        @QuerySqlField(name = "METHOD_ID", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS",
                order = 1)})
        private String
                methodId;

        @QuerySqlField(name = "POSITION", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS",
                order = 3)})
        private Long
                position;

        @QuerySqlField(name = "PIECE", orderedGroups = {@QuerySqlField.Group(name = "PK_CURSORS",
                order = 4)})
        private Long
                piece;

        /**
         * Copies the four key columns as read. POSITION and PIECE come through getLong, the rest
         * through getString.
         */
        public CURSORS$PK(MetaStreamExtractor extractor) throws Exception {
            this.target = extractor.getString("TARGET");
            this.methodId = extractor.getString("METHOD_ID");
            this.position = extractor.getLong("POSITION");
            this.piece = extractor.getLong("PIECE");
        }
    }

    @Override
    public CURSORS$PK getKey() {
        // Null after the no-argument constructor.
        return this.primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class[] {CURSORS$PK.class, CURSORS.class};
    }

    public CURSORS() {
    }

    /**
     * Builds the key before the value columns. Any exception from the extractor propagates, so no
     * partial row is returned.
     */
    public CURSORS(MetaStreamExtractor extractor) throws Exception {
        this.primaryKey = new CURSORS$PK(extractor);
        this.section = extractor.getString("SECTION");
        this.line = extractor.getLong("LINE");
        this.srcPos = extractor.getLong("SRC_POS");
        this.text = extractor.getString("TEXT");
    }

    @Override
    public JsonMetaStreamExtractor<CURSORS$PK, CURSORS>  createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<CURSORS$PK, CURSORS>(filePath) {
            @Override
            public Map.Entry<CURSORS$PK, CURSORS> extract() throws Exception {
                CURSORS c = new CURSORS(this);
                // Pairs the new row with its own key in an Ignite T2, serving as the Map.Entry.
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<CURSORS$PK, CURSORS>  createExtractor(Connection connection) throws Exception {
        // Default load is every row of CURSORS. The query overload takes any query, and the
        // constructor asks for all eight columns by name.
        return createExtractor(connection, "SELECT * FROM CURSORS");
    }
    @Override
    public DatabaseMetaStreamExtractor<CURSORS$PK, CURSORS>  createExtractor(Connection connection, String query) throws Exception {
        return new DatabaseMetaStreamExtractor<CURSORS$PK, CURSORS>(connection, query) {
            @Override
            public Map.Entry<CURSORS$PK, CURSORS> extract() throws Exception {
                CURSORS c = new CURSORS(this);
                return new org.apache.ignite.internal.util.typedef.T2<>(c.getKey(), c);
            }
        };
    }
}
