/*
 * Holds only static final String and int constants and has no methods, so every member is read
 * directly by other code. The values fall into groups: Hibernate mapping XML element and attribute
 * names, upper-case metadata type names, configuration XML tag and attribute names, Java type and
 * package names, platform runtime class names, name prefixes and suffixes, class-property markers,
 * and generator, DAO and composite-id type names. Plain string and int literals, including ones
 * joined with + from other literals, are compile-time constants that javac copies into every class
 * that reads them, so changing one requires recompiling those callers. Members built from Class
 * literals with getCanonicalName, getName or getSimpleName are computed when this class is
 * initialized, are not copied into callers, and follow any rename or move of the referenced class.
 */
package ru.fentetec.platform.compiler.orm.constants;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.fentetec.platform.business.hibernate.type.NestedTableDescriptor;
import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.message;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.core.xmltype;
import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.dao.BusinessSessionFactoryHolder;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.type.ArchiveInstance;
import ru.fentetec.platform.business.runtime.type.ArchiveInstanceWithString;
import ru.fentetec.platform.business.runtime.type.ArchiveTableInfo;
import ru.fentetec.platform.business.runtime.type.BaseInstance;
import ru.fentetec.platform.business.runtime.type.Component;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.business.runtime.type.NestedTable;
import ru.fentetec.platform.business.runtime.type.NestedTableOfRef;
import ru.fentetec.platform.business.runtime.type.NestedTableOfRefWithStringId;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.business.runtime.type.SimpleRef;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.event.ConnectionCreatedEvent;
import ru.fentetec.platform.core.container.event.ConnectionCreatedEventListener;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.core.dao.DatabaseUnit;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Table;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.ScrollableResults;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.SpecialEntity;

/**
 * Declares only public static fields and no constructor, so Java supplies a public no-argument
 * constructor; an instance would carry no state of its own, and every value is reached through the
 * class name.
 */
public class Constants {

    /**
     * Names in this HBM_ group such as "class", "many-to-one" or "joined-subclass" coincide with
     * element and attribute names of Hibernate mapping documents, mixed with platform-specific
     * ones such as "kernel" or "state-id"; XML matching is case-sensitive, so each value must keep
     * its exact spelling, case and hyphenation.
     */
    public final static String HBM_CLASS = "class";
    public final static String HBM_REF_TYPE = "reference_type";
    public final static String HBM_REF_CLS = "reference_class";
    public final static String HBM_EXTENDS = "extends";
    public final static String HBM_KERNEL = "kernel";
    public final static String HBM_STATEID = "state-id";
    public final static String HBM_CLASSID = "class-id";
    public final static String HBM_DAO = "dao";
    public final static String HBM_STRUCTID = "struct-id";
    public final static String HBM_TABLE = "table";
    public final static String HBM_TMP = "tmp";
    /**
     * "-cp" is the class-path option of the java and javac command-line tools, so unlike its
     * neighbours it is a command argument rather than a mapping name.
     */
    public final static String HBM_CP = "-cp";

    /**
     * Each extension keeps its leading dot, so it is appended to a base name without a separator:
     * "Account" plus HBM_EXT_JAVA gives "Account.java", and plus HBM_EXT_HBM gives
     * "Account.hbm.xml".
     */
    public final static String HBM_EXT_JAVA = ".java";
    public final static String HBM_EXT_CLASS = ".class";
    /**
     * The value has two dots and eight characters, so taking only the text after the last dot of
     * "Account.hbm.xml" yields ".xml"; removing this suffix needs the full eight-character length.
     */
    public final static String HBM_EXT_HBM = ".hbm.xml";

    public final static String HBM_JSUBCLASS = "joined-subclass";
    public final static String HBM_USUBCLASS = "union-subclass";
    public final static String HBM_NAME = "name";
    public final static String HBM_FIELD_NAME = "field-name";
    public final static String HBM_HMAPPING = "hibernate-mapping";
    public final static String HBM_DEFACCESS = "default-access";
    public final static String HBM_AUTOIMPORT = "auto-import";
    public final static String HBM_FIELD = "field";
    public final static String HBM_SCHEMA = "schema";
    public final static String HBM_META = "meta";
    public final static String HBM_ATTRIBUTE = "attribute";
    public final static String HBM_INHERIT = "inherit";
    /**
     * Lower-case "false", the same text Boolean.toString(false) produces, so it can be compared
     * with that output without case conversion; HBM_TRUE below is its "true" counterpart.
     */
    public final static String HBM_FALSE = "false";
    public final static String HBM_CACHE = "cache";
    public final static String HBM_USAGE = "usage";
    public final static String HBM_TYPE = "type";
    public final static String HBM_VERSION = "version";
    public final static String HBM_COLUMN = "column";
    public final static String HBM_QUAL = "qual";
    public final static String HBM_LOGGING = "logging";

    public final static String HBM_BASE_CLASSID = "base-class-id";
    public final static String HBM_SELF_CLASSID = "self-class-id";
    /**
     * Same text as HBM_TARGET_CLASS_ID further down; they are two separate fields, so editing one
     * leaves the other unchanged.
     */
    public final static String HBM_TARGET_CLASSID = "target-class-id";
    public final static String HBM_HAS_TIME = "has-time";

