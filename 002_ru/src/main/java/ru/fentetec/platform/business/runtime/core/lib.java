/*
 * Looks up metamodel classes, attributes, methods and tables for the runtime and keeps the results
 * in four in-memory maps, so repeated lookups skip MetamodelDataAccess. The first class_exist or
 * table_exist call runs init, which seeds the class map with built-in scalar types and OBJECT and
 * seeds the attribute map with OBJECT.ID and OBJECT.CLASS_ID. Most other lookups go through
 * class_exist and share these maps, and misses are stored too, as entries with null fields.
 * qualprop walks a dotted qualifier through structure attributes and reference targets, and
 * qual_column maps a qualifier to a table, a column and a features string. Static helpers count
 * collection members, split strings into index tables, join them back, quicksort index tables and
 * compute an operating date.
 */
package ru.fentetec.platform.business.runtime.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.BaseClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassAttribute;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTable;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaState;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.StatementIgnoredException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * A cached entry is returned before the metamodel is asked again, so a class, table or attribute
 * keeps the info it had at its first lookup for the life of this instance.
 */
@PackageImplementation
public final class lib extends ru.fentetec.platform.core.packages.lib {

    private static final long serialVersionUID = 1L;

    /**
     * Prefix that marks a system property qualifier, such as %id or %state, in find_attr.
     */
    private static final String PROC = "%";
    /**
     * Separator argument that set_string_list replaces with constant.ESC and pairs with a
     * two-character element index.
     */
    private static final String CTRL_C = String.valueOf((char) 3);
    /**
     * Separator set_string_list uses when none is given.
     */
    private static final String NL = String.valueOf('\n');

    /**
     * Attribute info keyed by CLASS_ID.ATTR_ID, for example OBJECT.ID; an entry with a null
     * CLASS_ID records a failed lookup.
     */
    private Map<String, ATTR_INFO_T> attr_types = new HashMap<>();
    /**
     * Class info keyed by the upper-cased class id; an unknown id is stored with a null BASE_ID,
     * so class_exist answers false without another metamodel query.
     */
    private Map<String, CLASS_INFO_T> class_types = new HashMap<>();
    /**
     * Table info keyed by the class id as given, not upper-cased; a null TABLE_NAME marks a class
     * without a table.
     */
    private Map<String, TABLE_INFO_T> classtables = new HashMap<>();
    /**
     * Per class, a string such as ';1:NAME;2:CODE;' that maps attribute positions to attribute ids
     * for find_attr_by_pos.
     */
    private Map<String, Varchar2> class_attrs = new HashMap<>();
    /**
     * Stays true until init has seeded the maps; class_exist and table_exist check it before they
     * read them.
     */
    private boolean init_flag = true;

    /**
     * Only the provider goes to the base package constructor; the maps stay empty until the first
     * lookup.
     */
    public lib() {
        super(new CorePackageProviderImpl());
    }

    @Override
    public ru.fentetec.platform.core.runtime.type.Boolean attr_exist(Varchar2 p_attr_id, CLASS_INFO_T p_dbtype, Varchar2 p_class_id) {
        // The attribute info goes to a scratch ATTR_INFO_T and is dropped, so the caller gets only
        // the result and whatever find_attr leaves in p_dbtype.
        ATTR_INFO_T v_attr = new ATTR_INFO_T();
        return attr_exist(p_attr_id, p_dbtype, p_class_id, v_attr);
    }

    /**
     * Ids longer than 16 characters fail at once; otherwise both ids are upper-cased and find_attr
     * fills v_attr and, on success, fills p_dbtype with the attribute's own class info.
     */
    protected Boolean attr_exist(Varchar2 p_attr_id, CLASS_INFO_T p_dbtype, Varchar2 p_class_id, ATTR_INFO_T v_attr) {
        Varchar2 v_attr_id = new Varchar2(p_attr_id);
        Varchar2 v_class_id = new Varchar2(p_class_id);
        if (v_attr_id.length().gt(16).booleanValue() || v_class_id.length().gt(16).booleanValue()) {
            p_dbtype = null;
            return Boolean.FALSE;
        }
        return find_attr(v_attr_id.upper(), v_class_id.upper(), v_attr, p_dbtype);
    }

    /**
     * Fills p_class_info for a class id and returns true when the class is known. It checks
     * class_types first, which holds the built-ins and every id seen before, and then
     * MetamodelDataAccess; a hit or a miss from the metamodel is added to class_types.
     */
    @Override
    @PackageImplFunction(name = "class_exist", resbase = "boolean")
    public Boolean class_exist(@PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id,
                               @PackageImplFunctionParam(name = "p_class_info", dir = "inout", selfcase = "udt", base = "CLASS_INFO_T") CLASS_INFO_T p_class_info) {
        // A null id or an id over 16 characters clears p_class_info and returns false without
        // touching the maps.
        if (p_class_id.isNull_booleanValue() || p_class_id.length().gt(16).booleanValue()) {
            p_class_info.assign(null);
            return Boolean.FALSE;
        }
        // init must run before the map read; otherwise built-in ids such as INTEGER or REFSTRING
        // would go to the metamodel query.
        if (init_flag)
            init();
        // Keys are upper-cased, so 'integer' and 'INTEGER' share one entry.
        Varchar2 v_class_id = p_class_id.upper();
        if (class_types.containsKey(v_class_id.getValue())) {
            p_class_info.assign(class_types.get(v_class_id.getValue()));
            // A cached miss has a null BASE_ID, so this gives false for it and true for a real
            // class.
            return Boolean.not(p_class_info.BASE_ID.isNull());
        }
        MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(v_class_id.getValue());
        if (metaClass != null) {
            p_class_info.CLASS_ID.assign(metaClass.getId());
            p_class_info.NAME.assign(metaClass.getName());
            p_class_info.ENTITY_ID.assign(metaClass.getEntityId());
            p_class_info.PARENT_ID.assign(metaClass.getParentClassId());
            BaseClass base = metaClass.getBaseClass();
            // BASE_ID is the name of the base class constant, and BASE_CLASS_ID starts as the same
            // value; in the code shown, only the built-ins from init give the two different
            // values, such as INTEGER over NUMBER.
            p_class_info.BASE_ID.assign(base.name());
            p_class_info.BASE_CLASS_ID.assign(p_class_info.BASE_ID);
            p_class_info.CLASS_REF.assign(metaClass.getTargetClassId());
            p_class_info.FLAGS.assign(metaClass.getShortName());
            p_class_info.KERNEL.assign(metaClass.isKernel());
            // HAS_ROW_ID is true only when the properties string contains 'ROWID 1|'; pk_is_rowid
            // reads it.
            p_class_info.HAS_ROW_ID.assign(metaClass.getPropertiesString() != null && metaClass.getPropertiesString().contains("ROWID 1|"));

            // A class without a parent is placed under OBJECT, so class_parent returns OBJECT for
            // it rather than null.
            if (p_class_info.PARENT_ID.isNull_booleanValue())
                p_class_info.PARENT_ID.assign("OBJECT");

            // Null flags become '0', and rpad then fills to 30 characters with '0', so a short
            // name 'AB' gives 'AB' followed by 28 zeros; has_collection_id relies on this length
            // to read character 24.
            p_class_info.FLAGS.assign(standard.nvl(p_class_info.FLAGS, new Varchar2("0")).rpad(30, "0"));
            // The map gets a new CLASS_INFO_T built from p_class_info rather than the caller's own
            // object.
            class_types.put(v_class_id.getValue(), new CLASS_INFO_T(p_class_info));

            return Boolean.TRUE;
        }
        // unknown classes are cached as well
        p_class_info.assign(null);
        // The miss is stored with the cleared info, whose null BASE_ID the cache branch above
        // turns into false.
        class_types.put(v_class_id.getValue(), new CLASS_INFO_T(p_class_info));
        return Boolean.FALSE;
    }

    /**
     * Fills p_table_info with the table mapping of a class. When p_log_table is true and the class
     * has no log table, it replaces the info with what table_exist finds for the parent, and that
     * call repeats the walk further up. Results are stored in classtables, misses included.
     */
    @Override
    public Boolean table_exist(Varchar2 p_class_id, TABLE_INFO_T p_table_info, Boolean p_log_table) {
        // Null arguments are replaced so the checks below can call methods on them.
        if (p_class_id == null)
            p_class_id = Null.toVarchar2();
        if (p_log_table == null)
            p_log_table = Boolean.NULL;
        Varchar2 v_cls = new Varchar2();
        if (p_class_id.isNull_booleanValue()) {
            p_table_info = null;
            return Boolean.FALSE;
        }
        if (init_flag) {
            init();
        }
        // The key is the id as passed in, so 'acc' and 'ACC' are separate entries here, unlike in
        // class_types.
        if (classtables.containsKey(p_class_id.getValue())) {
            p_table_info.assign(classtables.get(p_class_id.getValue()));
            // A cached miss has a null TABLE_NAME and returns false, with p_table_info holding the
            // null entry.
            if (p_table_info.TABLE_NAME.isNull_booleanValue())
                return Boolean.FALSE;
        } else {
            MetaClass cls = MetamodelDataAccess.getInstance().getClassById(p_class_id.getValue());
            // A class unknown to the metamodel and a class without a table are both cached as
            // misses.
            if (cls == null || cls.getTable() == null) {
                p_table_info.assign(null);
                classtables.put(p_class_id.getValue(), new TABLE_INFO_T(p_table_info));
                return Boolean.FALSE;
            }
            p_table_info.CLASS_ID.assign(cls.getId());
            p_table_info.TABLE_NAME.assign(cls.getTable().getTableName());
            p_table_info.PARAM_GROUP.assign(cls.getTable().getParamGroup());
            p_table_info.FLAGS.assign(cls.getTable().getFlags());
            p_table_info.LOG_TABLE.assign(cls.getTable().getLogTableName());
            p_table_info.CACHED.assign(cls.getTable().getCached().longValue());
            // Info built here has DISTANCE 0; class_table tests this value only when p_self is 1.
            p_table_info.DISTANCE.assign(0);
            classtables.put(p_class_id.getValue(), new TABLE_INFO_T(p_table_info));
        }
        // look for the log table up the class hierarchy
        if (p_log_table.booleanValue() && p_table_info.LOG_TABLE.isNull_booleanValue()) {
            v_cls.assign(class_parent(p_table_info.CLASS_ID));
            // The walk stops once the parent is constant.object.
            if (v_cls.ne(constant.object).booleanValue()) {
                TABLE_INFO_T v_parent = new TABLE_INFO_T();
                // The recursive call also walks upward for a log table; when the parent has a
                // table, its whole info replaces p_table_info, so TABLE_NAME and CLASS_ID then
                // describe the parent.
                if (table_exist(v_cls, v_parent, Boolean.TRUE).booleanValue())
                    p_table_info.assign(v_parent);
            }
        }
        // A class with its own table returns true even when no ancestor supplied a log table.
        return Boolean.TRUE;
    }

