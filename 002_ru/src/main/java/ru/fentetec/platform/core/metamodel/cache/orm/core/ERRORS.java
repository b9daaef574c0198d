/*
 * Maps one ERRORS row, from a JSON file or a database query, to a cache entry in which all seven
 * columns make up the key and the value object holds nothing else. The constructor reads method
 * id, type, sequence, line, position, text and class into the key. Each extractor's extract()
 * returns that key paired with its object, and the database path defaults to a full-table query.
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

public class ERRORS implements IMetaObject<ERRORS.ERRORS$PK, ERRORS> {

  private ERRORS$PK primaryKey;

  /**
   * Each field carries index = true, giving each of the seven columns, TEXT and CLASS included,
   * its own single-column SQL index.
   */
  public class ERRORS$PK implements Serializable {

    @QuerySqlField(index = true, name = "METHOD_ID")
    private String methodId;

    @QuerySqlField(index = true, name = "TYPE")
    private String type;

    @QuerySqlField(index = true, name = "SEQUENCE")
    private Long sequence;

    @QuerySqlField(index = true, name = "LINE")
    private Long line;

    @QuerySqlField(index = true, name = "POSITION")
    private Long position;

    @QuerySqlField(index = true, name = "TEXT")
    private String text;

    /**
     * The Java name differs from the SQL column name CLASS, which the annotation keeps.
     */
    @QuerySqlField(index = true, name = "CLASS")
    private String className;

    public ERRORS$PK(MetaStreamExtractor extractor) throws Exception {
      this.methodId = extractor.getString("METHOD_ID");
      this.type = extractor.getString("TYPE");

      // SEQUENCE, LINE and POSITION are read as Long, while the other four key columns are
      // strings.
      this.sequence = extractor.getLong("SEQUENCE");
      this.line = extractor.getLong("LINE");

      this.position = extractor.getLong("POSITION");

      this.text = extractor.getString("TEXT");

      this.className = extractor.getString("CLASS");
    }
  }

  public ERRORS() {
  }

  public ERRORS(MetaStreamExtractor extractor) throws Exception {
    // Only the key is filled; the object carries no value fields of its own.
    primaryKey = new ERRORS.ERRORS$PK(extractor);
  }

  @Override
  public ERRORS.ERRORS$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class<?>[]{
        ERRORS.ERRORS$PK.class,
        ERRORS.class
    };
  }

  @Override
  public JsonMetaStreamExtractor<ERRORS.ERRORS$PK, ERRORS> createExtractor(String filePath) throws Exception {
    return new JsonMetaStreamExtractor<ERRORS.ERRORS$PK, ERRORS>(filePath) {
      @Override
      public Map.Entry<ERRORS.ERRORS$PK, ERRORS> extract() throws Exception {
        ERRORS c = new ERRORS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }

  @Override
  public DatabaseMetaStreamExtractor<ERRORS.ERRORS$PK, ERRORS> createExtractor(Connection connection) throws Exception {
    return createExtractor(connection, "SELECT * FROM ERRORS");
  }

  @Override
  public DatabaseMetaStreamExtractor<ERRORS.ERRORS$PK, ERRORS> createExtractor(Connection connection, String sql) throws Exception {
    // The caller's SQL replaces the full-table default, and whatever it returns is read through
    // these seven column names.
    return new DatabaseMetaStreamExtractor<ERRORS.ERRORS$PK, ERRORS>(connection, sql) {
      @Override
      public Map.Entry<ERRORS.ERRORS$PK, ERRORS> extract() throws Exception {
        ERRORS c = new ERRORS(this);
        return new T2<>(c.getKey(), c);
      }
    };
  }
}