    public final static String HBM_ID = "id";
    public final static String HBM_LENGTH = "length";
    public final static String HBM_KEY = "key";
    public final static String HBM_COMPOSITE_ID = "composite-id";
    public final static String HBM_KEY_PROP = "key-property";
    /**
     * HBM_ACCESS_MODE_PROP further down holds the same word "property" as an attribute value,
     * while this field holds it as an element name.
     */
    public final static String HBM_PROPERTY = "property";
    public final static String HBM_MANY_TO_ONE = "many-to-one";
    public final static String HBM_MAPPED = "mapped";
    public final static String HBM_SEQ = "seq";
    public final static String HBM_SEQ_ID = "seq_id";
    public final static String HBM_SEQ_TARGET = "seq_target";
    public final static String HBM_CLSREF = "clsref";
    public final static String HBM_PRECISION = "precision";
    public final static String HBM_SCALE = "scale";
    public final static String HBM_SIZE = "size";
    public final static String HBM_STATIC = "static";
    public final static String HBM_TRUE = "true";
    public final static String HBM_COMPONENT = "component";
    public final static String HBM_GENERATOR = "generator";
    public final static String HBM_PARAM = "param";
    public final static String HBM_GENERATED_CLS = "generated-class";
    public final static String HBM_TIMESTAMP = "timestamp";
    public final static String HBM_ANY = "any";
    public final static String HBM_KEY_MANY_TO_ONE = "key-many-to-one";
    public final static String HBM_PROXY = "proxy";
    public final static String HBM_UNSAVED_VALUE = "unsaved-value";
    /**
     * The four-letter text "null", not the Java null reference, so it can be written into XML and
     * compared with String.equals.
     */
    public final static String HBM_NULL = "null";
    /**
     * Same text as STRID_GEN_CLASS; "assigned" is Hibernate's built-in generator short name for
     * identifiers the application sets itself.
     */
    public final static String HBM_ASSIGNED = "assigned";
    public final static String HBM_NOT_NULL = "not-null";

    public final static String HBM_ONE_TO_ONE = "one-to-one";
    public final static String HBM_LIST = "list";
    public final static String HBM_MAP = "map";
    public final static String HBM_SET = "set";
    public final static String HBM_BAG = "bag";
    public final static String HBM_ARRAY = "array";
    /**
     * The field name is spelled as shown; its value is the hyphenated "primitive-array".
     */
    public final static String HBM_PRMITIVE_ARRAY = "primitive-array";
    public final static String HBM_SUBCLASS = "subclass";
    public final static String HBM_UNSORTED = "unsorted";
    public final static String HBM_SORT = "sort";
    public final static String HBM_ONE_TO_MANY = "one-to-many";
    public final static String HBM_NEW = "new";
    public final static String HBM_COMPOSITE_ELEMENT = "composite-element";
    public final static String HBM_ELEMENT_CLASS = "element-class";
    public final static String HBM_ELEMENT = "element";
    public final static String HBM_MANY_TO_MANY = "many-to-many";
    public final static String HBM_BINARY = "binary";

    ///****PLATFORM SPECIFIC****
    public final static String HBM_GEN_PROP = "gen-property";
    /**
     * "tbl" is kept distinct from HBM_TABLE ("table") above, so the two can mark different things
     * in the same document.
     */
    public final static String HBM_TBL = "tbl";
    //***PLATFORM SPECIFIC***
    public final static String HBM_REF_VAL_ATTR = "value";
    /**
     * Pairs the lower-case attribute name "value" declared just above with the upper-case column
     * name "C_VALUE"; the column keeps its upper-case spelling because SQL identifiers are matched
     * by exact text when quoted.
     */
    public final static String HBM_REF_VAL_COL = "C_VALUE";

    public final static String HBM_JOIN = "join";
    public final static String HBM_JOIN_FETCH = "fetch";
    /**
     * The attribute "fetch" and its value "select" are kept as a name and value pair, so both are
     * needed to write a complete attribute.
     */
    public final static String HBM_JOIN_FETCH_TYPE = "select";

    public final static String HBM_DISCRIMINATOR_VALUE = "discriminator-value";
    public final static String HBM_DISCRIMINATOR = "discriminator";
    public final static String HBM_CLSPRMKEY = "clsprmkey";
    public final static String HBM_ATTRFUNC = "attrfunc";
    public final static String HBM_ATTRFICT = "attrfict";
    public final static String HBM_ATTRFUNC_KEY = "attrfunckey";
    public final static String HBM_STRUCTURE = "structure";
    public final static String HBM_CACHED = "cached";
    public static final String HBM_EXPROPS = "exprops";
    public static final String HBM_MAPP_ATTR = "mapped-attr";

    public static final String HBM_ARCHIVE = "archive";
    public static final String HBM_OPTIM_LOCK = "optimistic-lock";

    public static final String HBM_NESTED = "nested";
    public static final String HBM_COMPON_PREF = "comp-pref";