    /**
     * Finds a method by short name in p_class_id or in the nearest ancestor that declares it, and
     * fills p_method. A negative FEATURES on entry selects short names instead of package names
     * for PACKAGE. FEATURES is then overwritten with the method's text type.
     */
    @Override
    public Boolean method_exist(Varchar2 p_sname, METHOD_INFO_T p_method, Varchar2 p_class_id) {
        // Names or class ids over 16 characters fail before any lookup.
        if (p_sname.length().gt(16).booleanValue() || p_class_id.length().gt(16).booleanValue()) {
            p_method.assign(null);
            return Boolean.FALSE;
        }
        Varchar2 v_sname = p_sname.upper();
        Varchar2 v_class_id = p_class_id.upper();
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        Boolean v_getpack = new Boolean(true);
        if (p_method.FEATURES.lt(0).booleanValue())
            v_getpack.assign(false);
        // Each pass asks the metamodel for the method in the current class. On a miss, v_class_id
        // moves to the parent id; a class with no parent, or one unknown to the metamodel, sets it
        // to null, which ends the loop with false.
        while (!v_class_id.isNull_booleanValue()) {
            MetaMethod metaMethod = MetamodelDataAccess.getInstance().getMethodByShortName(v_sname.getValue(), v_class_id.getValue());
            if (metaMethod == null) {
                // not found in this class - try the parent
                MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(v_class_id.getValue());
                if (metaClass != null && metaClass.getParentClass() != null) {
                    v_class_id.assign(metaClass.getParentClassId());
                    continue;
                }
                v_class_id.assign(Null.toVarchar2());
                continue;
            }
            p_method.ID.assign(metaMethod.getId());
            p_method.NAME.assign(metaMethod.getName());
            p_method.SNAME.assign(metaMethod.getShortName());
            p_method.FLAGS.assign(metaMethod.getMethodType().getMappingValue());
            p_method.EXT_ID.assign(metaMethod.getExtensionMethodId());
            p_method.CLASS_ID.assign(metaMethod.getOwnerClass().getId());
            p_method.RESULT_ID.assign(metaMethod.getResultClassId());
            // PACKAGE comes from the method itself when it has a non-empty package name or has no
            // source method; otherwise it comes from the source method it refers to.
            if ((null != metaMethod.getPackageName() && !metaMethod.getPackageName().isEmpty()) || null == metaMethod.getSourceMethodId()) {
                if (v_getpack.booleanValue()) {
                    p_method.PACKAGE.assign(metaMethod.getPackageName());
                } else {
                    p_method.PACKAGE.assign(metaMethod.getShortName());
                }
            } else {
                if (v_getpack.booleanValue()) {
                    p_method.PACKAGE.assign(metaMethod.getSourceMethod().getPackageName());
                } else {
                    p_method.PACKAGE.assign(metaMethod.getSourceMethod().getShortName());
                }
            }
            p_method.FEATURES.assign(new Number(metaMethod.getTextType()));
            // The result class is resolved through class_exist, so built-in and cached types
            // count; a null or unknown result class clears BASE_ID and CLASS_REF and sets IS_ARRAY
            // false.
            if (p_method.RESULT_ID.isNull_booleanValue() ||
                    !class_exist(p_method.RESULT_ID, v_class).booleanValue()) {
                p_method.BASE_ID.assign(Null.toVarchar2());
                p_method.CLASS_REF.assign(Null.toVarchar2());
                p_method.IS_ARRAY.assign(false);
            } else {
                p_method.BASE_ID.assign(v_class.BASE_ID);
                p_method.CLASS_REF.assign(v_class.CLASS_REF);
                // IS_ARRAY is true only for a result whose base is COLLECTION or TABLE.
                p_method.IS_ARRAY.assign("COLLECTION".equals(v_class.BASE_ID.getValue()) || "TABLE".equals(v_class.BASE_ID.getValue()));
            }
            return Boolean.TRUE;
        }
        p_method.assign(null);
        return Boolean.FALSE;
    }

    @Override
    public Varchar2 class_parent(Varchar2 p_class_id) {
        if (p_class_id == null)
            p_class_id = Null.toVarchar2();
        // Gives PARENT_ID from class_exist: OBJECT for a root class from the metamodel, and null
        // for OBJECT itself and for unknown ids.
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (class_exist(p_class_id, v_class).booleanValue())
            return v_class.PARENT_ID;
        return Null.toVarchar2();
    }

    /**
     * Resolves an attribute of a class into p_attr. p_dbtype is used twice: class_exist first
     * fills it with the owning class, and on success it is refilled with the attribute's own class
     * (SELF_CLASS_ID), so callers read the attribute's type from it. Hits and misses are stored in
     * attr_types under CLASS_ID.ATTR_ID.
     */
    @Override
    public Boolean find_attr(Varchar2 p_attr_id, Varchar2 p_class_id, ATTR_INFO_T p_attr, CLASS_INFO_T p_dbtype) {
        boolean noDataFound = false;
        Varchar2 idx;
        if (!class_exist(p_class_id, p_dbtype).booleanValue()) {
            p_attr.assign(null);
            return Boolean.FALSE;
        }
        // empty attribute id means the class itself
        if (p_attr_id.ltrim().isNull_booleanValue()) {
            // The class stands for its own single attribute at position 1; a STRUCTURE class gets
            // these fields filled but returns false, with ATTR_ID left unset.
            p_attr.CLASS_ID.assign(p_dbtype.CLASS_ID);
            p_attr.METHOD_ID.assign(Null.toVarchar2());
            p_attr.SELF_CLASS_ID.assign(p_dbtype.CLASS_ID);
            p_attr.NAME.assign(p_dbtype.NAME);
            p_attr.POSITION.assign(1);
            if (p_dbtype.BASE_ID.eq("STRUCTURE").booleanValue())
                return Boolean.FALSE;
            // A single blank marks this class-as-attribute case; find_attr_by_pos uses the same
            // marker.
            p_attr.ATTR_ID.assign(" ");
            return Boolean.TRUE;
        }
        // The key joins the resolved CLASS_ID and the attribute id as passed, such as ACC.CLIENT;
        // callers such as attr_name upper-case the id first so keys match.
        idx = p_dbtype.CLASS_ID.concat(".").concat(p_attr_id);
        if (this.attr_types.containsKey(idx.getValue())) {
            p_attr.assign(attr_types.get(idx.getValue()));
            // A null CLASS_ID marks a cached miss, and p_dbtype is cleared as it would be for a
            // fresh miss.
            if (p_attr.CLASS_ID.isNull_booleanValue()) {
                p_dbtype.assign(null);
                return Boolean.FALSE;
            }
            // A cached hit still runs class_exist for the attribute's type, so p_dbtype is
            // refilled; if that type is unknown, the entry is rewritten as a miss.
            if (class_exist(p_attr.SELF_CLASS_ID, p_dbtype).booleanValue())
                return Boolean.TRUE;
            p_attr.assign(null);
            attr_types.put(idx.getValue(), new ATTR_INFO_T(p_attr));
            return Boolean.FALSE;
        }
        // system properties: %id, %class, %collection, %state
        if (p_attr_id.substr(1, 1).eq(PROC).booleanValue()) {
            // The id is lowered before comparing, so '%ID' and '%id' both reach position -1, while
            // the map key keeps the id as passed.
            p_attr.ATTR_ID.assign(p_attr_id.lower());
            if (p_attr.ATTR_ID.eq("%id").booleanValue()) {
                // Negative positions set system properties apart from metamodel attributes;
                // find_attr_by_pos maps -1 to -4 back to the same ids.
                p_attr.POSITION.assign(-1);
                p_attr.NAME.assign("ID");
                p_attr.SELF_CLASS_ID.assign("REFSTRING");
            } else if (p_attr.ATTR_ID.eq("%class").booleanValue()) {
                p_attr.POSITION.assign(-2);
                p_attr.NAME.assign("CLASS_ID");
                p_attr.SELF_CLASS_ID.assign("REFSTRING");
            } else if (p_attr.ATTR_ID.eq("%collection").booleanValue()) {
                p_attr.POSITION.assign(-3);
                p_attr.NAME.assign("%collection");
                p_attr.NAME.assign("COLLECTION_ID");
                p_attr.SELF_CLASS_ID.assign("COLLECTION");
            } else if (p_attr.ATTR_ID.eq("%state").booleanValue()) {
                p_attr.POSITION.assign(-4);
                p_attr.NAME.assign("%state");
                p_attr.NAME.assign("STATE_ID");
                p_attr.SELF_CLASS_ID.assign("REFSTRING");
            } else {
                // Any other %-name is a miss.
                noDataFound = true;
            }

            // System properties belong to the queried class itself.
            if (!noDataFound)
                p_attr.CLASS_ID.assign(p_dbtype.CLASS_ID);
        } else {
            MetaClassAttribute metaAttribute = MetamodelDataAccess.getInstance().
                    getAttributeById(p_attr_id.getValue(), p_dbtype.CLASS_ID.getValue());
            if (metaAttribute != null) {
                // CLASS_ID is the owner class reported by the metamodel, while the map key keeps
                // the queried class.
                p_attr.CLASS_ID.assign(metaAttribute.getOwnerClass().getId());
                p_attr.SELF_CLASS_ID.assign(metaAttribute.getSelfClass().getId());
                p_attr.NAME.assign(metaAttribute.getName());
                p_attr.POSITION.assign(metaAttribute.getPosition());
                p_attr.ATTR_ID.assign(p_attr_id);
            } else {
                noDataFound = true;
            }
        }

        // A miss clears both outputs and is stored, so the same bad id is not sent to the
        // metamodel again.
        if (noDataFound) {
            p_attr.assign(null);
            p_dbtype.assign(null);
            attr_types.put(idx.getValue(), new ATTR_INFO_T(p_attr));
            return Boolean.FALSE;
        }
        // The attribute's own class must resolve too; this call is what leaves the attribute's
        // type in p_dbtype.
        if (!class_exist(p_attr.SELF_CLASS_ID, p_dbtype).booleanValue()) {
            p_attr.assign(null);
            attr_types.put(idx.getValue(), new ATTR_INFO_T(p_attr));
            return Boolean.FALSE;
        }
        // METHOD_ID is null for every attribute resolved here.
        p_attr.METHOD_ID.assign(Null.toVarchar2());
        attr_types.put(idx.getValue(), new ATTR_INFO_T(p_attr));
        return Boolean.TRUE;
    }

