/*
 * Maps one DEPENDENCIES row, from a JSON file or a database query, to a cache entry in which all
 * six columns form the key and the value object carries nothing beyond that key. The extractor
 * constructor reads the referencing and referenced id and type strings, the qualifier and the
 * count into the key. Each extractor's extract() then wraps the result as the pair (key, object).
 * A full-table query is the default for the database path, and a caller may pass its own SQL
 * instead.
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

public class DEPENDENCIES implements IMetaObject<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES> {

  private DEPENDENCIES$PK primaryKey;

  /**
   * Primary key for type "DEPENDENCIES".
   */
  public class DEPENDENCIES$PK implements Serializable {

    @QuerySqlField(index = true, name = "REFERENCING_ID")
    private String referencingId;

    @QuerySqlField(index = true, name = "REFERENCING_TYPE")
    private String referencingType;

    @QuerySqlField(index = true, name = "REFERENCED_ID")
    private String referencedId;

    @QuerySqlField(index = true, name = "REFERENCED_TYPE")
    private String referencedType;

    @QuerySqlField(index = true, name = "REFERENCED_QUAL")
    private String referencedQual;

    @QuerySqlField(index = true, name = "REFS_COUNT")
    private Long refsCount;

    public DEPENDENCIES$PK(MetaStreamExtractor extractor) throws Exception {
      this.referencingId = extractor.getString("REFERENCING_ID");
      this.referencingType = extractor.getString("REFERENCING_TYPE");

      this.referencedId = extractor.getString("REFERENCED_ID");
      this.referencedType = extractor.getString("REFERENCED_TYPE");

      this.referencedQual = extractor.getString("REFERENCED_QUAL");

      // Read as a Long, unlike the other five key columns, which are strings.
      this.refsCount = extractor.getLong("REFS_COUNT");
    }
  }


  public DEPENDENCIES() {
  }

  public DEPENDENCIES(MetaStreamExtractor extractor) throws Exception {
    // Only the key is filled, so a cache value is just this object holding its key.
    primaryKey = new DEPENDENCIES.DEPENDENCIES$PK(extractor);
  }

  @Override
  public DEPENDENCIES.DEPENDENCIES$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class<?>[]{
        DEPENDENCIES.DEPENDENCIES$PK.class,
        DEPENDENCIES.class
    };
  }

  @Override
  public JsonMetaStreamExtractor<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES>(filePath) {
      @Override
      public Map.Entry<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES> extract() throws Exception {
        DEPENDENCIES c = new DEPENDENCIES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES> createExtractor(Connection connection) throws Exception {
    return createExtractor(connection, "SELECT * FROM DEPENDENCIES");
  }

  @Override
  public DatabaseMetaStreamExtractor<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES> createExtractor(Connection connection, String sql) throws Exception {
    // Each extract() call builds one object from this extractor and returns the key paired with
    // that object.
    return new DatabaseMetaStreamExtractor<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES>(connection, sql) {
      @Override
      public Map.Entry<DEPENDENCIES.DEPENDENCIES$PK, DEPENDENCIES> extract() throws Exception {
        DEPENDENCIES c = new DEPENDENCIES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