    public static final String HBM_UNCONSTRAINED = "unconstrained";

    public static final String HBM_NESTED_ARR = "nested_arr";
    public static final String HBM_NESTED_TYPE = "nested_tp";
    public static final String HBM_ACCESS_MODE = "access";
    public static final String HBM_ACCESS_MODE_PROP = "property";

    // атрибут не кешируется
    public final static String HBM_ATTR_NOTCACHED = "notcached";
    /**
     * These values use underscores ("notcached_cols", "syscols_cached") rather than the hyphens
     * used above, so they must not be normalised to the hyphenated form.
     */
    public final static String HBM_NOTCACHED_LST = "notcached_cols";
    public final static String HBM_SYSATTRS_CACHED = "syscols_cached";
    /**
     * Mixed-case "qualRT", the same text as XML_QUALRT_TAG; since XML and String.equals are
     * case-sensitive, "qualrt" would not match either.
     */
    public final static String HBM_QUALRT = "qualRT";
    public final static String HBM_ABSTRACT = "abstract";

    public final static String HBM_CLS_COLL = "cls-coll";

    /**
     * Условие отборки для таблиццы
     */
    public final static String HBM_WHERE = "where";

    /**
     * Same text, "target-class-id", as HBM_TARGET_CLASSID; editing one field does not change the
     * other, and code reading the two would then disagree.
     */
    public static final String HBM_TARGET_CLASS_ID = "target-class-id";

    //В компоненту, добавляется если от поля была отвязана множественная связь (MM).
    public static final String HBM_UNLINK_PROPERTY = "unlink-property";

    /**
     * Конструкция, используемая при ассоциации с классом при создании отношений в hbm файле.
     */
    public final static String HBM_FIELD_DESC = "field-description";

    /**
     * META_TYPE_ values are all upper case, and String.equals is case-sensitive, so "Number" does
     * not equal META_TYPE_NUMBER unless the comparison ignores case; DATE and TIMESTAMP, and
     * STRUCTURE and OBJECT, are separate values that must not be merged.
     */
    public static final String META_TYPE_BOOLEAN = "BOOLEAN";
    public static final String META_TYPE_COLLECTION = "COLLECTION";
    public static final String META_TYPE_DATE = "DATE";
    public static final String META_TYPE_TIMESTAMP = "TIMESTAMP";
    public static final String META_TYPE_MEMO = "MEMO";
    public static final String META_TYPE_NUMBER = "NUMBER";
    public static final String META_TYPE_OLE = "OLE";
    public static final String META_TYPE_BLOB = "BLOB";
    public static final String META_TYPE_CLOB = "CLOB";
    public static final String META_TYPE_RAW = "RAW";
    public static final String META_TYPE_REFERENCE = "REFERENCE";
    public static final String META_TYPE_STRING = "STRING";
    public static final String META_TYPE_STRUCTURE = "STRUCTURE";
    public static final String META_TYPE_OBJECT = "OBJECT";
    public final static String META_TYPE_TABLE = "TABLE";

    /**
     * A bare DTD file name with no path or URL, so locating the file is left to the code that
     * reads this value.
     */
    public final static String DEFAULT_HMAP_DTD = "hibernate-mapping-3.0.dtd";

    /**
     * ***XML***
     */

    public final static String XML_COMPILATOR_TAG = "compilator";
    /**
     * Values with the XML_ prefix are tag names (suffix _TAG) and attribute names (suffix _ATTR or
     * _ATTRIB); like the HBM_ names they are matched case-sensitively.
     */
    public final static String XML_ORM_TAG = "orm";
    public final static String XML_COMMON_TAG = "common";
    public final static String XML_PACKAGE_TAG = "package";
    public final static String XML_HIBERNATETYPES_TAG = "hibernatetypes";

    public final static String XML_REFERENCEPROPERTY_TAG = "referenceproperty";

    public final static String XML_THREADSCOUNT_TAG = "threadscount";
    public final static String XML_OUTPUTDIR_TAG = "outputdir";
    public final static String XML_ROOT_TAG = "root";
    public final static String XML_OUTPUTMODE_TAG = "outputmode";
    public final static String XML_MAPPINGFILE_TAG = "mappingfile";
    public final static String XML_ACTION_TAG = "action";
    public final static String XML_HBM_TAG = "hbm";
    public final static String XML_SOURCE_TAG = "source";
    /**
     * The attribute "mode" belongs with the "source" tag declared just above, as the field names
     * pair them.
     */
    public final static String XML_SOURCE_MODE_ATTR = "mode";
    public final static String XML_CLASS_TAG = "class";

