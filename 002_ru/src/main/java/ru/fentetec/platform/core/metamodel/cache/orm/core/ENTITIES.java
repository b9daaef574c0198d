/*
 * Maps one ENTITIES row, from a JSON file or a database query, to a cache entry keyed by ID, with
 * NAME, MENU_CAPTION and POSITION as the value's SQL-visible fields. The extractor constructor
 * builds the key first and then reads the three value columns. Each extractor's extract() returns
 * the pair (key, object), and the database path defaults to the whole table.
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

public class ENTITIES implements IMetaObject<ENTITIES.ENTITIES$PK, ENTITIES> {

    private ENTITIES$PK primaryKey;

  @QuerySqlField(name = "NAME")
  private String name;

  @QuerySqlField(name = "MENU_CAPTION")
  private String menuCaption;

  @QuerySqlField(name = "POSITION")
  private Long position;

    public class ENTITIES$PK implements Serializable {

      /**
       * Position 1 of the ordered group index PK_ENTITIES_ID, whose only shown column is this one.
       */
      @QuerySqlField(name = "ID", orderedGroups = {@QuerySqlField.Group(name = "PK_ENTITIES_ID", order = 1)})
    private String id;

        public ENTITIES$PK(MetaStreamExtractor extractor) throws Exception {
            this.id = extractor.getString("ID");
        }
    }

    public ENTITIES() {
    }

    /**
     * Reads the key column before the value columns. A custom query passed to createExtractor is
     * read by these same column names: ID, NAME, MENU_CAPTION and POSITION.
     */
    public ENTITIES(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new ENTITIES.ENTITIES$PK(extractor);

      this.name = extractor.getString("NAME");
      this.menuCaption = extractor.getString("MENU_CAPTION");
      this.position = extractor.getLong("POSITION");
    }

    @Override
    public ENTITIES.ENTITIES$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        // Always two elements, with the key class at index 0 and the value class at index 1, in a
        // new array on each call.
        return new Class<?>[]{
                ENTITIES.ENTITIES$PK.class,
                ENTITIES.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<ENTITIES.ENTITIES$PK, ENTITIES> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<ENTITIES.ENTITIES$PK, ENTITIES>(filePath) {
            @Override
            public Map.Entry<ENTITIES.ENTITIES$PK, ENTITIES> extract() throws Exception {
                ENTITIES c = new ENTITIES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<ENTITIES.ENTITIES$PK, ENTITIES> createExtractor(Connection connection) throws Exception {
        // Default database path: every row of the ENTITIES table, handed to the two-argument
        // overload.
        return createExtractor(connection, "SELECT * FROM ENTITIES");
    }

    @Override
    public DatabaseMetaStreamExtractor<ENTITIES.ENTITIES$PK, ENTITIES> createExtractor(Connection connection, String sql) throws Exception {
        return new DatabaseMetaStreamExtractor<ENTITIES.ENTITIES$PK, ENTITIES>(connection, sql) {
            // The anonymous subclass passes itself as the extractor, one new object per extract()
            // call.
            @Override
            public Map.Entry<ENTITIES.ENTITIES$PK, ENTITIES> extract() throws Exception {
                ENTITIES c = new ENTITIES(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
