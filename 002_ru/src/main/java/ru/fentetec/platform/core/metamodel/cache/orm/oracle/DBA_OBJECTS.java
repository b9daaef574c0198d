/*
 * Turns each row of Oracle's DBA_OBJECTS view into a cache entry that Ignite SQL can query, keyed
 * by OBJECT_ID alone. Object type, name, subobject name and owner form the value. Records come
 * from a JSON-file or JDBC MetaStreamExtractor. Each extractor's extract() builds a new object
 * from its current record and returns its key together with the object.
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

public class DBA_OBJECTS implements IMetaObject<DBA_OBJECTS.DBA_OBJECTS$PK, DBA_OBJECTS> {
  /**
   * Single-field key. The one-member PK_DBA_OBJECTS group gives OBJECT_ID its own index in cache
   * SQL, and the ID is held as a String.
   */
  public class DBA_OBJECTS$PK implements Serializable {
    @QuerySqlField(name = "OBJECT_ID", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_OBJECTS", order = 1))
    private String objectId;

    public DBA_OBJECTS$PK(MetaStreamExtractor ex) throws Exception {
      this.objectId = ex.getString("OBJECT_ID");
    }
  }

  private DBA_OBJECTS$PK primaryKey;

  @QuerySqlField(name = "OBJECT_TYPE")
  private String objectType;

  @QuerySqlField(name = "OBJECT_NAME")
  private String objectName;

  @QuerySqlField(name = "SUBOBJECT_NAME")
  private String subobjectName;

  @QuerySqlField(name = "OWNER")
  private String owner;

  /**
   * Builds the key first, then reads the four value columns as strings from the same extractor
   * record.
   */
  public DBA_OBJECTS(MetaStreamExtractor ex) throws Exception {
    this.primaryKey = new DBA_OBJECTS$PK(ex);
    this.objectType = ex.getString("OBJECT_TYPE");
    this.objectName = ex.getString("OBJECT_NAME");
    this.subobjectName = ex.getString("SUBOBJECT_NAME");
    this.owner = ex.getString("OWNER");
  }

  /**
   * All fields stay null, and getKey returns null. getTypes and the createExtractor methods still
   * work because they read no field.
   */
  public DBA_OBJECTS() {
  }

  @Override
  public DBA_OBJECTS$PK getKey() {
    return this.primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[]{DBA_OBJECTS$PK.class, DBA_OBJECTS.class};
  }

  @Override
  public JsonMetaStreamExtractor<DBA_OBJECTS$PK, DBA_OBJECTS> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<DBA_OBJECTS$PK, DBA_OBJECTS>(filePath) {
      @Override
      public Map.Entry<DBA_OBJECTS$PK, DBA_OBJECTS> extract() throws Exception {
        DBA_OBJECTS c = new DBA_OBJECTS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_OBJECTS$PK, DBA_OBJECTS> createExtractor(Connection connection) throws Exception {
    // The select list covers exactly the five names the constructor asks for. Any query passed to
    // the overload below must return the same labels.
    return createExtractor(connection, "SELECT OBJECT_ID, OBJECT_TYPE, OBJECT_NAME, SUBOBJECT_NAME, OWNER FROM DBA_OBJECTS");
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_OBJECTS$PK, DBA_OBJECTS> createExtractor(Connection connection, String sql) {
    return new DatabaseMetaStreamExtractor<DBA_OBJECTS$PK, DBA_OBJECTS>(connection, sql) {
      @Override
      public Map.Entry<DBA_OBJECTS$PK, DBA_OBJECTS> extract() throws Exception {
        // this is the extractor itself, so each call turns the row it is positioned on into a new
        // key/value pair.
        DBA_OBJECTS c = new DBA_OBJECTS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