    public final static String XML_DDL2HBM_TAG = "ddl2hbm";
    public final static String XML_GENERATOR_TAG = "generator";
    public final static String XML_GPARAMS_TAG = "gparams";
    public final static String XML_GPARAM_TAG = "gparam";
    /**
     * Several separate fields share one text: "name" here and in XML_ID_NAME_ATTRIB,
     * XML_ATTR_NAME_ATTRIB, XML_COPTION_NAME_ATTRIB and XML_VERSION_NAME_ATTR, "type" in
     * XML_ID_TYPE_ATTRIB and XML_VERSION_TYPE_ATTR, and "inherit" in two fields, so changing one
     * affects only code that reads that field.
     */
    public final static String XML_GPARAM_NAME_ATTRIB = "name";
    public final static String XML_TABLES_TAG = "tables";
    public final static String XML_TABLE_TAG = "table";
    public final static String XML_CACHETABLES_TAG = "cachetables";
    public final static String XML_CACHETABLE_TAG = "cachetable";
    public final static String XML_USAGE_ATTRIB = "usage";
    public final static String XML_CATALOG_TAG = "catalog";
    public final static String XML_OWNER_TAG = "owner";
    public final static String XML_ID_TAG = "id";
    public final static String XML_ID_TYPE_ATTRIB = "type";
    public final static String XML_ID_NAME_ATTRIB = "name";
    public final static String XML_SINGLEMAPFILE_TAG = "singlemapfile";
    public final static String XML_USEMETAMODEL_TAG = "usemetamodel";
    public final static String XML_JNC_TAG = "jnc";
    /**
     * Mixed-case "qualRT", the same text as HBM_QUALRT, so a case-insensitive rename of either
     * breaks matches.
     */
    public final static String XML_QUALRT_TAG = "qualRT";
    public final static String XML_DTDFILE_TAG = "dtdfile";
    public final static String XML_GSRTMODE_TAG = "gsrtmode";
    public final static String XML_OPTCOL_TAG = "optimizecollections";
    public final static String XML_HIBERNATE_NEW = "hibernate-new";
    public final static String XML_CLASSATTRS_TAG = "classattrs";
    public final static String XML_ATTR_TAG = "attr";
    public final static String XML_ATTR_NAME_ATTRIB = "name";
    public final static String XML_ATTR_VALUE_ATTRIB = "value";
    public final static String XML_ATTR_INHERIT_ATTRIB = "inherit";
    public final static String XML_HBM2JAVA_TAG = "hbm2java";
    public final static String XML_CLSMETAS_TAG = "clsmetas";
    public final static String XML_CLSMETA_TAG = "clsmeta";
    public final static String XML_CLSMETA_ATTRIBUTE_ATTRIB = "attribute";
    public final static String XML_CLSMETA_INHERIT_ATTRIB = "inherit";
    public final static String XML_IMPORTS_TAG = "imports";
    public final static String XML_IMPORT_TAG = "import";
    public final static String XML_JAR_FILE_TAG = "jarfile";
    public final static String XML_JAR_FILE_DELETE_ATTRIB = "delete";
    public final static String XML_COPTIONS_TAG = "compilatoroptions";
    public final static String XML_COPTION_TAG = "compilatoroption";
    public final static String XML_COPTION_NAME_ATTRIB = "name";
    public final static String XML_CONNECTION_TAG = "connection";
    public final static String XML_CONNECTION_URL_TAG = "url";
    public final static String XML_CONNECTION_DRIVERTYPE_TAG = "drivertype";
    public final static String XML_CONNECTION_PROTOCOL_TAG = "protocol";
    public final static String XML_CONNECTION_SERVER_TAG = "server";
    public final static String XML_CONNECTION_PORT_TAG = "port";
    public final static String XML_CONNECTION_DATABASE_TAG = "database";
    public final static String XML_CONNECTION_USER_TAG = "user";
    /**
     * "psw" is only an element name; the constant carries no password value itself.
     */
    public final static String XML_CONNECTION_PSW_TAG = "psw";

    public final static String XML_VERSION_TAG = "version";
    public final static String XML_VERSION_USER_TAG = "versionuser";
    public final static String XML_VERSION_TYPE_ATTR = "type";
    public final static String XML_VERSION_COL_ATTR = "column";
    public final static String XML_VERSION_NAME_ATTR = "name";
    public final static String XML_KERNEL_CLASSES = "kernelclasses";
    public final static String XML_KERNEL_CLASS = "kernelclass";
    public final static String XML_JOIN_TYPE = "jointype";

    public final static String XML_META2CLASS_TAG = "meta2class";

    public final static String XML_MTH2JAVA_TAG = "mth2java";
    public final static String XML_SQL_TAG = "sql";
    public final static String XML_SQL_EXCEPT = "except";
    public final static String XML_PROPS_TAG = "props";
    public final static String XML_PROP_TAG = "prop";

    public final static String XML_CLASS_ATTR = "clsid";

    public final static String XML_GEN_DAO_TAG = "genDAO";
    public final static String XML_EXTERNAL_GEN_DAO_TAG = "externalGenDAO";

    public static final String XML_SCHEMA_TAG = "schema";
    public static final String XML_INCLUDESCHEMA_TAG = "includeschema";
    public static final String XML_FIELDREPLACES_TAG = "fieldreplaces";
    public static final String XML_METAMODELDAO_TAG = "metamodeldao";