    /**
     * Resolves an attribute by position instead of by id, using p_dbtype as input and output the
     * way find_attr does. Positions seen before are kept in class_attrs, so the id, and from it
     * the attr_types entry, can be found without the metamodel.
     */
    public Boolean find_attr_by_pos(Number p_attr_pos, Varchar2 p_class_id, ATTR_INFO_T p_attr, CLASS_INFO_T p_dbtype) {
        Number pos = Null.toNumber();
        boolean noDataFound = false;
        if (!class_exist(p_class_id, p_dbtype).booleanValue()) {
            p_attr.assign(null);
            return Boolean.FALSE;
        }
        // A class whose BASE_ID is not STRUCTURE has one pseudo attribute, the class itself at
        // position 1; any other position clears p_dbtype and fails.
        if (p_dbtype.BASE_ID.ne("STRUCTURE").booleanValue()) {
            if (p_attr_pos.ne(1).booleanValue()) {
                p_dbtype.assign(null);
                return Boolean.FALSE;
            }
            p_attr.CLASS_ID.assign(p_dbtype.CLASS_ID);
            p_attr.METHOD_ID.assign(Null.toVarchar2());
            p_attr.SELF_CLASS_ID.assign(p_dbtype.CLASS_ID);
            p_attr.NAME.assign(p_dbtype.NAME);
            p_attr.POSITION.assign(1);
            p_attr.ATTR_ID.assign(" ");
            return Boolean.TRUE;
        }
        String cls = p_dbtype.CLASS_ID.getValue();
        // class_attrs holds ";pos:ATTR_ID;" pairs per class
        if (class_attrs.containsKey(cls)) {
            // Trace for class_attrs ';1:NAME;2:CODE;' and position 2: str is ';2:', instr gives 8,
            // pos becomes 11, the next ';' is at 15, so substr(11, 4) yields CODE and the key
            // becomes the class id plus '.CODE'.
            String str = ";" + (p_attr_pos.isNull_booleanValue() ? "" : p_attr_pos.getValue()) + ":";
            pos = class_attrs.get(cls).instr(str);
            // pos stays 0 when the class has an entry but not this position; the code at the end
            // uses that to append instead of starting a new string.
            if (pos.gt(0).booleanValue()) {
                pos = pos.add(str.length());
                Varchar2 ca = class_attrs.get(cls);
                ca = ca.substr(pos, ca.instr(";", pos.getIntValue()).subtract(pos));
                str = cls + "." + (ca.isNull_booleanValue() ? "" : ca.getValue());
                // A position mapped in class_attrs but missing from attr_types falls through to
                // the lookup below.
                if (this.attr_types.containsKey(str)) {
                    p_attr.assign(attr_types.get(str));
                    if (class_exist(p_attr.SELF_CLASS_ID, p_dbtype).booleanValue())
                        return Boolean.TRUE;
                    p_attr.assign(null);
                    attr_types.put(str, new ATTR_INFO_T(p_attr));
                    return Boolean.FALSE;
                }
            }
        }
        // Negative positions map to the system properties that find_attr uses; other negatives and
        // a null position are misses.
        if (p_attr_pos.lt(0).booleanValue()) {
            if (p_attr_pos.eq(-1).booleanValue()) {
                p_attr.ATTR_ID.assign("%id");
                p_attr.NAME.assign("ID");
                p_attr.SELF_CLASS_ID.assign("REFSTRING");
            } else if (p_attr_pos.eq(-2).booleanValue()) {
                p_attr.ATTR_ID.assign("%class");
                p_attr.NAME.assign("CLASS_ID");
                p_attr.SELF_CLASS_ID.assign("REFSTRING");
            } else if (p_attr_pos.eq(-3).booleanValue()) {
                p_attr.ATTR_ID.assign("%collection");
                p_attr.NAME.assign("%collection");
                p_attr.NAME.assign("COLLECTION_ID");
                p_attr.SELF_CLASS_ID.assign("COLLECTION");
            } else if (p_attr_pos.eq(-4).booleanValue()) {
                p_attr.ATTR_ID.assign("%state");
                p_attr.NAME.assign("%state");
                p_attr.NAME.assign("STATE_ID");
                p_attr.SELF_CLASS_ID.assign("REFSTRING");
            } else {
                noDataFound = true;
            }

            if (!noDataFound)
                p_attr.CLASS_ID.assign(cls);
        } else if (!p_attr_pos.isNull_booleanValue()) {
            MetaClassAttribute metaAttribute = MetamodelDataAccess.getInstance().
                    getAttributeByPosition(p_attr_pos.getIntValue(), p_dbtype.CLASS_ID.getValue());
            if (metaAttribute != null) {
                p_attr.CLASS_ID.assign(metaAttribute.getOwnerClass().getId());
                p_attr.SELF_CLASS_ID.assign(metaAttribute.getSelfClass().getId());
                p_attr.NAME.assign(metaAttribute.getName());
                // ATTR_ID comes from the metamodel here, since only the position was given.
                p_attr.ATTR_ID.assign(metaAttribute.getAttributeId());
            } else {
                noDataFound = true;
            }
        } else {
            noDataFound = true;
        }

        if (noDataFound) {
            p_attr.assign(null);
            p_dbtype.assign(null);
            return Boolean.FALSE;
        }
        // The attribute's own class must resolve, which refills p_dbtype with its info; misses on
        // this path are not written to attr_types.
        if (!class_exist(p_attr.SELF_CLASS_ID, p_dbtype).booleanValue()) {
            p_attr.assign(null);
            return Boolean.FALSE;
        }
        // POSITION is the requested position, system properties included, matching the -1 to -4
        // values find_attr stores.
        p_attr.POSITION.assign(p_attr_pos);
        p_attr.METHOD_ID.assign(Null.toVarchar2());
        String str = p_attr.ATTR_ID.upper().getValue();
        if (str == null) str = "";
        // A null pos means class_attrs had no entry, so ';pos:ID;' starts one; pos 0 means the
        // entry exists without this position, so 'pos:ID;' is appended, turning ';1:NAME;' into
        // ';1:NAME;2:CODE;'; a positive pos means the pair is already there.
        if (pos.isNull_booleanValue())
            class_attrs.put(cls, new Varchar2(";" + p_attr_pos.getValue() + ":" + str + ";"));
        else if (pos.getIntValue() == 0) {
            class_attrs.put(cls, class_attrs.get(cls).concat(p_attr_pos.getValue() + ":" + str + ";"));
        }
        // Keyed by the queried class and the upper-cased id, which is the key the positional
        // lookup above builds.
        attr_types.put(cls + "." + str, new ATTR_INFO_T(p_attr));
        return Boolean.TRUE;
    }

    @Override
    public Boolean check_class_flags(Varchar2 p_flag, Boolean p_self) {
        Boolean p_self_ = p_self == null ? Boolean.NULL : p_self;
        if (p_self_.booleanValue()) {
            return p_flag.eq("1");
        }
        if (Boolean.not(p_self_).booleanValue()) {
            return p_flag.in("1", "2");
        }
        return p_flag.in("1", "3");
    }

    @Override
    public Boolean has_collection_id(Varchar2 p_class, Boolean p_self) {
        CLASS_INFO_T v_info = new CLASS_INFO_T();
        // Reads character 24 of the flags, which class_exist pads to 30 characters; an unknown
        // class gives false.
        if (class_exist(p_class, v_info).booleanValue())
            return check_class_flags(v_info.FLAGS.substr(24, 1), p_self);
        return Boolean.FALSE;
    }

    public Boolean has_collection_id(Varchar2 p_class) {
        // Passes p_self true, so only flag '1' counts.
        return has_collection_id(p_class, Boolean.TRUE);
    }

    @PackageImplFunction(name = "state_name", resbase = "varchar2")
    public static Varchar2 state_name(@PackageImplFunctionParam(name = "p_state_id", dir = "in", base = "varchar2") Varchar2 p_state_id,
                                      @PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id) {
        if (p_class_id.isNull_booleanValue() || p_state_id.isNull_booleanValue())
            return Null.toVarchar2();
        MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(p_class_id.getValue());
        if (metaClass != null && metaClass.getStates() != null) {
            MetaState metaState = metaClass.getStates().get(p_state_id.getValue());
            if (metaState != null) {
                return new Varchar2(metaState.getName());
            }
        }
        return Null.toVarchar2();
    }


    @Override
    @PackageImplFunction(name = "class_name", resbase = "varchar2")
    public Varchar2 class_name(@PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id) {
        // Like class_base, class_target, class_entity and class_flags below, this returns one
        // field of the class_exist result, or null for an unknown class.
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (class_exist(p_class_id, v_class).booleanValue())
            return v_class.NAME;
        return Null.toVarchar2();
    }

    @Override
    public Varchar2 class_base(Varchar2 p_class_id, Varchar2 p_sql_arg) {
        Varchar2 p_sql = p_sql_arg != null ? p_sql_arg : Null.toVarchar2();
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (class_exist(p_class_id, v_class).booleanValue()) {
            // A p_sql of 48 selects BASE_ID, and otherwise BASE_CLASS_ID is returned; the two
            // differ only for built-ins such as INTEGER, whose base class is NUMBER.
            if (p_sql.eq(48l).booleanValue())
                return v_class.BASE_ID;
            return v_class.BASE_CLASS_ID;
        }
        return Null.toVarchar2();
    }

    @Override
    public Varchar2 class_base(Varchar2 p_class_id) {
        return class_base(p_class_id, Null.toVarchar2());
    }

    @Override
    public Varchar2 class_target(Varchar2 p_class_id) {
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (class_exist(p_class_id, v_class).booleanValue())
            return v_class.CLASS_REF;
        return Null.toVarchar2();
    }

    public Varchar2 class_entity(Varchar2 p_class_id) {
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (class_exist(p_class_id, v_class).booleanValue())
            return v_class.ENTITY_ID;
        return Null.toVarchar2();
    }

