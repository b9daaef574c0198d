/*
 * Turns each row of Oracle's DBA_SYNONYMS view into a cache entry that Ignite SQL can query. The
 * key is the synonym's owner and name. The target table name, table owner and DB_LINK form the
 * value. A JSON-file or JDBC MetaStreamExtractor supplies the records. Its extract() builds a new
 * object from the current record and pairs it with the object's key.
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

public class DBA_SYNONYMS implements IMetaObject<DBA_SYNONYMS.DBA_SYNONYMS$PK, DBA_SYNONYMS> {
  /**
   * Two-part key. The PK_DBA_SYNONYMS group index orders OWNER before SYNONYM_NAME, so it can
   * serve lookups by owner alone or by owner plus name.
   */
  public class DBA_SYNONYMS$PK implements Serializable {
    @QuerySqlField(name = "OWNER", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_SYNONYMS", order = 1))
    private String owner;

    @QuerySqlField(name = "SYNONYM_NAME", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_SYNONYMS", order = 2))
    private String synonymName;

    /**
     * Both key parts are read by column name from the extractor's current record.
     */
    public DBA_SYNONYMS$PK(MetaStreamExtractor ex) throws Exception {
      this.owner = ex.getString("OWNER");
      this.synonymName = ex.getString("SYNONYM_NAME");
    }
  }

  private DBA_SYNONYMS$PK primaryKey;

  @QuerySqlField(name = "TABLE_NAME")
  private String tableName;

  @QuerySqlField(name = "TABLE_OWNER")
  private String tableOwner;

  @QuerySqlField(name = "DB_LINK")
  private String dbLink;

  /**
   * The key is built first, then the three value columns are read as strings from the same record.
   */
  public DBA_SYNONYMS(MetaStreamExtractor ex) throws Exception {
    this.primaryKey = new DBA_SYNONYMS$PK(ex);
    this.tableName = ex.getString("TABLE_NAME");
    this.tableOwner = ex.getString("TABLE_OWNER");
    this.dbLink = ex.getString("DB_LINK");
  }

  /**
   * Leaves every field null. The instance is still usable for getTypes and the createExtractor
   * methods, which never read fields.
   */
  public DBA_SYNONYMS() {
  }

  @Override
  public DBA_SYNONYMS$PK getKey() {
    return this.primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[]{DBA_SYNONYMS$PK.class, DBA_SYNONYMS.class};
  }

  @Override
  public JsonMetaStreamExtractor<DBA_SYNONYMS$PK, DBA_SYNONYMS> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<DBA_SYNONYMS$PK, DBA_SYNONYMS>(filePath) {
      @Override
      public Map.Entry<DBA_SYNONYMS$PK, DBA_SYNONYMS> extract() throws Exception {
        DBA_SYNONYMS c = new DBA_SYNONYMS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_SYNONYMS$PK, DBA_SYNONYMS> createExtractor(Connection connection) throws Exception {
    // The select list lists SYNONYM_NAME before OWNER, unlike the key order. The constructor
    // requests each column by name rather than by position. A custom query for the overload below
    // must supply all five labels.
    return createExtractor(connection, "SELECT SYNONYM_NAME, TABLE_NAME, OWNER, TABLE_OWNER, DB_LINK FROM DBA_SYNONYMS");
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_SYNONYMS$PK, DBA_SYNONYMS> createExtractor(Connection connection, String sql) {
    return new DatabaseMetaStreamExtractor<DBA_SYNONYMS$PK, DBA_SYNONYMS>(connection, sql) {
      @Override
      public Map.Entry<DBA_SYNONYMS$PK, DBA_SYNONYMS> extract() throws Exception {
        // Builds the object from the extractor's own current row and returns its key with it.
        DBA_SYNONYMS c = new DBA_SYNONYMS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
