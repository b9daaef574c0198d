/*
 * Turns each row of Oracle's DBA_COLL_TYPES dictionary view into one cache entry that Ignite SQL
 * can query. OWNER, TYPE_NAME, COLL_TYPE and ELEM_TYPE_NAME form the key, and the bound,
 * element-type and size columns form the value. Rows come from a MetaStreamExtractor that reads
 * either a JSON file or a JDBC query. Each extractor's extract() builds a full object from its
 * current record and returns the key paired with that object.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.oracle;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class DBA_COLL_TYPES implements IMetaObject<DBA_COLL_TYPES.DBA_COLL_TYPES$PK, DBA_COLL_TYPES> {
  /**
   * Composite key. All four orderedGroups entries join one group index, PK_DBA_COLL_TYPES, with
   * OWNER leading, so a cache query filtering on OWNER alone, or on OWNER and TYPE_NAME, can use
   * it.
   */
  public class DBA_COLL_TYPES$PK implements Serializable {
    @QuerySqlField(name = "OWNER", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_COLL_TYPES", order = 1))
    private String owner;

    @QuerySqlField(name = "TYPE_NAME", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_COLL_TYPES", order = 2))
    private String typeName;

    @QuerySqlField(name = "COLL_TYPE", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_COLL_TYPES", order = 3))
    private String collType;

    @QuerySqlField(name = "ELEM_TYPE_NAME", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_COLL_TYPES", order = 4))
    private String elemTypeName;

    /**
     * Reads the four key columns by name from the record the extractor currently holds.
     */
    public DBA_COLL_TYPES$PK(MetaStreamExtractor ex) throws Exception {
      this.owner = ex.getString("OWNER");
      this.typeName = ex.getString("TYPE_NAME");
      this.collType = ex.getString("COLL_TYPE");
      this.elemTypeName = ex.getString("ELEM_TYPE_NAME");
    }
  }

  private DBA_COLL_TYPES$PK primaryKey;

  @QuerySqlField(name = "UPPER_BOUND")
  private Long upperBound;

  @QuerySqlField(name = "ELEM_TYPE_MOD")
  private String elemTypeMod;

  @QuerySqlField(name = "ELEM_TYPE_OWNER")
  private String elemTypeOwner;

  @QuerySqlField(name = "LENGTH")
  private Long length;

  @QuerySqlField(name = "PRECISION")
  private Long precision;

  @QuerySqlField(name = "SCALE")
  private Long scale;

  /**
   * Builds the key first, then reads the value columns from the same record. UPPER_BOUND, LENGTH,
   * PRECISION and SCALE go through getLong and the rest through getString.
   */
  public DBA_COLL_TYPES(MetaStreamExtractor ex) throws Exception {
    this.primaryKey = new DBA_COLL_TYPES$PK(ex);
    this.upperBound = ex.getLong("UPPER_BOUND");
    this.elemTypeMod = ex.getString("ELEM_TYPE_MOD");
    this.elemTypeOwner = ex.getString("ELEM_TYPE_OWNER");
    this.length = ex.getLong("LENGTH");
    this.precision = ex.getLong("PRECISION");
    this.scale = ex.getLong("SCALE");
  }

  /**
   * Leaves every field null, so getKey returns null. Such an instance still serves for getTypes
   * and the three createExtractor methods, none of which reads a field.
   */
  public DBA_COLL_TYPES() {
  }

  @Override
  public DBA_COLL_TYPES$PK getKey() {
    return this.primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[]{DBA_COLL_TYPES$PK.class, DBA_COLL_TYPES.class};
  }

  @Override
  public JsonMetaStreamExtractor<DBA_COLL_TYPES$PK, DBA_COLL_TYPES> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<DBA_COLL_TYPES$PK, DBA_COLL_TYPES>(filePath) {
      @Override
      public Map.Entry<DBA_COLL_TYPES$PK, DBA_COLL_TYPES> extract() throws Exception {
        // Passing this hands the extractor itself to the constructor, so each call converts
        // whichever record the extractor is on.
        DBA_COLL_TYPES c = new DBA_COLL_TYPES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_COLL_TYPES$PK, DBA_COLL_TYPES> createExtractor(Connection connection) throws Exception {
    // The default query names exactly the ten columns the constructor requests. A custom query
    // given to the two-argument overload needs the same column labels.
    return createExtractor(connection, "SELECT OWNER, TYPE_NAME, COLL_TYPE, ELEM_TYPE_NAME," +
      " UPPER_BOUND, ELEM_TYPE_MOD, ELEM_TYPE_OWNER, \"LENGTH\", \"PRECISION\", \"SCALE\" FROM DBA_COLL_TYPES");
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_COLL_TYPES$PK, DBA_COLL_TYPES> createExtractor(Connection connection, String sql) throws Exception {
    return new DatabaseMetaStreamExtractor<DBA_COLL_TYPES$PK, DBA_COLL_TYPES>(connection, sql) {
      @Override
      public Map.Entry<DBA_COLL_TYPES$PK, DBA_COLL_TYPES> extract() throws Exception {
        DBA_COLL_TYPES c = new DBA_COLL_TYPES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