    /**
     * Adds up sizes for the class and each ancestor the metamodel returns. A STRUCTURE level adds
     * the size of each attribute's class, computed recursively; any other level adds its data
     * size, or a default for its base type when none is set. Example: a structure whose attributes
     * are a NUMBER class and a DATE class, both without a size, gives 38 + 8 = 46, plus whatever
     * its ancestors add.
     */
    @Override
    public Number class_size(Varchar2 p_class_id) {
        // A null id gives 0, and an id unknown to the metamodel also gives 0 because the loop
        // never runs.
        if (p_class_id.isNull_booleanValue())
            return new Number(0);
        Integer v_size;
        Number size = new Number(0);
        BaseClass v_base;
        for (MetaClass c = MetamodelDataAccess.getInstance().getClassById(p_class_id.getValue()); c != null; c = c.getParentClass()) {
            v_base = c.getBaseClass();
            if (v_base == BaseClass.STRUCTURE) {
                for (MetaClassAttribute a : c.getAttributes()) {
                    size.assign(size.add(class_size(new Varchar2(a.getSelfClass().getId()))));
                }
            } else {
                v_size = c.getDataSize();

                // default sizes by base type when the class has none
                if (v_base == BaseClass.STRING) {
                    size.assign(size.add(standard.nvl(v_size, constant.STR_PREC).intValue()));
                } else if (v_base == BaseClass.NUMBER) {
                    size.assign(size.add(standard.nvl(v_size, Integer.valueOf(38)).intValue()));
                } else if (v_base == BaseClass.DATE) {
                    size.assign(size.add(standard.nvl(v_size, Integer.valueOf(8)).intValue()));
                } else if (v_base == BaseClass.BOOLEAN) {
                    size.assign(size.add(standard.nvl(v_size, constant.BOOL_PREC).intValue()));
                } else if (v_base == BaseClass.MEMO) {
                    size.assign(size.add(standard.nvl(v_size, constant.MEMO_PREC).intValue()));
                } else {
                    size.assign(size.add(standard.nvl(v_size, Integer.valueOf(16)).intValue()));
                }
            }
        }
        return size;
    }

    @PackageImplFunction(name = "attr_name", resbase = "varchar2")
    public Varchar2 attr_name(@PackageImplFunctionParam(name = "p_attr_id", dir = "in", base = "varchar2") Varchar2 p_attr_id,
                              @PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id) {
        ATTR_INFO_T v_attr = new ATTR_INFO_T();
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (p_attr_id.length().gt(16).or(p_class_id.length().gt(16)).booleanValue())
            return Null.toVarchar2();
        if (find_attr(p_attr_id.upper(), p_class_id.upper(), v_attr, v_class).booleanValue())
            return v_attr.NAME;
        return Null.toVarchar2();
    }

    @PackageImplFunction(name = "attr_name", resbase = "varchar2")
    public Varchar2 attr_name(@PackageImplFunctionParam(name = "p_attr_id", dir = "in", base = "integer") Number p_attr_pos,
                              @PackageImplFunctionParam(name = "p_class_id", dir = "in", base = "varchar2") Varchar2 p_class_id) {
        ATTR_INFO_T v_attr = new ATTR_INFO_T();
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (p_class_id.length().gt(16).booleanValue())
            return Null.toVarchar2();
        if (find_attr_by_pos(p_attr_pos, p_class_id.upper(), v_attr, v_class).booleanValue())
            return v_attr.NAME;
        return Null.toVarchar2();
    }

    @Override
    public Varchar2 qualprop(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_elem_class, Varchar2 p_elem_base_class,
                             Varchar2 p_elem_target_class, Varchar2 p_elem_name, Varchar2 p_separator) {
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        ATTR_INFO_T v_elem = new ATTR_INFO_T();
        Number n_dot;
        Varchar2 v_qual;
        boolean v_sep;
        Varchar2 v_el;
        Varchar2 v_cls;
        // Outputs are cleared on every call, so an error return leaves them null.
        p_elem_class.assign(Null.toVarchar2());
        p_elem_base_class.assign(Null.toVarchar2());
        p_elem_target_class.assign(Null.toVarchar2());
        v_qual = p_qual.rtrim();
        v_sep = !p_separator.isNull_booleanValue();
        // An empty remaining qualifier ends the recursion at p_class_id itself.
        if (v_qual.isNull_booleanValue()) {
            if (!class_exist(p_class_id, v_class).booleanValue())
                return message().get_text(constant.exec_error, new Varchar2("BAD_CLASS_ID"), p_class_id);
            // A qualifier that was given but is all blanks still adds the class name to
            // p_elem_name when a separator is set.
            if (v_sep && !p_qual.isNull_booleanValue()) {
                if (p_elem_name.isNull_booleanValue())
                    p_elem_name.assign(v_class.NAME);
                else
                    p_elem_name.assign(p_elem_name.concat(p_separator).concat(v_class.NAME));
            }
            p_elem_class.assign(v_class.CLASS_ID);
            p_elem_base_class.assign(v_class.BASE_CLASS_ID);
            p_elem_target_class.assign(v_class.CLASS_REF);
            return Null.toVarchar2();
        }

        // split off the first qualifier element
        n_dot = v_qual.instr(".");
        // Example with 'CLIENT.NAME': n_dot is 7, the element is CLIENT and the remainder is
        // '.NAME'; the remainder keeps its leading dot, which this check drops in the recursive
        // call.
        if (n_dot.eq(1).booleanValue()) {
            v_qual = v_qual.substr(2);
            n_dot = v_qual.instr(".");
        }
        if (n_dot.gt(0).booleanValue()) {
            v_el = v_qual.substr(1, n_dot.getIntValue() - 1);
            v_qual = v_qual.substr(n_dot);
        } else {
            v_el = v_qual;
            v_qual = Null.toVarchar2();
        }
        // an element may be given as CLASS:ATTR
        n_dot = v_el.instr(":");
        // The colon must follow at least one character; with a colon in first place, p_class_id is
        // used and the element keeps the colon.
        if (n_dot.gt(1).booleanValue()) {
            v_cls = v_el.substr(1, n_dot.getIntValue() - 1);
            v_el = v_el.substr(n_dot.getIntValue() + 1);
        } else {
            v_cls = new Varchar2(p_class_id);
        }
        // The class named before the colon, or p_class_id, must exist, or BAD_CLASS_ID is returned
        // with that id.
        if (!class_exist(v_cls, v_class).booleanValue())
            return message().get_text(constant.exec_error, new Varchar2("BAD_CLASS_ID"), v_cls);
        // In a structure the element is an attribute; find_attr refills v_class with the
        // attribute's type, and the walk goes on from that type with the remainder.
        if (v_class.BASE_CLASS_ID.eq("STRUCTURE").booleanValue()) {
            if (!find_attr(v_el, v_class.CLASS_ID, v_elem, v_class).booleanValue())
                return message().get_text(constant.class_error, new Varchar2("BAD_CLASS_ATTR"), v_cls, v_el);
            if (v_sep) {
                if (p_elem_name.isNull_booleanValue())
                    p_elem_name.assign(v_elem.NAME);
                else
                    p_elem_name.assign(p_elem_name.concat(p_separator).concat(v_elem.NAME));
            }
            return qualprop(v_elem.SELF_CLASS_ID, v_qual, p_elem_class, p_elem_base_class, p_elem_target_class, p_elem_name, p_separator);
        } else {
            // A class that is not a structure has no attributes to step into: a blank element
            // names the class itself, and any other element is put back in front of the remainder
            // to be resolved in the target class below.
            if (v_el.rtrim().isNull_booleanValue()) {
                if (v_sep) {
                    if (!v_el.isNull_booleanValue()) {
                        if (p_elem_name.isNull_booleanValue())
                            p_elem_name.assign(v_class.NAME);
                        else
                            p_elem_name.assign(p_elem_name.concat(p_separator).concat(v_class.NAME));
                    }
                }
            } else {
                if (v_qual.isNull_booleanValue())
                    v_qual = v_el;
                else
                    v_qual = v_el.concat(".").concat(v_qual);
            }
        }
        // Reference, collection and table classes pass the remainder on to their target class in
        // CLASS_REF.
        if (v_class.BASE_CLASS_ID.in("REFERENCE", "COLLECTION", "TABLE").booleanValue()) {
            if (!v_sep && p_elem_name.isNull_booleanValue())
                p_elem_name.assign(p_qual);
            return qualprop(v_class.CLASS_REF, v_qual, p_elem_class, p_elem_base_class, p_elem_target_class, p_elem_name, p_separator);
        }
        // A scalar class reached with qualifier text left over is an error that names the
        // unresolved rest.
        if (!v_qual.isNull_booleanValue()) {
            return message().get_text(constant.class_error, new Varchar2("BAD_CLASS_ATTR"), v_cls, v_qual);
        }
        p_elem_class.assign(v_class.CLASS_ID);
        p_elem_base_class.assign(v_class.BASE_CLASS_ID);
        p_elem_target_class.assign(v_class.CLASS_REF);
        return Null.toVarchar2();
    }

    public Varchar2 qual_class(Varchar2 p_class_id, Varchar2 p_qual) {
        Varchar2 v_name = Null.toVarchar2();
        Varchar2 v_self = Null.toVarchar2();
        Varchar2 v_base = Null.toVarchar2();
        Varchar2 v_targ = Null.toVarchar2();
        // Returns the class reached by the qualifier, or null when qualprop reports an error; no
        // separator is passed, so names are not collected.
        if (qualprop(p_class_id, p_qual, v_self, v_base, v_targ, v_name, Null.toVarchar2()).isNull_booleanValue())
            return v_self;
        return Null.toVarchar2();
    }

    public Varchar2 qual_base(Varchar2 p_class_id, Varchar2 p_qual) {
        Varchar2 v_name = Null.toVarchar2();
        Varchar2 v_self = Null.toVarchar2();
        Varchar2 v_base = Null.toVarchar2();
        Varchar2 v_targ = Null.toVarchar2();
        // Same walk as qual_class, returning the base class of the element reached.
        if (qualprop(p_class_id, p_qual, v_self, v_base, v_targ, v_name, Null.toVarchar2()).isNull_booleanValue())
            return v_base;
        return Null.toVarchar2();
    }

    @Override
    public Varchar2 qual_name(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_separator) {
        Varchar2 v_name = Null.toVarchar2();
        Varchar2 v_self = Null.toVarchar2();
        Varchar2 v_base = Null.toVarchar2();
        Varchar2 v_targ = Null.toVarchar2();

        if (qualprop(p_class_id, p_qual, v_self, v_base, v_targ, v_name, p_separator).isNull_booleanValue())
            ;
        // The collected names are returned whether or not the walk succeeded, so after a failure
        // they cover the elements before the failing one.
        return v_name;
    }

    @Override
    public Varchar2 qual_name(Varchar2 p_class_id, Varchar2 p_qual) {
        // Names are joined with a single space by default.
        return qual_name(p_class_id, p_qual, new Varchar2(" "));
    }