    /**
     * The indexes 0 and 1 are distinct and consecutive, so together they address both slots of a
     * two-element array or list; the field names tie them to the "sql" and "except" names declared
     * above.
     */
    public final static int MTH2JAVA_SQL_IDX = 0;
    public final static int MTH2JAVA_SQL_EXCEPT_IDX = 1;

    /**
     * "append" is a value for the output mode setting rather than a tag name like its XML_
     * neighbours.
     */
    public final static String XML_OUTPUTMODE_APPEND = "append";

    /**
     * ***JAVA***
     */
    public final static String JAVA_TYPE_LONG = "java.lang.Long";
    /**
     * JAVA_TYPE_ values are fully qualified names typed as plain strings, so a typo or a moved
     * class is not caught by the compiler, unlike the Class-literal fields further down.
     */
    public final static String JAVA_TYPE_STRING = "java.lang.String";
    public final static String JAVA_TYPE_BIGDECIMAL = "java.math.BigDecimal";
    public final static String JAVA_TYPE_BOOLEAN = "java.lang.Boolean";
    /**
     * The primitive keyword "boolean" has no package and differs from the wrapper
     * "java.lang.Boolean" above; code must pick the one that matches the target field or
     * parameter.
     */
    public final static String JAVA_TYPE_BOOLEAN_PRIM = "boolean";
    public final static String JAVA_TYPE_TIMESTAMP = "java.sql.Timestamp";
    public final static String JAVA_TYPE_DATE = "java.util.Date";
    public final static String JAVA_TYPE_BLOB = "java.sql.Blob";
    public final static String JAVA_TYPE_CLOB = "java.sql.Clob";
    public final static String JAVA_TYPE_SQL_EXEPTION = "java.sql.SQLException";
    public final static String JAVA_TYPE_SQL_INPUT = "java.sql.SQLInput";
    public final static String JAVA_TYPE_SQL_OUTPUT = "java.sql.SQLOutput";
    public final static String JAVA_TYPE_SQL_CONNECTION = "java.sql.Connection";

    public final static String JAVA_TYPE_OBJECT = "java.lang.Object";
    public final static String JAVA_TYPE_SERIALIZABLE = "java.io.Serializable";
    public final static String JAVA_TYPE_LIST = "java.util.List";
    public final static String JAVA_TYPE_MAP = "java.util.Map";
    public final static String JAVA_TYPE_SET = "java.util.Set";
    public final static String JAVA_TYPE_COLLECTION = "java.util.Collection";

    public final static String JAVA_TYPE_ARRAYLIST = "java.util.ArrayList";
    public final static String JAVA_TYPE_HASHMAP = "java.util.HashMap";
    public final static String JAVA_TYPE_HASHSET = "java.util.HashSet";

    /**
     * "byte[]" is the source-code spelling, which getCanonicalName also returns for byte arrays,
     * whereas Class.getName returns "[B", so this value only matches canonical or source-form
     * names.
     */
    public final static String JAVA_TYPE_BYTE_ARR = "byte[]";

    /**
     * ***JAVA PACKAGES***
     */
    public final static String JAVA_TYPE_LANG = "java.lang";
    /**
     * Package names carry no trailing dot, so joining needs one: "java.util" + "." + "List" gives
     * "java.util.List"; JAVA_TYPE_JAVA "java" is the common first segment of these three.
     */
    public final static String JAVA_TYPE_SQL = "java.sql";
    public final static String JAVA_TYPE_UTIL = "java.util";
    public final static String JAVA_TYPE_JAVA = "java";

    /**
     * Computed at class initialization from the class literal; for a top-level class such as
     * ResultSet the canonical name is "java.sql.ResultSet", the same as getName.
     */
    public final static String JAVA_TYPE_RESULT_SET = ResultSet.class.getCanonicalName();
    public final static String JAVA_TYPE_PREPARED_STATEMENT = PreparedStatement.class.getCanonicalName();


    /**
     * ***NDS***
     */
    public final static String CORE_TYPE_XMLTYPE = xmltype.class.getCanonicalName();
    /**
     * CORE_TYPE_ values come from class literals, so they track renames and moves of the
     * referenced types, and this class does not compile unless every one of those types is on the
     * build path.
     */
    public final static String CORE_TYPE_RAW = Raw.class.getCanonicalName();
    public final static String CORE_TYPE_VARCHAR2 = Varchar2.class.getCanonicalName();
    /**
     * Number and Boolean are written fully qualified because the simple names would resolve to
     * java.lang.Number and java.lang.Boolean, which every Java file imports implicitly.
     */
    public final static String CORE_TYPE_NUMBER = ru.fentetec.platform.core.runtime.type.Number.class.getCanonicalName();
    public final static String CORE_TYPE_BOOLEAN = ru.fentetec.platform.core.runtime.type.Boolean.class.getCanonicalName();
    public final static String CORE_TYPE_DATE = Date.class.getCanonicalName();
    public final static String CORE_TYPE_BLOB = Blob.class.getCanonicalName();
    public final static String CORE_TYPE_CLOB = Clob.class.getCanonicalName();
    public final static String CORE_TYPE_TABLE = Table.class.getCanonicalName();
    public final static String CORE_TYPE_BASEINST = BaseInstance.class.getCanonicalName();
    public final static String CORE_TYPE_CLASSOBJECT = Instance.class.getCanonicalName();
    /**
     * getName and getCanonicalName are equal for a top-level class but differ for a nested one:
     * getName gives the binary form with '$' that Class.forName accepts, getCanonicalName the
     * source form with '.'; the _NAME fields keep the binary form.
     */
    public final static String CORE_TYPE_CLASSOBJECT_NAME = Instance.class.getName();
    public final static String CORE_TYPE_KERNELCLASSOBJECT = InstanceWithStringId.class.getCanonicalName();
    public final static String CORE_TYPE_KERNELCLASSOBJECT_NAME = InstanceWithStringId.class.getName();
    public final static String CORE_TYPE_CLASSREF = Ref.class.getCanonicalName();
    /**
     * Ref.Table is nested in Ref, so its canonical name ends in "Ref.Table" with a dot, while
     * getName would end in "Ref$Table"; the same holds for RefWithStringId.Table below.
     */
    public final static String CORE_TYPE_CLASSREF_TABLE = Ref.Table.class.getCanonicalName();

