/*
 * Maps one LRAW row, from a JSON file or a database query, to a cache entry keyed by ID whose
 * value holds two byte arrays, DATA and BDATA. The extractor constructor fills the key and then
 * reads both binary columns. Each extractor's extract() returns the pair (key, object). Unlike a
 * full-table load, the default database query restricts ids to those referenced from classes and
 * methods.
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

public class LRAW implements IMetaObject<LRAW.LRAW$PK, LRAW> {

    private LRAW$PK primaryKey;

  /**
   * Both arrays are stored as returned by getBytes and are exposed to SQL without an index.
   */
  @QuerySqlField(name = "DATA")
  private byte[] data;

  @QuerySqlField(name = "BDATA")
  private byte[] bdata;

    public class LRAW$PK implements Serializable {

      @QuerySqlField(name = "ID", orderedGroups = {@QuerySqlField.Group(name = "PK_LRAW_ID", order = 1)})
    private String id;

        public LRAW$PK(MetaStreamExtractor extractor) throws Exception {
            this.id = extractor.getString("ID");
        }
    }

    public LRAW() {
    }

    public LRAW(MetaStreamExtractor extractor) throws Exception {
        primaryKey = new LRAW.LRAW$PK(extractor);

      this.data = extractor.getBytes("DATA");
      this.bdata = extractor.getBytes("BDATA");
    }

    @Override
    public LRAW.LRAW$PK getKey() {
        return primaryKey;
    }

    @Override
    public Class<?>[] getTypes() {
        return new Class<?>[]{
                LRAW.LRAW$PK.class,
                LRAW.class
        };
    }

    @Override
    public JsonMetaStreamExtractor<LRAW.LRAW$PK, LRAW> createExtractor(String filePath) throws Exception {
        return new JsonMetaStreamExtractor<LRAW.LRAW$PK, LRAW>(filePath) {
            @Override
            public Map.Entry<LRAW.LRAW$PK, LRAW> extract() throws Exception {
                LRAW c = new LRAW(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }

    /**
     * The second branch pulls the id out of the method properties: the regex match of "|RTF " plus
     * digits is cut from its sixth character, so "|RTF 123" yields "123". UNION ALL may repeat an
     * id, but IN still returns each LRAW row at most once.
     */
    @Override
    public DatabaseMetaStreamExtractor<LRAW.LRAW$PK, LRAW> createExtractor(Connection connection) throws Exception {
        // only rows used as class validators or as RTF templates of methods flagged 'P'
        return createExtractor(connection, "select * from lraw where id in (" +
            "  select c.validator_id from classes c where c.validator_id is not null" +
            "  union all" +
            "  select substr(regexp_substr(m.properties, '\\|RTF \\d*'), 6) from methods m where m.flags = 'P' and properties like '%|RTF %' " +
            ")");
    }

    @Override
    public DatabaseMetaStreamExtractor<LRAW.LRAW$PK, LRAW> createExtractor(Connection connection, String sql) throws Exception {
        // A caller-supplied query is read through the ID, DATA and BDATA column names.
        return new DatabaseMetaStreamExtractor<LRAW.LRAW$PK, LRAW>(connection, sql) {
            @Override
            public Map.Entry<LRAW.LRAW$PK, LRAW> extract() throws Exception {
                LRAW c = new LRAW(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