    /**
     * Tells whether parent_class is an ancestor of child_class, or the class itself when start is
     * false. It checks the child through the shared instance from Packages.lib(), then walks the
     * metamodel parent chain.
     */
    @PackageImplFunction(name = "is_parent", resbase = "boolean")
    @Override
    public Boolean is_parent(
            @PackageImplFunctionParam(name = "parent_class", dir = "in", base = "varchar2") Varchar2 parent_class,
            @PackageImplFunctionParam(name = "child_class", dir = "in", base = "varchar2") Varchar2 child_class,
            @PackageImplFunctionParam(name = "start", dir = "in", base = "boolean", def = "false") Boolean start
    ) {
        if (parent_class == null || parent_class.isNull_booleanValue()) {
            parent_class = Null.toVarchar2();
        }
        if (child_class == null || child_class.isNull_booleanValue()) {
            child_class = Null.toVarchar2();
        }
        // Equal ids return the negation of start, so with start false a class counts as its own
        // parent.
        if (parent_class.eq(child_class).booleanValue()) {
            return Boolean.not(start);
        }
        // OBJECT as the parent gives true and as the child gives false, case-insensitively and
        // without any lookup.
        if ("OBJECT".equalsIgnoreCase(parent_class.getValue())) {
            return Boolean.TRUE;
        }
        if ("OBJECT".equalsIgnoreCase(child_class.getValue())) {
            return Boolean.FALSE;
        }
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (!Packages.lib().class_exist(child_class, v_class).booleanValue()) {
            return Boolean.FALSE;
        }
        // The loop compares each ancestor id case-insensitively and stops before OBJECT, which was
        // handled above; the child id is upper-cased for the metamodel query.
        for (MetaClass cls = MetamodelDataAccess.getInstance().getClassById(child_class.getValue().toUpperCase());
             cls != null && cls.getParentClass() != null && !cls.getParentClass().getId().equalsIgnoreCase("OBJECT");
             cls = cls.getParentClass()) {
            if (cls.getParentClass().getId().equalsIgnoreCase(parent_class.getValue())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * With p_class true the id is a class, and KERNEL comes from class_exist, which is true for
     * the built-ins from init; otherwise the id is a method id looked up in the metamodel, and an
     * unknown id gives false.
     */
    public Boolean is_kernel(Varchar2 p_id, Boolean p_class) {
        if (p_id == null)
            p_id = new Varchar2();
        if (p_class == null)
            p_class = new Boolean();
        CLASS_INFO_T v_info = new CLASS_INFO_T();
        if (p_class.booleanValue()) {
            if (class_exist(p_id, v_info).booleanValue())
                return v_info.KERNEL;
            else
                return Boolean.FALSE;
        }
        if (p_id.isNull_booleanValue())
            return Boolean.FALSE;
        MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(p_id.getValue());
        if (method == null)
            return Boolean.FALSE;
        return new Boolean(method.isKernel());
    }

    @Override
    public Boolean is_kernel(Varchar2 p_id) {
        // The one-argument form treats the id as a class.
        return is_kernel(p_id, Boolean.TRUE);
    }

    /**
     * True when counter leaves the count at 0, which includes a collection whose class can't be
     * resolved even after a cache flush; for a class id unknown to the metamodel, counter's
     * StatementIgnoredException propagates out.
     */
    public static Boolean c_empty(Number p_collect_id, Varchar2 p_class) {
        if (p_class == null)
            p_class = Null.toVarchar2();
        Varchar2 v_class = new Varchar2(p_class);
        Number v_cnt = new Number(1);
        counter(p_collect_id, v_class, v_cnt);
        return v_cnt.eq(0);
    }

    public static Boolean c_empty(Number p_collect_id) {
        return c_empty(p_collect_id, null);
    }

    //--кол-во объектов для определенного класса в коллекции
    public static void counter(Number p_collect_id, Varchar2 p_class, Number p_cnt) {
        Varchar2 v_class = new Varchar2(p_class);
        // Without a class, the collection's class comes from rtlobj.coll2class; on a miss the
        // cache is flushed once with cache_mgr.cache_flush and the lookup repeated, and a second
        // miss counts as 0.
        if (v_class.isNull_booleanValue()) {
            v_class.assign(rtlobj.coll2class(p_collect_id));
            if (v_class.isNull_booleanValue()) {
                cache_mgr.cache_flush();
                v_class.assign(rtlobj.coll2class(p_collect_id));
                if (v_class.isNull_booleanValue()) {
                    p_cnt.assign(0);
                    return;
                }
            }
        }
        MetaClass cls = MetamodelDataAccess.getInstance().getClassById(v_class.getValue());
        // A class id the metamodel doesn't know sets the count to 0 and then throws
        // StatementIgnoredException, so a caller that catches it still reads 0.
        if (cls == null) {
            p_cnt.assign(0);
            throw new StatementIgnoredException();
        }
        // Instance.count$ receives p_cnt as well, and its result is written back into p_cnt.
        p_cnt.assign(Instance.count$(cls, p_collect_id, p_cnt));
    }

    public static Number c_count(Number p_collect_id, Varchar2 p_class) {
        Number v_cnt = new Number();
        // Returns counter's result: 0 for an unresolvable collection, and an exception for an
        // unknown class.
        counter(p_collect_id, p_class, v_cnt);
        return v_cnt;
    }

    public static Number c_count(Number p_collect_id) {
        return c_count(p_collect_id, Null.toVarchar2());
    }

    public Boolean qual_column_f(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_table, Varchar2 p_column,
                                 Varchar2 p_features) {
        // Same as the six-argument form with a null p_mapped, so any mapped column qualifies.
        return qual_column_f(p_class_id, p_qual, p_table, p_column, p_features, Null.toVarchar2());
    }

    /**
     * Takes the first column listed for the class and qualifier that passes the mapping filter,
     * and fills p_table, p_column and p_features from it; returns false when no column passes.
     */
    @Override
    public Boolean qual_column_f(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_table, Varchar2 p_column,
                                 Varchar2 p_features, Varchar2 p_mapped) {
        MetaClassTable ct;
        MetaClassTabColumn ctc;
        // A null qualifier is passed to the column query as a single blank.
        String v_qual = p_qual.isNull_booleanValue() ? " " : p_qual.getValue();
        List<MetaClassTabColumn> list = MetamodelDataAccess.getInstance().getAllClassColumns(p_class_id.getValue(), v_qual);
        for (MetaClassTabColumn mctc : list) {
            ctc = mctc;
            // A column is taken when p_mapped is null, when the column has no map style, or when
            // it is mapped from OBJECT.
            if (p_mapped.isNull_booleanValue() || ctc.getMapStyle() == null || "OBJECT".equals(ctc.getMappedFrom())) {
                ct = ctc.getOwnerClass().getTable();
                p_table.assign(ct.getTableName());
                p_column.assign(ctc.getColumnName());
                // The cache digit: when the absolute value of cached is above 1, it is the
                // column's not-cached value, falling back to '0' for cached above 1 and '1' for
                // cached below -1; for cached from -1 to 1 it is '1'.
                if (Math.abs(ct.getCached()) > 1L) {
                    v_qual = ctc.getNotCached();
                    if (v_qual == null) {
                        if (ct.getCached() > 1) {
                            v_qual = "0";
                        } else {
                            v_qual = "1";
                        }
                    }
                } else
                    v_qual = "1";
                // The column flags follow with their dots removed, or '0' when there are none.
                if (ctc.getFlags() == null) {
                    v_qual = v_qual.concat("0");
                } else {
                    v_qual = v_qual.concat(ctc.getFlags().replace(".", ""));
                }
                // Logging is padded to two digits with leading zeros, so '1' becomes '01' and null
                // becomes '00'.
                String props = standard.nvl(new Varchar2(ctc.getLogging()), "0").lpad(new Number(2), new Varchar2("0")).getValue();
                // props holds the static digit, the default digit and the two logging digits, and
                // then gets a partition digit: 1 for PARTITION, 2 for PARTVIEW, 0 otherwise.
                props = (ctc.isStaticColumn() ? "1" : "0") + (ctc.isDef() ? "1" : "0") + standard.nvl(props, "");
                if (ct.getParamGroup().equals("PARTITION")) {
                    props = props.concat("1");
                } else if (ct.getParamGroup().equals("PARTVIEW")) {
                    props = props.concat("2");
                } else {
                    props = props.concat("0");
                }
                // features: base.target.props+flags.self.owner
                v_qual = (ctc.getTargetClass() == null ? "" : ctc.getTargetClass().getId()) + "." + props + v_qual;
                // Trace: base NUMBER, no target, not static, default, no logging, a PARTITION
                // group, cached 0 and no flags give props '01001' and digits '10', so the features
                // are 'NUMBER..0100110.' followed by the self and owner class ids.
                v_qual = ctc.getBaseClassId() + "." + v_qual + "." + ctc.getSelfClass().getId() + "." + ctc.getOwnerClass().getId();
                p_features.assign(v_qual);
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public void qual_column(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_table, Varchar2 p_column,
                            Varchar2 p_features) {
        qual_column(p_class_id, p_qual, p_table, p_column, p_features, Null.toVarchar2());
    }

    /**
     * Fills p_table, p_column and p_features for a qualifier, first through qual_column_f and,
     * when that finds nothing, through a fallback for system properties and CLASS_ID.
     */
    @Override
    public void qual_column(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_table, Varchar2 p_column,
                            Varchar2 p_features, Varchar2 p_mapped) {
        // Null arguments become local nulls so the calls below can run; an output passed as null
        // therefore gets no value back.
        if (p_class_id == null)
            p_class_id = Null.toVarchar2();
        if (p_qual == null)
            p_qual = Null.toVarchar2();
        if (p_table == null)
            p_table = Null.toVarchar2();
        if (p_column == null)
            p_column = Null.toVarchar2();
        if (p_features == null)
            p_features = Null.toVarchar2();
        if (p_mapped == null)
            p_mapped = Null.toVarchar2();

        TABLE_INFO_T v_info = new TABLE_INFO_T();
        Boolean b = new Boolean();
        // b is false for system properties starting with '%'
        b.assign(standard.nvl(p_qual.substr(1, 1).ne("%"), Boolean.TRUE));
        // A null qualifier makes b true through nvl, so it still goes to qual_column_f, while
        // system properties skip the column query.
        if (b.booleanValue() &&
                qual_column_f(p_class_id, p_qual, p_table, p_column, p_features, p_mapped).booleanValue())
            return;
        // The fallback runs for system properties, and for the qualifier CLASS_ID unless p_mapped
        // is '1'; any other qualifier that qual_column_f didn't map leaves the outputs as they
        // were.
        if (Boolean.not(b).booleanValue() || standard.nvl(p_mapped, "0").ne("1").booleanValue() && p_qual.eq("CLASS_ID").booleanValue()) {
            // A class without a table falls back to OBJECTS.
            if (table_exist(p_class_id, v_info).booleanValue())
                p_table.assign(v_info.TABLE_NAME);
            else
                p_table.assign("OBJECTS");

            // The group becomes the middle of a features string, such as '..0000100.' for
            // PARTITION, in the same base..digits.self shape that qual_column_f builds.
            if (v_info.PARAM_GROUP.eq("PARTITION").booleanValue()) {
                v_info.PARAM_GROUP.assign("..0000100.");
            } else if (v_info.PARAM_GROUP.eq("PARTVIEW").booleanValue()) {
                v_info.PARAM_GROUP.assign("..0000200.");
            } else {
                v_info.PARAM_GROUP.assign("..0000000.");
            }

            if (b.booleanValue()) {
                // For CLASS_ID, a class with its own table gets its id as a quoted literal column,
                // while on OBJECTS the qualifier itself is the column.
                if (v_info.TABLE_NAME.ne("OBJECTS").booleanValue()) {
                    p_column.assign("'" + p_class_id + "'");
                } else {
                    p_column.assign(p_qual);
                }
                v_info.PARAM_GROUP.assign("STRING".concat(v_info.PARAM_GROUP.getValue()).concat("STRING"));
            } else {
                // System properties drop the '%' for the column, so '%ID' becomes 'ID', and are
                // typed NUMBER; '%ROWID' is typed OLE, with the qualifier in the self-class place.
                p_column.assign(p_qual.substr(2));
                if (p_qual.eq("%ROWID").booleanValue()) {
                    v_info.PARAM_GROUP.assign("OLE".concat(v_info.PARAM_GROUP.getValue()).concat(p_qual.getValue()));
                } else {
                    v_info.PARAM_GROUP.assign("NUMBER".concat(v_info.PARAM_GROUP.getValue()).concat("NUMBER"));
                }
            }
            // Example: %ID on a class ACC with a plain table gives 'NUMBER..0000000.NUMBER.ACC'.
            p_features.assign(v_info.PARAM_GROUP.concat(".").concat(p_class_id));
        }
    }

    public void attr_column(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_table, Varchar2 p_column) {
        attr_column(p_class_id, p_qual, p_table, p_column, Null.toVarchar2());
    }

    public void attr_column(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_table, Varchar2 p_column,
                            Varchar2 p_mapped) {
        // The features output goes to a scratch Varchar2 and is dropped.
        qual_column(p_class_id, p_qual, p_table, p_column, new Varchar2(), p_mapped);
    }

    public Varchar2 attr_column(Varchar2 p_class_id, Varchar2 p_qual) {
        return attr_column(p_class_id, p_qual, Boolean.FALSE);
    }

    public Varchar2 attr_column(Varchar2 p_class_id, Varchar2 p_qual, Boolean p_table) {
        Varchar2 table_name = new Varchar2();
        Varchar2 column_name = new Varchar2();
        attr_column(p_class_id, p_qual, table_name, column_name);
        // With p_table true the result is TABLE.COLUMN; otherwise it is the column alone.
        if (p_table.booleanValue()) {
            return table_name.concat(".").concat(column_name);
        } else {
            return column_name;
        }
    }

    // fills the caches with the built-in types and OBJECT attributes
    private void init() {
        // generic_type is reused for every entry, and only the fields that change are set, so each
        // entry keeps the rest from the one before; BINARY_FLOAT, for instance, keeps INTEGER's
        // parent, entity, NUMBER base class, kernel flag and flags. Reordering these blocks
        // changes the seeded values.
        CLASS_INFO_T generic_type = new CLASS_INFO_T();
        generic_type.CLASS_ID.assign("INTEGER");
        generic_type.NAME.assign("Integer number");
        generic_type.PARENT_ID.assign("OBJECT");
        generic_type.ENTITY_ID.assign("TYPE");
        generic_type.BASE_ID.assign("INTEGER");
        generic_type.BASE_CLASS_ID.assign("NUMBER");
        generic_type.CLASS_REF.assign(Null.toVarchar2());
        generic_type.KERNEL.assign(true);
        generic_type.FLAGS.assign(new Varchar2("0").rpad(30, "0"));
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("BINARY_FLOAT");
        generic_type.NAME.assign("Numeric type - Binary_Float");
        generic_type.BASE_ID.assign("NUMBER");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("BINARY_DOUBLE");
        generic_type.NAME.assign("Numeric type - Binary_Double");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("NULL");
        generic_type.NAME.assign("Scalar class");
        generic_type.BASE_ID.assign("NULL");
        generic_type.BASE_CLASS_ID.assign("STRING");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("EXCEPTION");
        generic_type.NAME.assign("Exception class");
        generic_type.BASE_ID.assign("EXCEPTION");
        generic_type.BASE_CLASS_ID.assign("BOOLEAN");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("COLLECTION");
        generic_type.NAME.assign("Class - collection of OBJECT");
        generic_type.BASE_ID.assign("COLLECTION");
        generic_type.BASE_CLASS_ID.assign("COLLECTION");
        // REFERENCE, next, keeps this CLASS_REF of OBJECT; ROWID resets it to null.
        generic_type.CLASS_REF.assign("OBJECT");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("REFERENCE");
        generic_type.NAME.assign("Class - reference to OBJECT");
        generic_type.BASE_ID.assign("REFERENCE");
        generic_type.BASE_CLASS_ID.assign("REFERENCE");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("ROWID");
        generic_type.NAME.assign("ROWID type");
        // RAW, LONG, LONG RAW, BLOB, CLOB and BFILE below keep this OLE base and base class.
        generic_type.BASE_ID.assign("OLE");
        generic_type.BASE_CLASS_ID.assign("OLE");
        generic_type.CLASS_REF.assign(Null.toVarchar2());
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("RAW");
        generic_type.NAME.assign("RAW type");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("LONG");
        generic_type.NAME.assign("LONG type");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("LONG RAW");
        generic_type.NAME.assign("LONG RAW type");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("BLOB");
        generic_type.NAME.assign("BLOB type");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("CLOB");
        generic_type.NAME.assign("CLOB type");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("BFILE");
        generic_type.NAME.assign("BFILE type");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("TIMESTAMP");
        generic_type.NAME.assign("DateTime type - Timestamp");
        generic_type.BASE_ID.assign("TIMESTAMP");
        // The interval and timestamp variants below keep DATE as their base class.
        generic_type.BASE_CLASS_ID.assign("DATE");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("INTERVAL");
        generic_type.NAME.assign("DateTime type - Interval");
        generic_type.BASE_ID.assign("INTERVAL");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("TIMESTAMP_TZ");
        generic_type.NAME.assign("DateTime type - Timestamp");
        generic_type.BASE_ID.assign("TIMESTAMP");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("TIMESTAMP_LTZ");
        generic_type.NAME.assign("DateTime type - Timestamp");
        generic_type.BASE_ID.assign("TIMESTAMP");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("INTERVAL_YM");
        generic_type.NAME.assign("DateTime type - Interval");
        generic_type.BASE_ID.assign("INTERVAL");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("BOOLSTRING");
        generic_type.NAME.assign("Boolean string");
        generic_type.BASE_ID.assign("STRING");
        // REFSTRING, next, keeps STRING as its base id and base class.
        generic_type.BASE_CLASS_ID.assign("STRING");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("REFSTRING");
        generic_type.NAME.assign("Kernel reference");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("RUNTIME");
        generic_type.NAME.assign("Run-Time Library procedures");
        // RUNTIME and OBJECT both get base class STRUCTURE and entity KERNEL; only OBJECT has
        // BASE_ID STRUCTURE and no parent.
        generic_type.ENTITY_ID.assign("KERNEL");
        generic_type.BASE_ID.assign("NULL");
        generic_type.BASE_CLASS_ID.assign("STRUCTURE");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        generic_type.CLASS_ID.assign("OBJECT");
        generic_type.NAME.assign("Class OBJECT - parent for all classes");
        generic_type.PARENT_ID.assign(Null.toVarchar2());
        generic_type.BASE_ID.assign("STRUCTURE");
        class_types.put(generic_type.CLASS_ID.getValue(), new CLASS_INFO_T(generic_type));

        // OBJECT's two fixed attributes go straight into attr_types under the keys find_attr
        // builds, so lookups of ID and CLASS_ID on OBJECT are answered from the map.
        ATTR_INFO_T generic_attr = new ATTR_INFO_T();
        generic_attr.CLASS_ID.assign("OBJECT");
        generic_attr.ATTR_ID.assign("ID");
        generic_attr.POSITION.assign(1);
        generic_attr.SELF_CLASS_ID.assign("REFERENCE");
        generic_attr.NAME.assign("Object ID");
        attr_types.put("OBJECT.ID", generic_attr);

        generic_attr = new ATTR_INFO_T();
        generic_attr.CLASS_ID.assign("OBJECT");
        generic_attr.ATTR_ID.assign("CLASS_ID");
        generic_attr.POSITION.assign(2);
        generic_attr.SELF_CLASS_ID.assign("METACLASS_REF");
        generic_attr.NAME.assign("Object Class");
        attr_types.put("OBJECT.CLASS_ID", generic_attr);
        // The flag is cleared last, so if anything above throws, init runs again on the next
        // lookup.
        init_flag = false;
    }

    public Varchar2 plsql_exec_name(Varchar2 p_method_id) {
        return plsql_exec_name(p_method_id, Null.toVarchar2());
    }

    @Override
    public Varchar2 plsql_exec_name(Varchar2 p_method_id, Varchar2 p_validate) {
        if (p_method_id == null)
            p_method_id = Null.toVarchar2();
        if (p_validate == null)
            p_validate = Null.toVarchar2();
        MetaMethod m = MetamodelDataAccess.getInstance().getMethodById(p_method_id.toString());
        if (m == null)
            throw new NoDataFoundException();
        String v_pack_name = m.getPackageName();
        String v_short_name = m.getShortName();
        if (p_validate.eq("1").booleanValue()) {
            return new Varchar2(v_pack_name + "." + v_short_name + "_VALIDATE");
        }
        return new Varchar2(v_pack_name + "." + v_short_name + "_EXECUTE");
    }

    /**
     * Adds nothing to the constant package's record table type and makes it available under this
     * package.
     */
    public static class ARCHIVE_REC_TBL_T extends ru.fentetec.platform.core.packages.constant.archive_rec_tbl_t {

        private static final long serialVersionUID = 1L;

    }

    public static void set_string_list(Varchar2 p_list, constant.StringTable p_tbl) {
        // Clears p_tbl and splits on newline.
        set_string_list(p_list, p_tbl, Boolean.TRUE);
    }

    public static void set_string_list(Varchar2 p_list, constant.StringTable p_tbl, Boolean p_clear) {
        set_string_list(p_list, p_tbl, p_clear, Null.toVarchar2());
    }

    // splits p_list by p_char into p_tbl; ESC / CTRL_C separators carry the element index in the data
    public static void set_string_list(Varchar2 p_list, constant.StringTable p_tbl, Boolean p_clear, Varchar2 p_char) {
        Varchar2 v_str = new Varchar2();
        // A null separator means newline.
        Varchar2 v_char = p_char == null || p_char.isNull_booleanValue() ? new Varchar2(NL) : p_char;
        Number i = new Number();
        Number ii = new Number(1);
        Number j = new Number();
        Number jj = new Number(0);
        Number l = new Number(p_list.length());
        Number ll = new Number(v_char.length());
        Boolean ok = Boolean.TRUE;
        Boolean b = new Boolean();
        // With p_clear, the table is emptied and numbering starts at 1; otherwise new elements
        // follow the current last index.
        if (p_clear.booleanValue()) {
            p_tbl.delete();
            j.assign(0);
        } else
            j.assign(!p_tbl.last().isNull_booleanValue() ? p_tbl.last() : new Number(0));
        // A CTRL_C separator is swapped for constant.ESC and sets b, which selects two-character
        // indexes.
        if (v_char.eq(CTRL_C).booleanValue()) {
            b.assign(Boolean.TRUE);
            v_char.assign(constant.ESC);
        }
        if (v_char.eq(constant.ESC).booleanValue()) {
            // With the ESC separator the indexes come from the data (ok false); a list whose first
            // character has code 3 also selects two-character indexes, and parsing starts after
            // the first separator, returning at once when there is none.
            ok.assign(Boolean.FALSE);
            if (p_list.ascii().eq(3).booleanValue())
                b.assign(Boolean.TRUE);
            ii.assign(p_list.instr(v_char, new Number(1)));
            if (!ii.gt(0).booleanValue())
                return;
            ii.assign(ii.add(1));
            // jj is the number of index characters the separator search skips at the start of each
            // element, so an index character equal to the separator is not taken for one.
            if (b.booleanValue())
                jj.assign(2);
            else
                jj.assign(1);
        }
        // Trace for 'a\n\nb' with newline: ii 1 finds i 2 and stores 'a'; ii 3 finds i 3, the same
        // position, and stores null; ii 4 finds nothing, stores 'b' and sets i to the length,
        // which ends the loop. A trailing separator adds no element.
        while (ii.le(l).booleanValue()) {
            i.assign(p_list.instr(v_char, ii.add(jj)));
            if (i.gt(ii).booleanValue())
                v_str.assign(p_list.substr(ii, i.subtract(ii)));
            else {
                if (i.eq(0).booleanValue()) {
                    i.assign(l);
                    v_str.assign(p_list.substr(ii));
                } else
                    v_str.assign(Null.toVarchar2());
            }
            if (ok.booleanValue()) {
                j.assign(j.add(1));
                p_tbl.set(j, v_str);
            } else if (b.booleanValue()) {
                // index is encoded in the first two characters
                j.assign((v_str.ascii().getIntValue() - 1) + (127 * (v_str.substr(2, 1).ascii().getIntValue() - 1)));
                // Trace: first characters with codes 5 and 2 give index 4 + 127 * 1 = 131, and the
                // value is the text from the third character with constant.NC turned back into
                // constant.ESC.
                p_tbl.set(j, v_str.substr(3).replace(new Varchar2(constant.NC), new Varchar2(constant.ESC)));
            } else {
                // One-character mode: the first character's code is the index, and the value
                // starts at the second character.
                j.assign(v_str.ascii());
                p_tbl.set(j, v_str.substr(2).replace(new Varchar2(constant.NC), new Varchar2(constant.ESC)));
            }
            // The next element starts just past the separator, whose length ll can be more than
            // one.
            ii.assign(i.add(ll));
        }
    }

    public static void set_number_list(Varchar2 p_list, constant.NumberTable p_tbl) {
        set_number_list(p_list, p_tbl, Boolean.TRUE);
    }

    public static void set_number_list(Varchar2 p_list, constant.NumberTable p_tbl, Boolean p_clear) {
        set_number_list(p_list, p_tbl, p_clear, Null.toVarchar2());
    }

    /**
     * Splits a list into numbers with the same splitting and p_clear rules as set_string_list, but
     * with no index-coded modes and a comma as the default separator.
     */
    public static void set_number_list(Varchar2 p_list, constant.NumberTable p_tbl, Boolean p_clear, Varchar2 p_char) {
        Varchar2 v_str = new Varchar2();
        Varchar2 v_char = p_char == null || p_char.isNull_booleanValue() ? new Varchar2(",") : p_char;
        // A list that is exactly one newline character yields nothing.
        if (p_list.eq(standard.chr(new Number(10l))).booleanValue())
            return;
        Number i = new Number();
        Number ii = new Number(1);
        Number j = new Number();
        Number l = new Number(p_list.length());
        Number n = new Number();
        if (p_clear.booleanValue()) {
            p_tbl.delete();
            j.assign(0);
        } else
            j.assign(!p_tbl.last().isNull_booleanValue() ? p_tbl.last() : new Number(0));
        while (ii.le(l).booleanValue()) {
            i.assign(p_list.instr(v_char, ii));
            if (i.gt(ii).booleanValue())
                v_str.assign(p_list.substr(ii, i.subtract(ii)));
            else {
                if (i.eq(0).booleanValue()) {
                    i.assign(l);
                    v_str.assign(p_list.substr(ii));
                } else
                    v_str.assign(Null.toVarchar2());
            }
            // Elements are trimmed before conversion; when toNumber throws CoreRuntimeException, j
            // is not advanced, so the next number takes the index the failed one would have had.
            try {
                n.assign(v_str.trim().toNumber());
                j.assign(j.add(1));
                p_tbl.set(j, n);
            } catch (CoreRuntimeException ex) {
                // non-numeric elements are skipped
            }
            ii.assign(i.add(1));
        }
    }

    //--p_end : true c начала, false - с конца
    //--p_del - очищать или нет
    //--p_idx - номер ключа в индексе. по умолч определ. автоматически
    public static Number get_buf(Varchar2 p_text, constant.StringTable p_buf) {
        return get_buf(p_text, p_buf, Boolean.TRUE);
    }

    public static Number get_buf(Varchar2 p_text, constant.StringTable p_buf, Boolean p_end) {
        return get_buf(p_text, p_buf, p_end, Boolean.FALSE);
    }

    public static Number get_buf(Varchar2 p_text, constant.StringTable p_buf, Boolean p_end, Boolean p_del) {
        return get_buf(p_text, p_buf, p_end, p_del, Null.toNumber());
    }

    /**
     * Appends the buffer's elements to p_text, going forward from p_idx or the first index when
     * p_end is true, and backward from p_idx or the last index otherwise. It returns the index it
     * stopped at, which is null after a full pass; if joining throws, it returns the index of the
     * element being joined then, so a later call with that p_idx resumes there.
     */
    public static Number get_buf(Varchar2 p_text, constant.StringTable p_buf, Boolean p_end, Boolean p_del, Number p_idx) {
        Number i = new Number(p_idx);
        try {
            if (p_end.booleanValue()) {
                i.assign(i.isNull_booleanValue() ? p_buf.first() : p_idx);
                while (!i.isNull_booleanValue()) {
                    // p_text is extended, not replaced, so callers pass in an empty or partial
                    // text.
                    p_text.assign(p_text.concat(p_buf.get(i)));
                    i.assign(p_buf.next(i));
                }
            } else {
                i.assign(i.isNull_booleanValue() ? p_buf.last() : p_idx);
                while (!i.isNull_booleanValue()) {
                    p_text.assign(p_buf.get(i).concat(p_text));
                    i.assign(p_buf.prior(i));
                }
            }
            if (p_del.booleanValue())
                p_buf.delete();
            return i;
        } catch (Exception ex) {
            // on overflow delete only the elements already consumed
            if (p_del.booleanValue() && !i.isNull_booleanValue()) {
                // Forward, first through i - 1 are removed and element i stays; backward, i + 1
                // through last are removed. With indexes 1 to 5 and a forward failure at 4,
                // elements 1 to 3 are deleted.
                if (p_end.booleanValue())
                    p_buf.delete(p_buf.first(), i.subtract(1));
                else
                    p_buf.delete(i.add(1), p_buf.last());
            }
            return i;
        }
    }

    @Override
    public Number get_buf(Varchar2 p_text, ru.fentetec.platform.core.packages.constant.DefstringTable p_buf, Boolean p_end, Boolean p_del, Number p_idx) {
        // Same algorithm as the StringTable form above, over a DefstringTable.
        Number i = new Number(p_idx);
        try {
            if (p_end.booleanValue()) {
                i.assign(i.isNull_booleanValue() ? p_buf.first() : p_idx);
                while (!i.isNull_booleanValue()) {
                    p_text.assign(p_text.concat(p_buf.get(i)));
                    i.assign(p_buf.next(i));
                }
            } else {
                i.assign(i.isNull_booleanValue() ? p_buf.last() : p_idx);
                while (!i.isNull_booleanValue()) {
                    p_text.assign(p_buf.get(i).concat(p_text));
                    i.assign(p_buf.prior(i));
                }
            }
            if (p_del.booleanValue())
                p_buf.delete();
            return i;
        } catch (Exception ex) {
            // on overflow delete only the elements already consumed
            if (p_del.booleanValue() && !i.isNull_booleanValue()) {
                if (p_end.booleanValue())
                    p_buf.delete(p_buf.first(), i.subtract(1));
                else
                    p_buf.delete(i.add(1), p_buf.last());
            }
            return i;
        }
    }

    //--возврат корневого родителя класса
    @Override
    public Varchar2 top_parent(Varchar2 p_class) {
        // The loop keeps the parent id of each step, so the result is the topmost ancestor's id; a
        // class without a parent or an unknown id leaves res as created, and an exception stops
        // the walk and returns what was gathered so far.
        Varchar2 res = new Varchar2();
        try {
            MetaClass cls = MetamodelDataAccess.getInstance().getClassById(p_class.getValue());
            if (cls != null) {
                for (; cls.getParentClass() != null; cls = cls.getParentClass())
                    res.assign(cls.getParentClassId());
            }
        } catch (Exception ex) {
        }
        return res;
    }

    // today -> current time, past day -> start of today, future day -> end of today
    public static Date operating_date(Date p_date) {
        Date v_date = standard.sysdate();
        Date v_trunc = v_date.trunc();
        if (p_date.trunc().eq(v_trunc).booleanValue())
            return v_date;
        else if (p_date.trunc().le(v_trunc).booleanValue())
            return v_trunc;
        else
            return v_trunc.to_char("YYYYMMDD").concat("235959").toDate("YYYYMMDDHH24MISS");
    }

    public static Varchar2 get_class(Varchar2 p_object_id) {
        // Both forms of get_class hand the id to rtlobj.get_class.
        return rtlobj.get_class(p_object_id);
    }

    public static Varchar2 get_class(Number p_object_id) {
        return rtlobj.get_class(p_object_id);
    }

    public Varchar2 class_flags(Varchar2 p_class_id) {
        // Returns the 30-character padded flags from class_exist.
        CLASS_INFO_T v_class = new CLASS_INFO_T();
        if (class_exist(p_class_id, v_class).booleanValue())
            return v_class.FLAGS;
        return Null.toVarchar2();
    }

    @Override
    public void class_table(Varchar2 p_class_id, Varchar2 p_table, Varchar2 p_group) {
        class_table(p_class_id, p_table, p_group, Null.toVarchar2());
    }

    @Override
    public void class_table(Varchar2 p_class_id, Varchar2 p_table, Varchar2 p_group, Varchar2 p_self) {
        // p_table and p_group stay unchanged when the class id is null, when the class has no
        // table, or when p_self is 1 and the info's DISTANCE is not 0.
        if (p_class_id.isNull_booleanValue())
            return;
        TABLE_INFO_T v_info = new TABLE_INFO_T();
        if (table_exist(p_class_id, v_info).booleanValue()) {
            if (v_info.DISTANCE.ne(0).booleanValue() && p_self.eq(1l).booleanValue())
                return;
            p_table.assign(v_info.TABLE_NAME);
            p_group.assign(v_info.PARAM_GROUP);
        }
    }

    @Override
    public Varchar2 class_table(Varchar2 p_class_id) {
        return class_table(p_class_id, Null.toVarchar2());
    }

    @Override
    public Varchar2 class_table(Varchar2 p_class_id, Varchar2 p_self) {
        Varchar2 v_table = new Varchar2();
        // The group output goes to a scratch Varchar2; only the table name is returned.
        class_table(p_class_id, v_table, new Varchar2(), p_self);
        return v_table;
    }

    //--проверка первичного ключа
    @Override
    public Boolean pk_is_rowid(Varchar2 p_class) {
        CLASS_INFO_T v_info = new CLASS_INFO_T();
        if (class_exist(p_class, v_info).booleanValue())
            return standard.nvl(v_info.HAS_ROW_ID, Boolean.FALSE);
        return new Boolean(false);
    }

    // quicksort of the index table p_idx by the values in p_vals
    @Override
    public void sorting(ru.fentetec.platform.core.packages.constant.integer_table p_idx,
                        ru.fentetec.platform.core.packages.constant.integer_table p_vals, Number p_left, Number p_right) {
        Number i = new Number();
        Number j = new Number();
        Number x = new Number();
        Number n = new Number();
        i.assign(p_left);
        j.assign(p_right);
        // The pivot is the value at the middle slot of p_left..p_right; p_vals is read only
        // through p_idx, so only p_idx is reordered, ascending by value.
        n.assign(i.add(j).divide(2));
        x.assign(p_vals.get(p_idx.get(n)));
        while (true) {
            // Each pass that finds a value above the pivot at j steps j down once and restarts the
            // loop, which acts as the scan from the right.
            if (x.lt(p_vals.get(p_idx.get(j))).booleanValue()) {
                j.assign(j.subtract(new Number(1)));
                continue;
            }
            while (p_vals.get(p_idx.get(i)).lt(x).booleanValue()) {
                i.assign(i.add(1));
            }
            if (i.le(j).booleanValue()) {
                n.assign(p_idx.get(i));
                // The two index entries are swapped through the holders returned by get(k, true),
                // and both cursors then move inward.
                p_idx.get(i, true).assign(p_idx.get(j));
                p_idx.get(j, true).assign(n);
                i.assign(i.add(1));
                j.assign(j.subtract(new Number(1)));
            }
            // Once the cursors cross, each side with more than one slot is sorted recursively.
            // Example: values {1:30, 2:10, 3:20} with p_idx {1,2,3} over range 1..3 pick pivot 10,
            // swap slots 1 and 2 to give p_idx {2,1,3}, and then sort range 2..3.
            if (i.gt(j).booleanValue()) {
                if (p_left.lt(j).booleanValue())
                    sorting(p_idx, p_vals, p_left, j);
                if (i.lt(p_right).booleanValue())
                    sorting(p_idx, p_vals, i, p_right);
                return;
            }
        }
    }

    /**
     * Same quicksort as above, with values from a NumberTable.
     */
    public void sorting(ru.fentetec.platform.core.packages.constant.integer_table p_idx, constant.NumberTable p_vals,
                        Number p_left, Number p_right) {
        Number i = new Number();
        Number j = new Number();
        Number x = new Number();
        Number n = new Number();
        i.assign(p_left);
        j.assign(p_right);
        n.assign(i.add(j).divide(2));
        x.assign(p_vals.get(p_idx.get(n)));
        while (true) {
            if (x.lt(p_vals.get(p_idx.get(j))).booleanValue()) {
                j.assign(j.subtract(new Number(1)));
                continue;
            }
            while (p_vals.get(p_idx.get(i)).lt(x).booleanValue()) {
                i.assign(i.add(1));
            }
            if (i.le(j).booleanValue()) {
                n.assign(p_idx.get(i));
                p_idx.get(i, true).assign(p_idx.get(j));
                p_idx.get(j, true).assign(n);
                i.assign(i.add(1));
                j.assign(j.subtract(new Number(1)));
            }
            if (i.gt(j).booleanValue()) {
                if (p_left.lt(j).booleanValue())
                    sorting(p_idx, p_vals, p_left, j);
                if (i.lt(p_right).booleanValue())
                    sorting(p_idx, p_vals, i, p_right);
                return;
            }
        }
    }

    /**
     * Same quicksort, comparing refstring values with Varchar2.lt.
     */
    public void sorting(ru.fentetec.platform.core.packages.constant.integer_table p_idx,
                        ru.fentetec.platform.core.packages.constant.refstring_table p_vals, Number p_left, Number p_right) {
        Number i = new Number();
        Number j = new Number();
        Varchar2 x = new Varchar2();
        Number n = new Number();
        i.assign(p_left);
        j.assign(p_right);
        n.assign(i.add(j).divide(2));
        x.assign(p_vals.get(p_idx.get(n)));
        while (true) {
            if (x.lt(p_vals.get(p_idx.get(j))).booleanValue()) {
                j.assign(j.subtract(new Number(1)));
                continue;
            }
            while (p_vals.get(p_idx.get(i)).lt(x).booleanValue()) {
                i.assign(i.add(1));
            }
            if (i.le(j).booleanValue()) {
                n.assign(p_idx.get(i));
                p_idx.get(i, true).assign(p_idx.get(j));
                p_idx.get(j, true).assign(n);
                i.assign(i.add(1));
                j.assign(j.subtract(new Number(1)));
            }
            if (i.gt(j).booleanValue()) {
                if (p_left.lt(j).booleanValue())
                    sorting(p_idx, p_vals, p_left, j);
                if (i.lt(p_right).booleanValue())
                    sorting(p_idx, p_vals, i, p_right);
                return;
            }
        }
    }

    /**
     * Same quicksort, comparing DefstringTable values with Varchar2.lt.
     */
    public void sorting(ru.fentetec.platform.core.packages.constant.integer_table p_idx,
                        ru.fentetec.platform.core.packages.constant.DefstringTable p_vals, Number p_left, Number p_right) {
        Number i = new Number();
        Number j = new Number();
        Varchar2 x = new Varchar2();
        Number n = new Number();
        i.assign(p_left);
        j.assign(p_right);
        n.assign(i.add(j).divide(2));
        x.assign(p_vals.get(p_idx.get(n)));
        while (true) {
            if (x.lt(p_vals.get(p_idx.get(j))).booleanValue()) {
                j.assign(j.subtract(new Number(1)));
                continue;
            }
            while (p_vals.get(p_idx.get(i)).lt(x).booleanValue()) {
                i.assign(i.add(1));
            }
            if (i.le(j).booleanValue()) {
                n.assign(p_idx.get(i));
                p_idx.get(i, true).assign(p_idx.get(j));
                p_idx.get(j, true).assign(n);
                i.assign(i.add(1));
                j.assign(j.subtract(new Number(1)));
            }
            if (i.gt(j).booleanValue()) {
                if (p_left.lt(j).booleanValue())
                    sorting(p_idx, p_vals, p_left, j);
                if (i.lt(p_right).booleanValue())
                    sorting(p_idx, p_vals, i, p_right);
                return;
            }
        }
    }

    /**
     * Same quicksort, comparing StringTable values with Varchar2.lt.
     */
    public void sorting(ru.fentetec.platform.core.packages.constant.integer_table p_idx, constant.StringTable p_vals,
                        Number p_left, Number p_right) {
        Number i = new Number();
        Number j = new Number();
        Varchar2 x = new Varchar2();
        Number n = new Number();
        i.assign(p_left);
        j.assign(p_right);
        n.assign(i.add(j).divide(2));
        x.assign(p_vals.get(p_idx.get(n)));
        while (true) {
            if (x.lt(p_vals.get(p_idx.get(j))).booleanValue()) {
                j.assign(j.subtract(new Number(1)));
                continue;
            }
            while (p_vals.get(p_idx.get(i)).lt(x).booleanValue()) {
                i.assign(i.add(1));
            }
            if (i.le(j).booleanValue()) {
                n.assign(p_idx.get(i));
                p_idx.get(i, true).assign(p_idx.get(j));
                p_idx.get(j, true).assign(n);
                i.assign(i.add(1));
                j.assign(j.subtract(new Number(1)));
            }
            if (i.gt(j).booleanValue()) {
                if (p_left.lt(j).booleanValue())
                    sorting(p_idx, p_vals, p_left, j);
                if (i.lt(p_right).booleanValue())
                    sorting(p_idx, p_vals, i, p_right);
                return;
            }
        }
    }

    /**
     * Same quicksort, comparing DateTable values with Date.lt, so earlier dates come first.
     */
    public void sorting(ru.fentetec.platform.core.packages.constant.integer_table p_idx,
                        ru.fentetec.platform.core.packages.constant.DateTable p_vals, Number p_left, Number p_right) {
        Number i = new Number();
        Number j = new Number();
        Date x = new Date();
        Number n = new Number();
        i.assign(p_left);
        j.assign(p_right);
        n.assign(i.add(j).divide(2));
        x.assign(p_vals.get(p_idx.get(n)));
        while (true) {
            if (x.lt(p_vals.get(p_idx.get(j))).booleanValue()) {
                j.assign(j.subtract(new Number(1)));
                continue;
            }
            while (p_vals.get(p_idx.get(i)).lt(x).booleanValue()) {
                i.assign(i.add(1));
            }
            if (i.le(j).booleanValue()) {
                n.assign(p_idx.get(i));
                p_idx.get(i, true).assign(p_idx.get(j));
                p_idx.get(j, true).assign(n);
                i.assign(i.add(1));
                j.assign(j.subtract(new Number(1)));
            }
            if (i.gt(j).booleanValue()) {
                if (p_left.lt(j).booleanValue())
                    sorting(p_idx, p_vals, p_left, j);
                if (i.lt(p_right).booleanValue())
                    sorting(p_idx, p_vals, i, p_right);
                return;
            }
        }
    }

}
