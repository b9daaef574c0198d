/*
 * Maps one METHODS row to a cache entry keyed by ID, with the remaining columns as SQL-queryable
 * value fields. The main constructor fills the key first and then every value field from the same
 * extractor by column name. It reads ACCESSIBILITY as a Long, CREATED and MODIFIED as Dates, and
 * everything else as Strings. The JSON and database factories both return anonymous extractors
 * whose extract() runs that constructor and pairs the result with its key. Adding a column
 * therefore means adding an annotated field and its read in the constructor.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

public class METHODS implements IMetaObject<METHODS.METHODS$PK, METHODS> {
  /**
   * Inner class whose single ID field is both the cache key and the third column of a composite
   * index defined mostly on value fields.
   */
  public class METHODS$PK implements Serializable {
    /**
     * ID sits last (order 3) in IDX_METHOD_ID_ACSB_USDRV, after USER_DRIVEN (order 1) and
     * ACCESSIBILITY (order 2), so that index is led by value columns even though this field lives
     * in the key.
     */
    @QuerySqlField(name = "ID", orderedGroups = {@QuerySqlField.Group(name = "PK_METHODS_ID", order = 1) 
                                                ,@QuerySqlField.Group(name = "IDX_METHOD_ID_ACSB_USDRV", order = 3)})
    private String id;

    public METHODS$PK(MetaStreamExtractor es) throws Exception {
      id = es.getString("ID");
    }
  }

  private METHODS$PK primaryKey;

  /**
   * CLASS_ID leads two composite indexes: with FLAGS (order 2) in IDX_METHODS_CLASS_ID_FLAGS and
   * with SHORT_NAME (order 2) in UNQ_METHODS_CLASS_SHORT_NAME.
   */
  @QuerySqlField(name = "CLASS_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHODS_CLASS_ID_FLAGS", order = 1)
                                                    ,@QuerySqlField.Group(name = "UNQ_METHODS_CLASS_SHORT_NAME", order = 1)})
  private String classId;

  @QuerySqlField(name = "BODY_SELECT")
  private String bodySelect;

  @QuerySqlField(name = "BODY_WHERE")
  private String bodyWhere;

  @QuerySqlField(name = "SHORT_NAME", orderedGroups = {@QuerySqlField.Group(name = "UNQ_METHODS_CLASS_SHORT_NAME", order = 2)})
  private String shortName;

  @QuerySqlField(name = "NAME")
  private String name;

  @QuerySqlField(name = "USER_DRIVEN", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_ID_ACSB_USDRV", order = 1)})
  private String userDriven;

  /**
   * Long rather than String, matching the getLong read in the constructor; changing the type here
   * must be mirrored there.
   */
  @QuerySqlField(name = "ACCESSIBILITY", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHOD_ID_ACSB_USDRV", order = 2)})
  private Long accessibility;

  @QuerySqlField(name = "RESULT_CLASS_ID")
  private String resultClassId;

  @QuerySqlField(name = "BODY")
  private String body;

  @QuerySqlField(name = "FLAGS", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHODS_CLASS_ID_FLAGS", order = 2)})
  private String flags;

  @QuerySqlField(name = "TEXT_TYPE")
  private String textType;

  @QuerySqlField(name = "CONDITION")
  private String condition;

  @QuerySqlField(name = "DEF")
  private String def;

  @QuerySqlField(name = "PROPAGATE")
  private String propagate;

  /**
   * PACKAGE_NAME, FORM_ID, EXT_ID and SRC_ID each form a one-column group index of their own.
   */
  @QuerySqlField(name = "PACKAGE_NAME", orderedGroups = {@QuerySqlField.Group(name = "UNQ_METHODS_PACKAGE_NAME", order = 1)})
  private String packageName;

  /**
   * CREATED and MODIFIED are java.util.Date values filled through getDate.
   */
  @QuerySqlField(name = "CREATED")
  private Date created;

  @QuerySqlField(name = "USER_CREATED")
  private String userCreated;

  @QuerySqlField(name = "MODIFIED")
  private Date modified;

  @QuerySqlField(name = "USER_MODIFIED")
  private String userModified;

  @QuerySqlField(name = "OBJECTS_RIGHTS")
  private String objectsRights;

  @QuerySqlField(name = "STATUS")
  private String status;

  @QuerySqlField(name = "HIERARCHY_ATTR")
  private String hierarchyAttr;

  @QuerySqlField(name = "REPORT_CLASS_ID")
  private String reportClassId;

  @QuerySqlField(name = "REPORT")
  private String report;

  @QuerySqlField(name = "FORMULA")
  private String formula;

  @QuerySqlField(name = "HINTS")
  private String hints;

  @QuerySqlField(name = "KERNEL")
  private String kernel;

  @QuerySqlField(name = "PROPERTIES")
  private String properties;

  @QuerySqlField(name = "REPORT_OBJECT")
  private String reportObject;

  @QuerySqlField(name = "REPORT_ON_PROC")
  private String reportOnProc;

  @QuerySqlField(name = "REPORT_TYPE")
  private String reportType;

  @QuerySqlField(name = "ACCESS_GROUP")
  private String accessGroup;

  @QuerySqlField(name = "DEF_DESTRUCTOR")
  private String defDestructor;

  @QuerySqlField(name = "SCRIPT_ID")
  private String scriptId;

  @QuerySqlField(name = "TAG")
  private String tag;

  @QuerySqlField(name = "FORM_ID", orderedGroups = {@QuerySqlField.Group(name = "IDX_METHODS_FORM_ID", order = 1)})
  private String formId;

  @QuerySqlField(name = "BELONG_GROUP")
  private String belongGroup;

  @QuerySqlField(name = "CHECK_METHOD")
  private String checkMethod;

	@QuerySqlField(name = "EXT_ID", orderedGroups = {@QuerySqlField.Group(name = "UNQ_METHODS_EXT_ID", order = 1)})
	private String extId;

  @QuerySqlField(name = "SRC_ID", orderedGroups = {@QuerySqlField.Group(name = "UNQ_METHODS_SRC_ID", order = 1)})
  private String srcId;

  /**
   * Builds an instance with every field null, including the key; the factory methods and getTypes
   * still work on it because they read no fields.
   */
  public METHODS() {
  }

  public METHODS(MetaStreamExtractor es) throws Exception {
    // The key is built first from the same extractor, reading ID before any value column.
    primaryKey = new METHODS$PK(es);

    classId = es.getString("CLASS_ID");

    bodySelect = es.getString("BODY_SELECT");

    bodyWhere = es.getString("BODY_WHERE");

    shortName = es.getString("SHORT_NAME");

    name = es.getString("NAME");

    userDriven = es.getString("USER_DRIVEN");

    accessibility = es.getLong("ACCESSIBILITY");

    resultClassId = es.getString("RESULT_CLASS_ID");

    body = es.getString("BODY");

    flags = es.getString("FLAGS");

    textType = es.getString("TEXT_TYPE");

    condition = es.getString("CONDITION");

    def = es.getString("DEF");

    propagate = es.getString("PROPAGATE");

    packageName = es.getString("PACKAGE_NAME");

    created = es.getDate("CREATED");

    userCreated = es.getString("USER_CREATED");

    modified = es.getDate("MODIFIED");

    userModified = es.getString("USER_MODIFIED");

    objectsRights = es.getString("OBJECTS_RIGHTS");

    status = es.getString("STATUS");

    hierarchyAttr = es.getString("HIERARCHY_ATTR");

    reportClassId = es.getString("REPORT_CLASS_ID");

    report = es.getString("REPORT");

    formula = es.getString("FORMULA");

    hints = es.getString("HINTS");

    kernel = es.getString("KERNEL");

    properties = es.getString("PROPERTIES");

    reportObject = es.getString("REPORT_OBJECT");

    reportOnProc = es.getString("REPORT_ON_PROC");

    reportType = es.getString("REPORT_TYPE");

    accessGroup = es.getString("ACCESS_GROUP");

    defDestructor = es.getString("DEF_DESTRUCTOR");

    scriptId = es.getString("SCRIPT_ID");

    tag = es.getString("TAG");

    formId = es.getString("FORM_ID");

    belongGroup = es.getString("BELONG_GROUP");

    checkMethod = es.getString("CHECK_METHOD");

		extId = es.getString("EXT_ID");

    srcId = es.getString("SRC_ID");
  }

	@Override
	public METHODS$PK getKey() {
    return primaryKey;
  }

  @Override
  public Class<?>[] getTypes() {
    // Key class first, value class second, in the same order as the generic parameters of
    // IMetaObject.
    return new Class[] {METHODS$PK.class, METHODS.class};
  }

  @Override
  public JsonMetaStreamExtractor<METHODS$PK, METHODS> createExtractor(String filePath) throws Exception {
		return new JsonMetaStreamExtractor<METHODS$PK, METHODS>(filePath) {
			@Override
			public Map.Entry<METHODS$PK, METHODS> extract() throws Exception {
				// Each call builds one METHODS from the values the extractor currently supplies
				// and returns it paired with its own key through Ignite's T2 tuple.
				METHODS c = new METHODS(this);
				return new T2<METHODS$PK, METHODS>(c.getKey(), c);
			}
		};
	}

  @Override
  public DatabaseMetaStreamExtractor<METHODS$PK, METHODS> createExtractor(Connection connection) throws Exception {
    // Default query selects every column; a custom query passed to the overload is expected to
    // include every column name the constructor reads.
    return createExtractor(connection, "SELECT * FROM METHODS");
  }

  @Override
  public DatabaseMetaStreamExtractor<METHODS$PK, METHODS> createExtractor(Connection connection, String sql) throws Exception {
		// Same extract logic as the JSON factory, so query rows and file records produce identical
		// key and value shapes.
		return new DatabaseMetaStreamExtractor<METHODS$PK, METHODS>(connection, sql) {
			@Override
			public Map.Entry<METHODS$PK, METHODS> extract() throws Exception {
				METHODS c = new METHODS(this);
				return new T2<METHODS$PK, METHODS>(c.getKey(), c);
			}
		};
	}
}
