/*
 * Turns each row of Oracle's DBA_TYPES view into a cache entry that Ignite SQL can query. The key
 * is the type's owner and name, and the value holds only TYPECODE. A JSON-file or JDBC
 * MetaStreamExtractor supplies records. Its extract() builds a new object from the current record
 * and pairs it with the object's key.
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

public class DBA_TYPES implements IMetaObject<DBA_TYPES.DBA_TYPES$PK, DBA_TYPES> {
  /**
   * Two-part key. The PK_DBA_TYPES group index puts OWNER before TYPE_NAME, so it can serve
   * lookups by owner alone or by owner and name.
   */
  public class DBA_TYPES$PK implements Serializable {
    @QuerySqlField(name = "OWNER", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_TYPES", order = 1))
    private String owner;

    @QuerySqlField(name = "TYPE_NAME", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_TYPES", order = 2))
    private String typeName;

    public DBA_TYPES$PK(MetaStreamExtractor ex) throws Exception {
      this.owner = ex.getString("OWNER");
      this.typeName = ex.getString("TYPE_NAME");
    }
  }

  private DBA_TYPES$PK primaryKey;

  @QuerySqlField(name = "TYPECODE")
  private String typecode;

  /**
   * Builds the key first, then reads TYPECODE as a string from the same extractor record.
   */
  public DBA_TYPES(MetaStreamExtractor ex) throws Exception {
    this.primaryKey = new DBA_TYPES$PK(ex);
    this.typecode = ex.getString("TYPECODE");
  }

  /**
   * Leaves both fields null. getTypes and the createExtractor methods still work because none of
   * them reads a field.
   */
  public DBA_TYPES() {
  }

  @Override
  public DBA_TYPES$PK getKey() {
    return this.primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[]{DBA_TYPES$PK.class, DBA_TYPES.class};
  }

  @Override
  public JsonMetaStreamExtractor<DBA_TYPES$PK, DBA_TYPES> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<DBA_TYPES$PK, DBA_TYPES>(filePath) {
      @Override
      public Map.Entry<DBA_TYPES$PK, DBA_TYPES> extract() throws Exception {
        DBA_TYPES c = new DBA_TYPES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_TYPES$PK, DBA_TYPES> createExtractor(Connection connection) throws Exception {
    // The default query selects exactly the three columns the constructor requests. A custom query
    // for the overload below needs the same labels.
    return createExtractor(connection, "SELECT OWNER, TYPE_NAME, TYPECODE FROM DBA_TYPES");
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_TYPES$PK, DBA_TYPES> createExtractor(Connection connection, String sql) throws Exception {
    return new DatabaseMetaStreamExtractor<DBA_TYPES$PK, DBA_TYPES>(connection, sql) {
      @Override
      public Map.Entry<DBA_TYPES$PK, DBA_TYPES> extract() throws Exception {
        // Passing this builds the object from the row the extractor is currently on.
        DBA_TYPES c = new DBA_TYPES(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
