/*
 * Maps one CURSORS_VIEW row, read from a JSON file or a database query, to a cache entry whose key
 * wraps CRITERIA_ID and whose value holds TEXT. Each extractor returned by createExtractor builds
 * one object per extract() call through the extractor constructor. That constructor fills the key
 * before the value field, and extract() hands back the pair (key, object).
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

public class CURSORS_VIEW implements IMetaObject<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW> {

  /**
   * Set only by the extractor constructor; it stays null after the no-argument constructor, and
   * getKey returns it as is.
   */
  private CURSORS_VIEW$PK primaryKey;

  @QuerySqlField(name = "TEXT")
  private String text;

  /**
   * Primary key for type "CURSORS_VIEW".
   */
  public class CURSORS_VIEW$PK implements Serializable {

    /**
     * Sits at position 2 of the ordered group index PK_CURSORS_VIEW, and is the only field of this
     * type in that group.
     */
    @QuerySqlField(name = "CRITERIA_ID", orderedGroups ={@QuerySqlField.Group(name = "PK_CURSORS_VIEW", order = 2)})
    private String criteriaId;

    public CURSORS_VIEW$PK(MetaStreamExtractor extractor) throws Exception {
      this.criteriaId = extractor.getString("CRITERIA_ID");
    }
  }

  public CURSORS_VIEW() {
  }

  public CURSORS_VIEW(MetaStreamExtractor extractor) throws Exception {
    // The key type is an inner, non-static class, so this key keeps a reference to the enclosing
    // object being built.
    primaryKey = new CURSORS_VIEW.CURSORS_VIEW$PK(extractor);
    this.text = extractor.getString("TEXT");
  }

  @Override
  public CURSORS_VIEW.CURSORS_VIEW$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class<?>[]{
        CURSORS_VIEW.CURSORS_VIEW$PK.class,
        CURSORS_VIEW.class
    };
  }

  @Override
  public JsonMetaStreamExtractor<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW>(filePath) {
      @Override
      public Map.Entry<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW> extract() throws Exception {
        CURSORS_VIEW c = new CURSORS_VIEW(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW> createExtractor(Connection connection) throws Exception {
    // With no SQL given, every row of CURSORS_VIEW is loaded through the two-argument overload.
    return createExtractor(connection, "SELECT * FROM CURSORS_VIEW");
  }

  @Override
  public DatabaseMetaStreamExtractor<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW> createExtractor(Connection connection, String sql) throws Exception {
    return new DatabaseMetaStreamExtractor<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW>(connection, sql) {
      @Override
      public Map.Entry<CURSORS_VIEW.CURSORS_VIEW$PK, CURSORS_VIEW> extract() throws Exception {
        CURSORS_VIEW c = new CURSORS_VIEW(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
