/*
 * Maps one METHOD_GROUPS row to a cache entry keyed by ID, holding the group's class, name, user,
 * parent and position as queryable fields. The constructor reads the key and then each value
 * column by name from one extractor. Both extractor factories wrap that constructor in an
 * extract() that returns the object paired with its key.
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

public class METHOD_GROUPS implements IMetaObject<METHOD_GROUPS.METHOD_GROUPS$PK, METHOD_GROUPS> {
  public class METHOD_GROUPS$PK implements Serializable {
    @QuerySqlField(name = "ID", orderedGroups = {@QuerySqlField.Group(name = "PK_METHOD_GROUPS_ID", order = 1)})
    private String id;

    public METHOD_GROUPS$PK(MetaStreamExtractor es) throws Exception {
      id = es.getString("ID");
    }
  }

  private METHOD_GROUPS$PK primaryKey;

  /**
   * CLASS_ID, USERNAME and PARENT_ID each get their own one-column index rather than one shared
   * composite index, so each is indexed independently of the others.
   */
  @QuerySqlField(name = "CLASS_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_GROUPS_CLASS_ID", order = 1)})
  private String classId;

  @QuerySqlField(name = "NAME")
  private String name;

  @QuerySqlField(name = "USERNAME", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_GROUPS_USERNAME", order = 1)})
  private String username;

  @QuerySqlField(name = "PARENT_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_GROUPS_PARENT_ID", order = 1)})
  private String parentId;

  /**
   * POSITION is a plain value field here, read with getLong, whereas in METHOD_GROUP_MEMBERS it
   * belongs to the key.
   */
  @QuerySqlField(name = "POSITION")
  private Long position;

  /**
   * Leaves the key null; this is enough for calling the factories and getTypes without a row.
   */
  public METHOD_GROUPS() {
  }

  public METHOD_GROUPS(MetaStreamExtractor es) throws Exception {
    primaryKey = new METHOD_GROUPS$PK(es);

    classId = es.getString("CLASS_ID");

    name = es.getString("NAME");

    username = es.getString("USERNAME");

    parentId = es.getString("PARENT_ID");

    position = es.getLong("POSITION");
  }

	@Override
	public METHOD_GROUPS$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    return new Class[] {METHOD_GROUPS$PK.class, METHOD_GROUPS.class};
  }

  @Override
  public JsonMetaStreamExtractor<METHOD_GROUPS$PK, METHOD_GROUPS> createExtractor(String filePath) throws Exception {
		return new JsonMetaStreamExtractor<METHOD_GROUPS$PK, METHOD_GROUPS>(filePath) {
			@Override
			public Map.Entry<METHOD_GROUPS$PK, METHOD_GROUPS> extract() throws Exception {
				METHOD_GROUPS c = new METHOD_GROUPS(this);
				return new T2<METHOD_GROUPS$PK, METHOD_GROUPS>(c.getKey(), c);
			}
		};
	}

  @Override
  public DatabaseMetaStreamExtractor<METHOD_GROUPS$PK, METHOD_GROUPS> createExtractor(Connection connection) throws Exception {
    // Default full-table select; a custom query given to the overload is expected to return ID,
    // CLASS_ID, NAME, USERNAME, PARENT_ID and POSITION, the names the constructor reads.
    return createExtractor(connection, "SELECT * FROM METHOD_GROUPS");
  }

  @Override
  public DatabaseMetaStreamExtractor<METHOD_GROUPS$PK, METHOD_GROUPS> createExtractor(Connection connection, String sql) throws Exception {
		return new DatabaseMetaStreamExtractor<METHOD_GROUPS$PK, METHOD_GROUPS>(connection, sql) {
			@Override
			public Map.Entry<METHOD_GROUPS$PK, METHOD_GROUPS> extract() throws Exception {
				METHOD_GROUPS c = new METHOD_GROUPS(this);
				return new T2<METHOD_GROUPS$PK, METHOD_GROUPS>(c.getKey(), c);
			}
		};
	}
}