    public final static String CORE_TYPE_UNIVERSALREF = SimpleRef.class.getCanonicalName();
    public final static String CORE_TYPE_KERNELCLASSREF = RefWithStringId.class.getCanonicalName();
    public final static String CORE_TYPE_KERNELCLASSREF_TABLE = RefWithStringId.Table.class.getCanonicalName();
    public final static String CORE_TYPE_INDEX_BY_TABLE = IndexByTable.class.getCanonicalName();
    public final static String CORE_TYPE_NULL = Null.class.getCanonicalName();
    public final static String CORE_TYPE_COMPONENT = Component.class.getCanonicalName();
    public final static String CORE_TYPE_CONTEXT = Context.class.getCanonicalName();

    public final static String CORE_TYPE_NESTEDTBL = NestedTable.class.getCanonicalName();
    public final static String CORE_TYPE_NESTEDTBL_OF_REF = NestedTableOfRef.class.getCanonicalName();
    public final static String CORE_TYPE_NESTEDTBL_OF_REFS = NestedTableOfRefWithStringId.class.getCanonicalName();
    /**
     * The field name reads DISCR, yet the value is the canonical name of NestedTableDescriptor.
     */
    public final static String CORE_TYPE_NESTEDTBL_DISCR = NestedTableDescriptor.class.getCanonicalName();

    public final static String CORE_TYPE_ARCHIVEINST = ArchiveInstance.class.getCanonicalName();
    public final static String CORE_TYPE_ARCHIVEINSTSTR = ArchiveInstanceWithString.class.getCanonicalName();
    public final static String CORE_TYPE_ARCHIVETABLEINFO = ArchiveTableInfo.class.getCanonicalName();

    public final static String CORE_TYPE_STMNT_TLS = StatementTools.class.getCanonicalName();
    public final static String CORE_TYPE_CORE_RUNRIME_EXEPTION = CoreRuntimeException.class.getCanonicalName();

    public final static String CORE_TYPE_HIB_SPECIAL_ENTITY = SpecialEntity.class.getCanonicalName();
    public final static String CORE_TYPE_HIBERNATE_SESSION_FACTORY = SessionFactory.class.getCanonicalName();
    public final static String CORE_TYPE_DATABASE_UNIT = DatabaseUnit.class.getCanonicalName();
    public final static String CORE_TYPE_CDA_CONTAINER = CDAContainer.class.getCanonicalName();
    public final static String CORE_TYPE_GLOBAL_SETTINGS = GlobalSettings.class.getCanonicalName();

    public final static String CORE_TYPE_CONN_CREATED_EVENT = ConnectionCreatedEvent.class.getCanonicalName();
    public final static String CORE_TYPE_CONN_CREATED_EVENT_LISTENER = ConnectionCreatedEventListener.class.getCanonicalName();
    public final static String CORE_TYPE_STRING_LIBRARY = StringLibrary.class.getCanonicalName();

    public final static String CORE_TYPE_CONN_SERVICE = ConnectionService.class.getCanonicalName();

    public final static String CORE_TYPE_EXCEPTION = NotImplemented.class.getCanonicalName();
    public final static String CORE_TYPE_CLONABLE = Clonable.class.getCanonicalName();
    /**
     * Holds the same value as CORE_TYPE_INDEX_BY_TABLE, both taken from IndexByTable; likewise
     * CORE_TYPE_CONSTANT_NUM_TBL equals CORE_TYPE_NUMBERTABLE and CORE_TYPE_CONSTANT_STR_TBL
     * equals CORE_TYPE_STRINGTABLE.
     */
    public final static String CORE_TYPE_INDEX = IndexByTable.class.getCanonicalName();

