/*
 * Maps one METHOD_GROUP_MEMBERS row, which links a method to a group at a position, to a cache
 * entry. The key carries all three columns and the value adds no fields of its own. The
 * constructor only builds the key. The JSON and database extractor factories each return that
 * object paired with its key.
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

public class METHOD_GROUP_MEMBERS implements IMetaObject<METHOD_GROUP_MEMBERS.METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS> {
  /**
   * Each key field uses index = true, giving GROUP_ID, METHOD_ID and POSITION three separate
   * single-column indexes instead of a named composite group.
   */
  public class METHOD_GROUP_MEMBERS$PK implements Serializable {
    @QuerySqlField(name = "GROUP_ID", index = true)
    private String groupId;

    @QuerySqlField(name = "METHOD_ID", index = true)
    private String methodId;

    /**
     * POSITION is part of the key, so one method placed in the same group at positions 1 and 2
     * yields two keys that differ only in position.
     */
    @QuerySqlField(name = "POSITION", index = true)
    private Long position;

    public METHOD_GROUP_MEMBERS$PK(MetaStreamExtractor es) throws Exception {
      groupId = es.getString("GROUP_ID");

      methodId = es.getString("METHOD_ID");

      position = es.getLong("POSITION");
    }
  }

  private METHOD_GROUP_MEMBERS$PK primaryKey;

  public METHOD_GROUP_MEMBERS() {
  }

  /**
   * All row data lives in the key, read in the order GROUP_ID, METHOD_ID, POSITION; the value
   * object itself stores nothing else.
   */
  public METHOD_GROUP_MEMBERS(MetaStreamExtractor es) throws Exception {
    primaryKey = new METHOD_GROUP_MEMBERS$PK(es);
  }

	@Override
	public METHOD_GROUP_MEMBERS$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[] {METHOD_GROUP_MEMBERS$PK.class, METHOD_GROUP_MEMBERS.class};
  }

  @Override
  public JsonMetaStreamExtractor<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS> createExtractor(String filePath) throws Exception {
		return new JsonMetaStreamExtractor<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS>(filePath) {
			@Override
			public Map.Entry<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS> extract() throws Exception {
				METHOD_GROUP_MEMBERS c = new METHOD_GROUP_MEMBERS(this);
				return new T2<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS>(c.getKey(), c);
			}
		};
	}

  @Override
  public DatabaseMetaStreamExtractor<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS> createExtractor(Connection connection) throws Exception {
    // Default full-table select; a custom query passed to the overload is expected to return
    // GROUP_ID, METHOD_ID and POSITION.
    return createExtractor(connection, "SELECT * FROM METHOD_GROUP_MEMBERS");
  }

  @Override
  public DatabaseMetaStreamExtractor<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS> createExtractor(Connection connection, String sql) throws Exception {
		return new DatabaseMetaStreamExtractor<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS>(connection, sql) {
			@Override
			public Map.Entry<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS> extract() throws Exception {
				METHOD_GROUP_MEMBERS c = new METHOD_GROUP_MEMBERS(this);
				return new T2<METHOD_GROUP_MEMBERS$PK, METHOD_GROUP_MEMBERS>(c.getKey(), c);
			}
		};
	}
}
