/*
 * Turns each row of Oracle's DBA_TAB_COLUMNS view into a cache entry that Ignite SQL can query.
 * Owner, table name and column name form the key, and the column's position and data-type details
 * form the value. Records come from a MetaStreamExtractor over a JSON file or a JDBC query. Its
 * extract() builds one object per current record and returns the key paired with that object.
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

public class DBA_TAB_COLUMNS implements IMetaObject<DBA_TAB_COLUMNS.DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS> {
  /**
   * Three-part key. The PK_DBA_TAB_COLUMNS group index runs OWNER, TABLE_NAME, COLUMN_NAME, so it
   * can serve queries on a leading prefix such as every column of one owner's table.
   */
  public class DBA_TAB_COLUMNS$PK implements Serializable {
    @QuerySqlField(name = "OWNER", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_TAB_COLUMNS", order = 1))
    private String owner;

    @QuerySqlField(name = "TABLE_NAME", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_TAB_COLUMNS", order = 2))
    private String tableName;

    @QuerySqlField(name = "COLUMN_NAME", orderedGroups = @QuerySqlField.Group(name = "PK_DBA_TAB_COLUMNS", order = 3))
    private String columnName;

    /**
     * Reads the three key columns by name from the extractor's current record.
     */
    public DBA_TAB_COLUMNS$PK(MetaStreamExtractor ex) throws Exception {
      this.owner = ex.getString("OWNER");
      this.tableName = ex.getString("TABLE_NAME");
      this.columnName = ex.getString("COLUMN_NAME");
    }
  }

  private DBA_TAB_COLUMNS$PK primaryKey;

  /**
   * COLUMN_ID and the length, precision and scale fields are kept as String, so their cache SQL
   * columns are character-typed. Sorting on them orders text, placing '10' before '9'.
   */
  @QuerySqlField(name = "COLUMN_ID")
  private String columnId;

  @QuerySqlField(name = "DATA_TYPE_OWNER")
  private String dataTypeOwner;

  @QuerySqlField(name = "DATA_TYPE_MOD")
  private String dataTypeMod;

  @QuerySqlField(name = "DATA_TYPE")
  private String dataType;

  @QuerySqlField(name = "DATA_LENGTH")
  private String dataLength;

  @QuerySqlField(name = "DATA_PRECISION")
  private String dataPrecision;

  @QuerySqlField(name = "DATA_SCALE")
  private String dataScale;

  /**
   * Builds the key first, then reads all seven value columns through getString from the same
   * record.
   */
  public DBA_TAB_COLUMNS(MetaStreamExtractor ex) throws Exception {
    this.primaryKey = new DBA_TAB_COLUMNS$PK(ex);
    this.columnId = ex.getString("COLUMN_ID");
    this.dataTypeOwner = ex.getString("DATA_TYPE_OWNER");
    this.dataTypeMod = ex.getString("DATA_TYPE_MOD");
    this.dataType = ex.getString("DATA_TYPE");
    this.dataLength = ex.getString("DATA_LENGTH");
    this.dataPrecision = ex.getString("DATA_PRECISION");
    this.dataScale = ex.getString("DATA_SCALE");
  }

  /**
   * Every field stays null here, and getKey returns null. Only getTypes and the createExtractor
   * methods, which read no fields, are meaningful on such an instance.
   */
  public DBA_TAB_COLUMNS() {
  }

  @Override
  public DBA_TAB_COLUMNS$PK getKey() {
    return this.primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[]{DBA_TAB_COLUMNS$PK.class, DBA_TAB_COLUMNS.class};
  }

  @Override
  public JsonMetaStreamExtractor<DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS>(filePath) {
      @Override
      public Map.Entry<DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS> extract() throws Exception {
        DBA_TAB_COLUMNS c = new DBA_TAB_COLUMNS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS> createExtractor(Connection connection) throws Exception {
    // The default query selects exactly the ten names the constructor reads. A query handed to the
    // two-argument overload must return all of them.
    return createExtractor(connection, "SELECT OWNER, TABLE_NAME, COLUMN_NAME, COLUMN_ID, DATA_TYPE_OWNER," +
      " DATA_TYPE_MOD, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE FROM DBA_TAB_COLUMNS");
  }

  @Override
  public DatabaseMetaStreamExtractor<DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS> createExtractor(Connection connection, String sql) throws Exception {
    return new DatabaseMetaStreamExtractor<DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS>(connection, sql) {
      @Override
      public Map.Entry<DBA_TAB_COLUMNS$PK, DBA_TAB_COLUMNS> extract() throws Exception {
        // this is the extractor, so each call converts the row it currently points at.
        DBA_TAB_COLUMNS c = new DBA_TAB_COLUMNS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