    public final static String CORE_TYPE_VALMGR = valmgr.class.getCanonicalName();
    public final static String CORE_TYPE_CONSTANT = constant.class.getCanonicalName();
    public final static String CORE_TYPE_RTL = rtl.class.getCanonicalName();
    public final static String CORE_TYPE_MESSAGE = message.class.getCanonicalName();
    public final static String CORE_TYPE_STANDARD = standard.class.getCanonicalName();
    public final static String CORE_TYPE_PACKAGES_FULL = Packages.class.getCanonicalName();
    /**
     * NumberTable and StringTable are nested in the imported constant class, so their canonical
     * names end in ".constant.NumberTable" and ".constant.StringTable".
     */
    public final static String CORE_TYPE_NUMBERTABLE = constant.NumberTable.class.getCanonicalName();
    public final static String CORE_TYPE_STRINGTABLE = constant.StringTable.class.getCanonicalName();
    /**
     * These table and record types are written with full qualification, so they resolve
     * independently of the imported constant class used two lines above.
     */
    public final static String CORE_TYPE_BLOBTABLE = ru.fentetec.platform.core.packages.constant.BlobTable.class.getCanonicalName();
    public final static String CORE_TYPE_CLOBTABLE = ru.fentetec.platform.core.packages.constant.ClobTable.class.getCanonicalName();
    public final static String CORE_TYPE_DATETABLE = ru.fentetec.platform.core.packages.constant.DateTable.class.getCanonicalName();
    public final static String CORE_TYPE_ARCHIVE_REC_T = ru.fentetec.platform.core.packages.constant.archive_rec_t.class.getCanonicalName();
    public final static String CORE_TYPE_ARCHIVE_REC_TBL = ru.fentetec.platform.core.packages.constant.archive_rec_tbl_t.class.getCanonicalName();

    /**
     * These four values are unqualified method names rather than type names, so they carry no
     * package and are not checked against any class by the compiler.
     */
    public final static String CORE_TYPE_VARCHAR2_STMNT = "setVarchar2";
    public final static String CORE_TYPE_NUMBER_STMNT = "setNumber";
    public final static String CORE_TYPE_BOOLEAN_STMNT = "setBoolean";
    public final static String CORE_TYPE_DATE_STMNT = "setDate";
    public final static String CORE_TYPE_CONSTANT_NUM_TBL = constant.NumberTable.class.getCanonicalName();
    public final static String CORE_TYPE_CONSTANT_STR_TBL = constant.StringTable.class.getCanonicalName();
    public final static String CORE_TYPE_ARCHIVE_CONDITION = ArchiveCondition.class.getCanonicalName();
    public final static String CORE_TYPE_ARCHIVE_CONDITION_NAME = ArchiveCondition.class.getName();

    public final static String CORE_TYPE_LOCK_MODE = LockMode.class.getCanonicalName();
    /**
     * getSimpleName returns only "LockMode" with no package, while the field above holds the full
     * canonical name; both are needed to write a short reference alongside an import.
     */
    public final static String CORE_TYPE_LOCK_MODE_NAME = LockMode.class.getSimpleName();

    /**
     * ***BUSINESS***
     */
    public final static String CORE_TYPE_BUSINESS_CORE = "ru.fentetec.platform.business.runtime.core.*";


    /**
     * The prefixes build on each other: TYPE_REFTABLE_PREFIX is "Ref.Table", TYPE_ROWTABLE_PREFIX
     * "RowTable" with no dot, TYPE_ROW_DOT_TABLE_PREFIX "Row.Table" and
     * TYPE_ROW_DOT_NESTEDTABLE_PREFIX "Row.NestedTable"; adding the char '.' to a String appends a
     * dot, and each result is still a compile-time constant.
     */
    public final static String TYPE_REF_PREFIX = "Ref";
    public final static String TYPE_REFTABLE_PREFIX = TYPE_REF_PREFIX + '.' + "Table";
    public final static String TYPE_ROW_PREFIX = "Row";
    public final static String TYPE_ROWTABLE_PREFIX = TYPE_ROW_PREFIX + "Table";
    public final static String TYPE_ROW_DOT_TABLE_PREFIX = TYPE_ROW_PREFIX + '.' + "Table";
    public final static String TYPE_ROW_DOT_NESTEDTABLE_PREFIX = TYPE_ROW_PREFIX + '.' + "NestedTable";

    public final static String TYPE_PRIMARY_KEY_PREFIX = "P";

    /**
     * The Java literal gives the regex P\.(\d+)$, a "P", a literal dot, then one or more digits at
     * the end, captured as group 1: "P.12" yields "12"; with find() a name such as "XP.3" also
     * matches through its suffix, while matches() needs the whole string.
     */
    public final static String TYPE_COMPOSITE_KEY = TYPE_PRIMARY_KEY_PREFIX + "\\.(\\d+)$";

    /**
     * Uses '$' separators, the binary form getName produces for nested classes; since
     * "$Descriptor" is also a suffix of the longer value, an endsWith test for POSTFIX2 succeeds
     * whenever one for POSTFIX does, so the longer check must come first if they are to be told
     * apart.
     */
    public final static String TYPE_NESTED_TABLE_POSTFIX = "$Row$NestedTable$Descriptor";
    public final static String TYPE_NESTED_TABLE_POSTFIX2 = "$Descriptor";

