/*
 * Maps one GUIDE_GROUPS row, from a JSON file or a database query, to a cache entry keyed by ID
 * whose value carries DESCRIPTION. The extractor constructor reads ID into the key and then reads
 * DESCRIPTION. Each extractor's extract() returns the pair (key, object).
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

public class GUIDE_GROUPS implements IMetaObject<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS> {

    /**
     * Null after the no-argument constructor, and set only when the object is built from an
     * extractor.
     */
    private GUIDE_GROUPS$PK primaryKey;

  @QuerySqlField(name = "DESCRIPTION")
  private String description;

  public class GUIDE_GROUPS$PK implements Serializable {

    /**
     * Position 1 of the ordered group index PK_GUIDE_GROUPS_ID, whose only shown column is this
     * one.
     */
    @QuerySqlField(name = "ID", orderedGroups = {@QuerySqlField.Group(name = "PK_GUIDE_GROUPS_ID", order = 1)})
    private String id;

    public GUIDE_GROUPS$PK(MetaStreamExtractor extractor) throws Exception {
      this.id = extractor.getString("ID");
    }
  }

  public GUIDE_GROUPS() {
  }

  public GUIDE_GROUPS(MetaStreamExtractor extractor) throws Exception {
    // The key type is an inner, non-static class, so the key keeps a reference to this object.
    primaryKey = new GUIDE_GROUPS.GUIDE_GROUPS$PK(extractor);
    this.description = extractor.getString("DESCRIPTION");
  }

  @Override
  public GUIDE_GROUPS.GUIDE_GROUPS$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class<?>[]{
        GUIDE_GROUPS.GUIDE_GROUPS$PK.class,
        GUIDE_GROUPS.class
    };
  }

  @Override
  public JsonMetaStreamExtractor<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS>(filePath) {
      @Override
      public Map.Entry<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS> extract() throws Exception {
        GUIDE_GROUPS c = new GUIDE_GROUPS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS> createExtractor(Connection connection) throws Exception {
    // With no SQL given, every row of GUIDE_GROUPS is loaded through the two-argument overload.
    return createExtractor(connection, "SELECT * FROM GUIDE_GROUPS");
  }

  @Override
  public DatabaseMetaStreamExtractor<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS> createExtractor(Connection connection,
      String sql) throws Exception {
    // The anonymous subclass passes itself to the constructor as the source of column values, one
    // object per extract() call.
    return new DatabaseMetaStreamExtractor<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS>(connection, sql) {
      @Override
      public Map.Entry<GUIDE_GROUPS.GUIDE_GROUPS$PK, GUIDE_GROUPS> extract() throws Exception {
        GUIDE_GROUPS c = new GUIDE_GROUPS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
