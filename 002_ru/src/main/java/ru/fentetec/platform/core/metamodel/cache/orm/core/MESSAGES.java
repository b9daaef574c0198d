/*
 * Maps one MESSAGES row to a cache entry whose key holds TOPIC and CODE and whose value holds
 * TEXT. The JSON and database factories both return anonymous extractors whose extract() builds a
 * MESSAGES from the extractor itself and pairs it with its key. Either way, fields are read by
 * column name in the same constructor. An instance made with the no-argument constructor carries
 * no key but can still call the factories and getTypes.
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

public class MESSAGES implements IMetaObject<MESSAGES.MESSAGES$PK, MESSAGES> {
  /**
   * Non-static inner class, so each key is created through an enclosing MESSAGES instance, as the
   * extractor constructor below does.
   */
  public class MESSAGES$PK implements Serializable {
    @QuerySqlField(name = "CODE", orderedGroups = {@QuerySqlField.Group(name = "PK_MESSAGES_TOPIC_CODE", order = 2)})
    private String code;

    /**
     * Order 1 here and order 2 on CODE make the composite index sort by TOPIC first, then CODE,
     * even though CODE is declared first.
     */
    @QuerySqlField(name = "TOPIC", orderedGroups = {@QuerySqlField.Group(name = "PK_MESSAGES_TOPIC_CODE", order = 1)})
    private String topic;

    public MESSAGES$PK(MetaStreamExtractor es) throws Exception {
      code = es.getString("CODE");
      topic = es.getString("TOPIC");
    }
  }

  private MESSAGES$PK primaryKey;

  @QuerySqlField(name = "TEXT")
  private String text;

  /**
   * Leaves primaryKey and text null, so getKey returns null for such instances.
   */
  public MESSAGES() {
  }

  public MESSAGES(MetaStreamExtractor es) throws Exception {
    primaryKey = new MESSAGES$PK(es);

    text = es.getString("TEXT");
  }

	@Override
	public MESSAGES$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[] {MESSAGES$PK.class, MESSAGES.class};
  }

  @Override
  public JsonMetaStreamExtractor<MESSAGES$PK, MESSAGES> createExtractor(String filePath) throws Exception {
		return new JsonMetaStreamExtractor<MESSAGES$PK, MESSAGES>(filePath) {
			@Override
			public Map.Entry<MESSAGES$PK, MESSAGES> extract() throws Exception {
				MESSAGES c = new MESSAGES(this);
				return new T2<MESSAGES$PK, MESSAGES>(c.getKey(), c);
			}
		};
	}

  @Override
  public DatabaseMetaStreamExtractor<MESSAGES$PK, MESSAGES> createExtractor(Connection connection) throws Exception {
    // Delegates with a full-table select; a custom query passed to the overload is expected to
    // supply the CODE, TOPIC and TEXT columns the constructor reads by name.
    return createExtractor(connection, "SELECT * FROM MESSAGES");
  }

  @Override
  public DatabaseMetaStreamExtractor<MESSAGES$PK, MESSAGES> createExtractor(Connection connection, String sql) throws Exception {
		return new DatabaseMetaStreamExtractor<MESSAGES$PK, MESSAGES>(connection, sql) {
			@Override
			public Map.Entry<MESSAGES$PK, MESSAGES> extract() throws Exception {
				MESSAGES c = new MESSAGES(this);
				return new T2<MESSAGES$PK, MESSAGES>(c.getKey(), c);
			}
		};
	}
}
