/*
 * Maps one FAVORITES row, from a JSON file or a database query, to a cache entry keyed by ID, with
 * nine value fields exposed to SQL. The extractor constructor fills the key, then eight string
 * columns, then POSITION as a Long. Each extractor's extract() returns the pair (key, object), and
 * the database path defaults to a query over the whole table.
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

public class FAVORITES implements IMetaObject<FAVORITES.FAVORITES$PK, FAVORITES> {

    private FAVORITES$PK primaryKey;

  /**
   * USERNAME, CLASS_ID, CRITERION_ID, METHOD_ID and PARENT_ID each sit alone at order 1 of their
   * own named group index, so each acts as a separate single-column index. NAME, COLLECTION_ID,
   * PROPERTIES and POSITION are queryable but carry no index.
   */
  @QuerySqlField(name = "USERNAME", orderedGroups = {@QuerySqlField.Group(name = "IDX_FAVORITES_USERNAME", order = 1)})
  private String username;

  @QuerySqlField(name = "NAME")
  private String name;

  @QuerySqlField(name = "CLASS_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_FAVORITES_CLASS_ID", order = 1)})
  private String classId;

  @QuerySqlField(name = "CRITERION_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_FAVORITES_CRITERION_ID", order = 1)})
  private String criterionId;

  @QuerySqlField(name = "COLLECTION_ID")
  private String collectionId;

  /**
   * Held as one string exactly as read; no parsing happens here.
   */
  @QuerySqlField(name = "PROPERTIES")
  private String properties;

  @QuerySqlField(name = "METHOD_ID",  orderedGroups = {@QuerySqlField.Group(name = "IDX_FAVORITES_METHOD_ID", order = 1)})
  private String methodId;

  @QuerySqlField(name = "PARENT_ID",  orderedGroups = {@QuerySqlField.Group(name = "IDX_FAVORITES_PARENT_ID", order = 1)})
  private String parentId;

  @QuerySqlField(name = "POSITION")
  private Long position;

  public class FAVORITES$PK implements Serializable {

    /**
     * Sole shown member of the group index PK_FAVORITES_ID, at position 1.
     */
    @QuerySqlField(name = "ID", orderedGroups = {@QuerySqlField.Group(name = "PK_FAVORITES_ID", order = 1)})
    private String id;

    public FAVORITES$PK(MetaStreamExtractor extractor) throws Exception {
      this.id = extractor.getString("ID");
    }
  }

  public FAVORITES() {
  }

  public FAVORITES(MetaStreamExtractor extractor) throws Exception {
    primaryKey = new FAVORITES.FAVORITES$PK(extractor);

    // Assignments follow field order, and a custom query given to createExtractor is read by these
    // same column names.
    this.username = extractor.getString("USERNAME");
    this.name = extractor.getString("NAME");
    this.classId = extractor.getString("CLASS_ID");
    this.criterionId = extractor.getString("CRITERION_ID");
    this.collectionId = extractor.getString("COLLECTION_ID");
    this.properties = extractor.getString("PROPERTIES");
    this.methodId = extractor.getString("METHOD_ID");
    this.parentId = extractor.getString("PARENT_ID");

    this.position = extractor.getLong("POSITION");
  }

  @Override
  public FAVORITES.FAVORITES$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    // Key class first and value class second, in a new two-element array on each call.
    return new Class<?>[]{
        FAVORITES.FAVORITES$PK.class,
        FAVORITES.class
    };
  }

  @Override
  public JsonMetaStreamExtractor<FAVORITES.FAVORITES$PK, FAVORITES> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<FAVORITES.FAVORITES$PK, FAVORITES>(filePath) {
      @Override
      public Map.Entry<FAVORITES.FAVORITES$PK, FAVORITES> extract() throws Exception {
        FAVORITES c = new FAVORITES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<FAVORITES.FAVORITES$PK, FAVORITES> createExtractor(Connection connection) throws Exception {
    return createExtractor(connection, "SELECT * FROM FAVORITES");
  }

  @Override
  public DatabaseMetaStreamExtractor<FAVORITES.FAVORITES$PK, FAVORITES> createExtractor(Connection connection,
      String sql) throws Exception {
    // Each extract() call builds one object through this extractor and pairs it with the key
    // instance that object holds.
    return new DatabaseMetaStreamExtractor<FAVORITES.FAVORITES$PK, FAVORITES>(connection, sql) {
      @Override
      public Map.Entry<FAVORITES.FAVORITES$PK, FAVORITES> extract() throws Exception {
        FAVORITES c = new FAVORITES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