    public final static String TYPE_QUERY_HELPER = QueryHelper.class.getCanonicalName();
    /**
     * A method name kept as text; the field name pairs it with the QueryHelper type named just
     * above.
     */
    public final static String TYPE_QUERY_HELPER_CREATE_QUERY = "createExtendedSQLQuery";

    public final static String TYPE_SCROLLABLE_RESULTS = ScrollableResults.class.getCanonicalName();

    /**
     * ***CONSTANTS***
     */

    public final static String EXTRA_CLASS_PROP_DELIMITER = "|";

    /**
     * Short codes for insert, update, delete and all triggers, each distinct, so one code can be
     * told from another in a list of extra class properties.
     */
    public final static String EXTRA_CLASS_PROP_INSERT_TRIGGER_IGNORE = "ins_trg";
    public final static String EXTRA_CLASS_PROP_UPDATE_TRIGGER_IGNORE = "upd_trg";
    public final static String EXTRA_CLASS_PROP_DELETE_TRIGGER_IGNORE = "del_trg";
    public final static String EXTRA_CLASS_PROP_ALL_TRIGGER_IGNORE = "all_trg";

    /**
     * Each marker ends with the delimiter "|": ABSTRACT is "ABSTRACT|" and ROWID is "ROWID 1|"
     * with a space before the 1, so joining both gives "ABSTRACT|ROWID 1|"; "|" means alternation
     * in a regular expression and must be quoted for regex-based splitting such as String.split.
     */
    public final static String CLASS_PROPERTIES_ABSTRACT = "ABSTRACT" + EXTRA_CLASS_PROP_DELIMITER;
    public final static String CLASS_PROPERTIES_ROWID = "ROWID" + ' ' + "1" + EXTRA_CLASS_PROP_DELIMITER;

    /**
     * Equals the text before the space in CLASS_PROPERTIES_ROWID.
     */
    public final static String ROWID_COLUMN = "ROWID";

    /**
     * A plain string rather than a class literal, so the compiler does not check that this
     * generator class exists; loading it by name only succeeds if it is on the runtime class path.
     */
    public final static String ROWID_GEN_CLASS = "ru.fentetec.platform.hibernate.id.PlatformIdentityGenerator";

    public final static String STRID_GEN_CLASS = "assigned";

    /**
     * These three DAO-related names come from class literals and track their classes, while
     * DEFAULT_BUSINESS_APP_NAMING below is a plain string with no such check.
     */
    public final static String DEFAULT_BUSINESS_DAO = BusinessDAO.class.getCanonicalName();

    public final static String DATA_SOURCE_SERVICE = DataSourceService.class.getCanonicalName();

    public final static String DEFAULT_BUSINESS_HOLDER = BusinessSessionFactoryHolder.class.getCanonicalName();

    public final static String DEFAULT_BUSINESS_APP_NAMING = "ru.fentetec.platform.business.runtime.dao.naming.BusinessApplicationMetaClassNamingImpl";

    /**
     * Ends with a dot, so a name is appended directly: "ru.fentetec.platform.business.app." +
     * "sales" gives a full package name.
     */
    public final static String BUSINESS_APP = "ru.fentetec.platform.business.app.";

    //Composite id

    public final static String COMPOSITE_TYPE_INT = "ru.fentetec.platform.business.runtime.type.IIntId";
    /**
     * These fully qualified names are plain strings whose last segments match the short names
     * below: IIntId for INTERFACE_INT, IExtId for INTERFACE_EXT, BaseExtId for BASE_EXT,
     * RefWithCompositeId for REF_TO_COMPOSITE_TYPE.
     */
    public final static String COMPOSITE_TYPE_EXT = "ru.fentetec.platform.business.runtime.type.IExtId";

    public final static String COMPOSITE_BASE_TYPE_EXT = "ru.fentetec.platform.business.runtime.type.BaseExtId";

    public final static String COMPOSITE_TYPE_INSTANCE = "ru.fentetec.platform.business.runtime.type.InstanceWithCompositeId";
    public final static String COMPOSITE_TYPE_REF = "ru.fentetec.platform.business.runtime.type.RefWithCompositeId";
    /**
     * The short names are related by prefixes: "I" + INT_ID is "IIntId", equal to INTERFACE_INT;
     * "I" + EXT_ID is "IExtId"; "Base" + EXT_ID is "BaseExtId", equal to BASE_EXT.
     */
    public final static String EXT_ID = "ExtId";
    public final static String INT_ID = "IntId";
    public final static String IDENTIFIER = "identifier";

    public final static String INTERFACE_INT = "IIntId";
    public final static String INTERFACE_EXT = "IExtId";

    public final static String BASE_EXT = "BaseExtId";
    public final static String REF_TO_COMPOSITE_TYPE = "RefWithCompositeId";
    /**
     * A complete Java statement held as text; the escaped quotes become plain quotes in the
     * string, so writing it out produces throw new RuntimeException("CompositeId. Not
     * implemented"); with its trailing semicolon.
     */
    public final static String COMPOSITE_ID_NOT_IMPLEMENTED = "throw new RuntimeException(\"CompositeId. Not implemented\");";


}
