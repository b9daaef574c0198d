/*
 * Declares the runtime package object "lib". It holds five mutable record types, three shared
 * string constants and a set of buffer, property and class-metadata routines. Each record keeps
 * its values in final typed holder fields. Its assign overwrites those holders in place, and its
 * copy builds a fresh record and assigns into it; a null source resets the record instead of
 * failing. The routines come in overload chains in which shorter signatures fill trailing defaults
 * and forward to a longer one, and every public routine either forwards this way or throws
 * NotImplemented carrying the runtime class name.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeField;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeFields;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Package object built around a CorePackageProvider; it declares no instance fields of its own, so
 * instances differ only in what the CorePackage superclass keeps. Because every throwing body uses
 * getClass().getName(), a subclass that leaves a routine as is reports its own class name in the
 * exception, not "lib".
 */
@PackageImplementation
public class lib extends CorePackage {

    /**
     * Fixed serialization identity inherited through CorePackage; changing it makes previously
     * serialized instances fail to deserialize against this class.
     */
    private static final long serialVersionUID = -595826258452610498L;

    /**
     * Hands the provider straight to CorePackage; any setup or validation of it happens there, not
     * here.
     */
    public lib(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * Record describing one class. Of the five record types in this package, only this one carries
     * the PackageImplType metadata annotations, which publish its name "CLASS_INFO_T" and its
     * record kind alongside the field layout below.
     */
    @PackageImplType(name = "CLASS_INFO_T", selfcase = "record")
    @PackageImplTypeFields({
            // Names all 26 Java fields below, in the same order and with matching base type names,
            // the table field KEY_ATTRS included as refstring_table. Adding, renaming, reordering
            // or retyping a field without editing this list leaves the annotation and the class
            // out of step.
            @PackageImplTypeField(name = "CLASS_ID", base = "Varchar2")
                        ,@PackageImplTypeField(name = "NAME", base = "Varchar2")
                        ,@PackageImplTypeField(name = "ENTITY_ID", base = "Varchar2")
                        ,@PackageImplTypeField(name = "PARENT_ID", base = "Varchar2")
                        ,@PackageImplTypeField(name = "BASE_ID", base = "Varchar2")
                        ,@PackageImplTypeField(name = "BASE_CLASS_ID", base = "Varchar2")
                        ,@PackageImplTypeField(name = "CLASS_REF", base = "Varchar2")
                        ,@PackageImplTypeField(name = "KEY_ATTR", base = "Varchar2")
                        ,@PackageImplTypeField(name = "METHOD_ID", base = "Varchar2")
                        ,@PackageImplTypeField(name = "STATE_ID", base = "Varchar2")
                        ,@PackageImplTypeField(name = "HAS_INSTANCES", base = "Varchar2")
                        ,@PackageImplTypeField(name = "FLAGS", base = "Varchar2")
                        ,@PackageImplTypeField(name = "INTERFACE", base = "Varchar2")
                        ,@PackageImplTypeField(name = "DATA_SIZE", base = "Number")
                        ,@PackageImplTypeField(name = "DATA_PRECISION", base = "Number")
                        ,@PackageImplTypeField(name = "HASH_VALUE", base = "Number")
                        ,@PackageImplTypeField(name = "KERNEL", base = "Boolean")
                        ,@PackageImplTypeField(name = "HAS_TYPE", base = "Boolean")
                        ,@PackageImplTypeField(name = "IS_ARRAY", base = "Boolean")
                        ,@PackageImplTypeField(name = "HAS_ROW_ID", base = "Boolean")
                        ,@PackageImplTypeField(name = "TEMP_TYPE", base = "Varchar2")
                        ,@PackageImplTypeField(name = "PLP_IGNORE_READ_ONLY", base = "Boolean")
                        ,@PackageImplTypeField(name = "STORAGE_GROUP", base = "Varchar2")
                        ,@PackageImplTypeField(name = "HAS_COMPOSITE_ID", base = "Boolean")
                        ,@PackageImplTypeField(name = "KEY_LIST", base = "Varchar2")
                        ,@PackageImplTypeField(name = "KEY_ATTRS", base = "refstring_table")
    })
    public static class CLASS_INFO_T implements Clonable<CLASS_INFO_T> {
        // Every field is a final holder created with the record, so no field is ever null. Values
        // change only through each holder's assign, and a reference to a holder taken earlier
        // keeps seeing later changes made through that holder.
        public final Varchar2  CLASS_ID  = new Varchar2();
        public final Varchar2  NAME  = new Varchar2();
        public final Varchar2  ENTITY_ID  = new Varchar2();
        public final Varchar2  PARENT_ID  = new Varchar2();
        public final Varchar2  BASE_ID  = new Varchar2();
        public final Varchar2  BASE_CLASS_ID  = new Varchar2();
        public final Varchar2  CLASS_REF  = new Varchar2();
        public final Varchar2  KEY_ATTR  = new Varchar2();
        public final Varchar2  METHOD_ID  = new Varchar2();
        public final Varchar2  STATE_ID  = new Varchar2();
        public final Varchar2  HAS_INSTANCES  = new Varchar2();
        public final Varchar2  FLAGS  = new Varchar2();
        public final Varchar2  INTERFACE  = new Varchar2();
        public final Number  DATA_SIZE  = new Number();
        public final Number  DATA_PRECISION  = new Number();
        public final Number  HASH_VALUE  = new Number();
        public final Boolean  KERNEL  = new Boolean();
        public final Boolean  HAS_TYPE  = new Boolean();
        public final Boolean  IS_ARRAY  = new Boolean();
        public final Boolean  HAS_ROW_ID  = new Boolean();
        public final Varchar2  TEMP_TYPE  = new Varchar2();
        public final Boolean  PLP_IGNORE_READ_ONLY  = new Boolean();
        public final Varchar2  STORAGE_GROUP  = new Varchar2();
        public final Boolean  HAS_COMPOSITE_ID  = new Boolean();
        public final Varchar2  KEY_LIST  = new Varchar2();
        // The only collection-valued field, typed with the table class from constant; it is reset
        // and copied as a whole table rather than through a typed null like the scalar holders.
        public final constant.refstring_table  KEY_ATTRS  = new constant.refstring_table();

        // Leaves each holder in whatever state its own no-argument constructor produces.
        public CLASS_INFO_T() {}

        // Runs the default constructor first so that every holder exists before assign writes into
        // it. Passing null gives the reset state produced by assign's null branch.
        public CLASS_INFO_T(CLASS_INFO_T other) {
            this();
            assign(other);
        }

        // Copies field by field into this record's existing holders rather than swapping in the
        // other record's objects, so the two records never share holder instances. How deep each
        // value is copied depends on that holder's own assign. A null source resets every field
        // instead of throwing.
        public void assign(CLASS_INFO_T other) {
            if (other == null) {
                // Each cast selects the assign overload that takes the holder's own type for the
                // null argument. In that way every scalar field is cleared to a typed null, one
                // line per field, all 25 scalars before the table.
                CLASS_ID.assign((Varchar2)null);
                NAME.assign((Varchar2)null);
                ENTITY_ID.assign((Varchar2)null);
                PARENT_ID.assign((Varchar2)null);
                BASE_ID.assign((Varchar2)null);
                BASE_CLASS_ID.assign((Varchar2)null);
                CLASS_REF.assign((Varchar2)null);
                KEY_ATTR.assign((Varchar2)null);
                METHOD_ID.assign((Varchar2)null);
                STATE_ID.assign((Varchar2)null);
                HAS_INSTANCES.assign((Varchar2)null);
                FLAGS.assign((Varchar2)null);
                INTERFACE.assign((Varchar2)null);
                DATA_SIZE.assign((Number)null);
                DATA_PRECISION.assign((Number)null);
                HASH_VALUE.assign((Number)null);
                KERNEL.assign((Boolean)null);
                HAS_TYPE.assign((Boolean)null);
                IS_ARRAY.assign((Boolean)null);
                HAS_ROW_ID.assign((Boolean)null);
                TEMP_TYPE.assign((Varchar2)null);
                PLP_IGNORE_READ_ONLY.assign((Boolean)null);
                STORAGE_GROUP.assign((Varchar2)null);
                HAS_COMPOSITE_ID.assign((Boolean)null);
                KEY_LIST.assign((Varchar2)null);
                // The table is not given a null; it receives a freshly built empty table. After a
                // null reset, KEY_ATTRS is therefore an empty table, not a null one, and code that
                // iterates it needs no null check.
                KEY_ATTRS.assign(new constant.refstring_table());
            } else {
                // Same field order as the annotation list and the declarations, so a field added
                // to the class must also be added to both branches here or it will be neither
                // copied nor reset.
                CLASS_ID.assign(other.CLASS_ID);
                NAME.assign(other.NAME);
                ENTITY_ID.assign(other.ENTITY_ID);
                PARENT_ID.assign(other.PARENT_ID);
                BASE_ID.assign(other.BASE_ID);
                BASE_CLASS_ID.assign(other.BASE_CLASS_ID);
                CLASS_REF.assign(other.CLASS_REF);
                KEY_ATTR.assign(other.KEY_ATTR);
                METHOD_ID.assign(other.METHOD_ID);
                STATE_ID.assign(other.STATE_ID);
                HAS_INSTANCES.assign(other.HAS_INSTANCES);
                FLAGS.assign(other.FLAGS);
                INTERFACE.assign(other.INTERFACE);
                DATA_SIZE.assign(other.DATA_SIZE);
                DATA_PRECISION.assign(other.DATA_PRECISION);
                HASH_VALUE.assign(other.HASH_VALUE);
                KERNEL.assign(other.KERNEL);
                HAS_TYPE.assign(other.HAS_TYPE);
                IS_ARRAY.assign(other.IS_ARRAY);
                HAS_ROW_ID.assign(other.HAS_ROW_ID);
                TEMP_TYPE.assign(other.TEMP_TYPE);
                PLP_IGNORE_READ_ONLY.assign(other.PLP_IGNORE_READ_ONLY);
                STORAGE_GROUP.assign(other.STORAGE_GROUP);
                HAS_COMPOSITE_ID.assign(other.HAS_COMPOSITE_ID);
                KEY_LIST.assign(other.KEY_LIST);
                // The table is copied through the table's own assign, so whether its elements are
                // shared with the source follows from that method.
                KEY_ATTRS.assign(other.KEY_ATTRS);
            }
        }

        // Builds a new record with the default constructor, then runs assign(this), giving a
        // record that owns separate holders. Assigning into the copy's holders later leaves this
        // record unchanged.
        @Override
        public CLASS_INFO_T copy() {
            CLASS_INFO_T cpy = new CLASS_INFO_T();
            cpy.assign(this);
            return cpy;
        }
    }

    /**
     * Record describing a class's table, with seven text holders and two Number holders. It
     * follows the same holder, assign and copy rules as CLASS_INFO_T but carries no metadata
     * annotations.
     */
    public static class TABLE_INFO_T implements Clonable<TABLE_INFO_T> {
        public final Varchar2  CLASS_ID  = new Varchar2();
        public final Varchar2  TABLE_NAME  = new Varchar2();
        public final Varchar2  PARAM_GROUP  = new Varchar2();
        public final Varchar2  FLAGS  = new Varchar2();
        public final Varchar2  LOG_TABLE  = new Varchar2();
        public final Varchar2  TABLE_OWNER  = new Varchar2();
        public final Varchar2  LOG_OWNER  = new Varchar2();
        public final Number  CACHED  = new Number();
        public final Number  DISTANCE  = new Number();

        public TABLE_INFO_T() {}

        public TABLE_INFO_T(TABLE_INFO_T other) {
            this();
            assign(other);
        }

        /**
         * A null source is handled differently from CLASS_INFO_T: the method calls itself with a
         * freshly built record, so each holder takes its default-constructed value instead of an
         * explicit typed null. Both approaches reset the record, and they give the same result
         * only if a new holder equals one assigned a typed null.
         */
        public void assign(TABLE_INFO_T other) {
            if (other == null) {
                // The new record is never null, so this inner call takes the else branch and the
                // recursion stops after exactly one level.
                assign(new TABLE_INFO_T());
            } else {
                CLASS_ID.assign(other.CLASS_ID);
                TABLE_NAME.assign(other.TABLE_NAME);
                PARAM_GROUP.assign(other.PARAM_GROUP);
                FLAGS.assign(other.FLAGS);
                LOG_TABLE.assign(other.LOG_TABLE);
                TABLE_OWNER.assign(other.TABLE_OWNER);
                LOG_OWNER.assign(other.LOG_OWNER);
                CACHED.assign(other.CACHED);
                DISTANCE.assign(other.DISTANCE);
            }
        }

        /**
         * Same copy pattern as CLASS_INFO_T: a new record, filled through assign(this), with
         * holders that are not shared with this one.
         */
        @Override
        public TABLE_INFO_T copy() {
            TABLE_INFO_T cpy = new TABLE_INFO_T();
            cpy.assign(this);
            return cpy;
        }
    }

    /**
     * Record describing an attribute, with six text holders and two Number holders, POSITION and
     * DISTANCE. It follows the same holder, assign and copy rules as TABLE_INFO_T.
     */
    public static class ATTR_INFO_T implements Clonable<ATTR_INFO_T> {
        public final Varchar2  CLASS_ID  = new Varchar2();
        public final Varchar2  ATTR_ID  = new Varchar2();
        public final Varchar2  SELF_CLASS_ID  = new Varchar2();
        public final Varchar2  NAME  = new Varchar2();
        public final Varchar2  METHOD_ID  = new Varchar2();
        public final Varchar2  FLAGS  = new Varchar2();
        public final Number  POSITION  = new Number();
        public final Number  DISTANCE  = new Number();

        public ATTR_INFO_T() {}

        public ATTR_INFO_T(ATTR_INFO_T other) {
            this();
            assign(other);
        }

        /**
         * Null resets through a single recursive assign from a fresh record, exactly as in
         * TABLE_INFO_T, and the field order matches the declarations.
         */
        public void assign(ATTR_INFO_T other) {
            if (other == null) {
                assign(new ATTR_INFO_T());
            } else {
                CLASS_ID.assign(other.CLASS_ID);
                ATTR_ID.assign(other.ATTR_ID);
                SELF_CLASS_ID.assign(other.SELF_CLASS_ID);
                NAME.assign(other.NAME);
                METHOD_ID.assign(other.METHOD_ID);
                FLAGS.assign(other.FLAGS);
                POSITION.assign(other.POSITION);
                DISTANCE.assign(other.DISTANCE);
            }
        }

        @Override
        public ATTR_INFO_T copy() {
            ATTR_INFO_T cpy = new ATTR_INFO_T();
            cpy.assign(this);
            return cpy;
        }
    }

    /**
     * Record describing a method, with 15 holders: 11 text, one Boolean (IS_ARRAY) and three
     * Number (FEATURES, PROPAGATE, SRC_ID). It follows the same holder, assign and copy rules as
     * TABLE_INFO_T.
     */
    public static class METHOD_INFO_T implements Clonable<METHOD_INFO_T> {
        public final Varchar2  ID  = new Varchar2();
        public final Varchar2  NAME  = new Varchar2();
        public final Varchar2  SNAME  = new Varchar2();
        public final Varchar2  EXT_ID  = new Varchar2();
        public final Varchar2  CLASS_ID  = new Varchar2();
        public final Varchar2  BASE_ID  = new Varchar2();
        public final Varchar2  FLAGS  = new Varchar2();
        public final Varchar2  RESULT_ID  = new Varchar2();
        public final Varchar2  INTERFACE  = new Varchar2();
        public final Boolean  IS_ARRAY  = new Boolean();
        public final Varchar2  CLASS_REF  = new Varchar2();
        public final Varchar2  PACKAGE  = new Varchar2();
        public final Number  FEATURES  = new Number();
        public final Number  PROPAGATE  = new Number();
        public final Number  SRC_ID  = new Number();

        public METHOD_INFO_T() {}

        public METHOD_INFO_T(METHOD_INFO_T other) {
            this();
            assign(other);
        }

        /**
         * A null source recurses once with a fresh record, so every one of the 15 holders returns
         * to its default-constructed state.
         */
        public void assign(METHOD_INFO_T other) {
            if (other == null) {
                assign(new METHOD_INFO_T());
            } else {
                ID.assign(other.ID);
                NAME.assign(other.NAME);
                SNAME.assign(other.SNAME);
                EXT_ID.assign(other.EXT_ID);
                CLASS_ID.assign(other.CLASS_ID);
                BASE_ID.assign(other.BASE_ID);
                FLAGS.assign(other.FLAGS);
                RESULT_ID.assign(other.RESULT_ID);
                INTERFACE.assign(other.INTERFACE);
                IS_ARRAY.assign(other.IS_ARRAY);
                CLASS_REF.assign(other.CLASS_REF);
                PACKAGE.assign(other.PACKAGE);
                FEATURES.assign(other.FEATURES);
                PROPAGATE.assign(other.PROPAGATE);
                SRC_ID.assign(other.SRC_ID);
            }
        }

        @Override
        public METHOD_INFO_T copy() {
            METHOD_INFO_T cpy = new METHOD_INFO_T();
            cpy.assign(this);
            return cpy;
        }
    }

    /**
     * Record describing a column, with 11 holders. FEATURES here is a Varchar2, while the field of
     * the same name in METHOD_INFO_T is a Number, so values cannot be moved between the two
     * records through a single assign.
     */
    public static class COLUMN_INFO_T implements Clonable<COLUMN_INFO_T> {
        public final Varchar2  CLASS_ID  = new Varchar2();
        public final Varchar2  TBL_NAME  = new Varchar2();
        public final Varchar2  COL_NAME  = new Varchar2();
        public final Varchar2  QUAL  = new Varchar2();
        public final Varchar2  SELF_CLASS_ID  = new Varchar2();
        public final Varchar2  BASE_ID  = new Varchar2();
        public final Varchar2  TARGET_ID  = new Varchar2();
        public final Varchar2  MAPPED_ID  = new Varchar2();
        public final Varchar2  FEATURES  = new Varchar2();
        public final Varchar2  FLAGS  = new Varchar2();
        public final Number  POSITION  = new Number();

        public COLUMN_INFO_T() {}

        public COLUMN_INFO_T(COLUMN_INFO_T other) {
            this();
            assign(other);
        }

        /**
         * Same null handling as the other unannotated records: one recursive assign from a fresh
         * record, then a field-by-field copy in declaration order.
         */
        public void assign(COLUMN_INFO_T other) {
            if (other == null) {
                assign(new COLUMN_INFO_T());
            } else {
                CLASS_ID.assign(other.CLASS_ID);
                TBL_NAME.assign(other.TBL_NAME);
                COL_NAME.assign(other.COL_NAME);
                QUAL.assign(other.QUAL);
                SELF_CLASS_ID.assign(other.SELF_CLASS_ID);
                BASE_ID.assign(other.BASE_ID);
                TARGET_ID.assign(other.TARGET_ID);
                MAPPED_ID.assign(other.MAPPED_ID);
                FEATURES.assign(other.FEATURES);
                FLAGS.assign(other.FLAGS);
                POSITION.assign(other.POSITION);
            }
        }

        @Override
        public COLUMN_INFO_T copy() {
            COLUMN_INFO_T cpy = new COLUMN_INFO_T();
            cpy.assign(this);
            return cpy;
        }
    }

    /**
     * char0 and grid_char are built the same way, each from chr(0), so they hold equal
     * one-character values while being two separate objects. As static finals they are shared by
     * every instance and thread. Because Varchar2 holders accept assign, writing into one of them
     * changes it for all users.
     */
    public static final Varchar2 char0 = standard.chr(new Number(0));
    public static final Varchar2 grid_char = standard.chr(new Number(0));
    /**
     * Shared text constant holding "1", with the same sharing rule as the two constants above.
     */
    public static final Varchar2 v9_flag = new Varchar2("1");

    /**
     * Appends between tables; two overloads differ only in the table type, StringTable or
     * DefstringTable. Unlike put_buf and get_buf, neither has shorter forms that fill defaults, so
     * callers must pass both Boolean flags.
     */
    public  void add_buf(final constant.StringTable p_text, final constant.StringTable p_buf, final Boolean _p_end, final Boolean _p_del) {
        throw new NotImplemented(getClass().getName());
    }

    public  void add_buf(final constant.DefstringTable p_text, final constant.DefstringTable p_buf, final Boolean _p_end, final Boolean _p_del) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Fills _p_end with TRUE and forwards to the three-argument DefstringTable overload, which
     * throws.
     */
    public  void put_buf(final Varchar2 p_text, final constant.DefstringTable p_buf) {
        put_buf(p_text, p_buf, Boolean.TRUE);
    }

    public  void put_buf(final Varchar2 p_text, final constant.DefstringTable p_buf, final Boolean _p_end) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * StringTable version of the defaulting put_buf: _p_end becomes TRUE, then the call is
     * forwarded to the throwing three-argument form.
     */
    public  void put_buf(final Varchar2 p_text, final constant.StringTable p_buf) {
        put_buf(p_text, p_buf, Boolean.TRUE);
    }

    public  void put_buf(final Varchar2 p_text, final constant.StringTable p_buf, final Boolean _p_end) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Start of a three-step chain, in which each step adds one default: p_end TRUE, then p_del
     * FALSE, then p_idx as a typed null Number. For example, get_buf(t, b) reaches the
     * five-argument overload as (t, b, TRUE, FALSE, null Number).
     */
    public  Number get_buf(final Varchar2 p_text, final constant.StringTable p_buf) {
        return get_buf(p_text, p_buf, Boolean.TRUE);
    }

    public  Number get_buf(final Varchar2 p_text, final constant.StringTable p_buf, final Boolean p_end) {
        return get_buf(p_text, p_buf, p_end, Boolean.FALSE);
    }

    public  Number get_buf(final Varchar2 p_text, final constant.StringTable p_buf, final Boolean p_end, final Boolean p_del) {
        return get_buf(p_text, p_buf, p_end, p_del, Null.toNumber());
    }

    /**
     * End of the StringTable get_buf chain; every shorter StringTable overload reaches this method
     * and throws here.
     */
    public  Number get_buf(final Varchar2 p_text, final constant.StringTable p_buf, final Boolean p_end, final Boolean p_del, final Number p_idx) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Same defaulting chain for DefstringTable buffers. Overload resolution picks the chain by the
     * static type of p_buf, so a StringTable never enters this chain.
     */
    public  Number get_buf(final Varchar2 p_text, final constant.DefstringTable p_buf) {
        return get_buf(p_text, p_buf, Boolean.TRUE);
    }

    public  Number get_buf(final Varchar2 p_text, final constant.DefstringTable p_buf, final Boolean p_end) {
        return get_buf(p_text, p_buf, p_end, Boolean.FALSE);
    }

    public  Number get_buf(final Varchar2 p_text, final constant.DefstringTable p_buf, final Boolean p_end, final Boolean p_del) {
        return get_buf(p_text, p_buf, p_end, p_del, Null.toNumber());
    }

    /**
     * End of the DefstringTable get_buf chain, reached by all three shorter DefstringTable forms.
     */
    public  Number get_buf(final Varchar2 p_text, final constant.DefstringTable p_buf, final Boolean p_end, final Boolean p_del, final Number p_idx) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * The replacement defaults to a typed null Varchar2, not an empty string, before forwarding to
     * the throwing three-argument form.
     */
    public  void replace_buf(final constant.DefstringTable p_buf, final Varchar2 p_search) {
        replace_buf(p_buf, p_search, Null.toVarchar2());
    }

    public  void replace_buf(final constant.DefstringTable p_buf, final Varchar2 p_search, final Varchar2 _p_replace) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * StringTable version: the same typed-null replacement default is forwarded to the StringTable
     * three-argument form.
     */
    public  void replace_buf(final constant.StringTable p_buf, final Varchar2 p_search) {
        replace_buf(p_buf, p_search, Null.toVarchar2());
    }

    public  void replace_buf(final constant.StringTable p_buf, final Varchar2 p_search, final Varchar2 _p_replace) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Takes both Number positions and the search text; the two overloads differ only in the
     * buffer's table type and return nothing.
     */
    public  void instr_buf(final Number p_idx, final Number p_pos, final constant.DefstringTable p_buf, final Varchar2 p_search) {
        throw new NotImplemented(getClass().getName());
    }

    public  void instr_buf(final Number p_idx, final Number p_pos, final constant.StringTable p_buf, final Varchar2 p_search) {
        throw new NotImplemented(getClass().getName());
    }

    public  void put_property(final Varchar2 p_string, final Varchar2 _p_property, final Varchar2 _p_value) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Unlike the other defaulting overloads here, which pass typed nulls built by Null, this one
     * passes a plain Java null for _p_property, so the two-argument form receives a null
     * reference.
     */
    public  Varchar2 extract_property(final Varchar2 p_string) { return extract_property(p_string, null); }

    public  Varchar2 extract_property(final Varchar2 p_string, final Varchar2 _p_property) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Fills _p_sql with a typed null Varchar2 and forwards to the throwing two-argument form.
     */
    public  Varchar2 class_base(final Varchar2 p_class_id) {
        return class_base(p_class_id, Null.toVarchar2());
    }

    public  Varchar2 class_base(final Varchar2 p_class_id, final Varchar2 _p_sql) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Takes a CLASS_INFO_T record as an argument, whereas getClassInfo below returns a new record.
     */
    public  Boolean class_exist(final Varchar2 p_class_id, final CLASS_INFO_T p_class_info) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 class_name(final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 class_parent(final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    public  Number class_size(final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * The name class_table covers two shapes: the returning one- and two-argument forms, and the
     * void three- and four-argument forms. This one forwards with p_self as a typed null Varchar2.
     */
    public  Varchar2 class_table(final Varchar2 p_class_id) {
        return class_table(p_class_id, Null.toVarchar2());
    }

    public  Varchar2 class_table(final Varchar2 p_class_id, final Varchar2 p_self) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Void form: fills p_self with a typed null Varchar2 and forwards to the four-argument
     * overload.
     */
    public  void class_table(final Varchar2 p_class_id, final Varchar2 p_table, final Varchar2 p_group) {
        class_table(p_class_id, p_table, p_group, Null.toVarchar2());
    }

    public  void class_table(final Varchar2 p_class_id, final Varchar2 p_table, final Varchar2 p_group, final Varchar2 p_self) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 class_target(final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    public  void correct_qual(final Varchar2 p_class_id, final Varchar2 p_qual) {
        throw new NotImplemented(getClass().getName());
    }

    public  void desc_method(final Varchar2 p_id, final METHOD_INFO_T p_method) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean field_exist(final Varchar2 p_qual, final Varchar2 p_class, final Boolean p_tbl) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean find_attr(final Varchar2 p_attr_id, final Varchar2 p_class_id, final ATTR_INFO_T p_attr, final CLASS_INFO_T p_dbtype) {
        throw new NotImplemented(getClass().getName());
    }

    public  void get_fields(final constant.varchar2_table p_quals, final constant.refstring_table p_types, final Varchar2 p_class, final Boolean _p_mode, final Number _p_self) {
        throw new NotImplemented(getClass().getName());
    }

    public  void get_partition(final Varchar2 p_name, final Number p_key, final Varchar2 p_class_id, final Number _p_position) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean has_collection_id(final Varchar2 p_class, final Boolean _p_self) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 has_partitions(final Varchar2 p_class) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean has_stringkey(final Varchar2 p_class) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean is_kernel(final Varchar2 p_id) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Fills _p_start with FALSE and forwards to the throwing three-argument form.
     */
    public  Boolean is_parent(final Varchar2 p_parent_class, final Varchar2 p_child_class) {
        return is_parent(p_parent_class, p_child_class, Boolean.FALSE);
    }

    public  Boolean is_parent(final Varchar2 p_parent_class, final Varchar2 p_child_class, final Boolean _p_start) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * The default for _p_class is a typed null Boolean, not FALSE, unlike the defaulting overloads
     * of is_parent and table_exist.
     */
    public  Boolean is_plp_ignore_read_only(final Varchar2 p_id) {
        return is_plp_ignore_read_only(p_id, Null.toBoolean());
    }

    public  Boolean is_plp_ignore_read_only(final Varchar2 p_id, final Boolean _p_class) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean method_exist(final Varchar2 p_sname, final METHOD_INFO_T p_method, final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean pk_is_rowid(final Varchar2 p_class) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean pk_is_composite(final Varchar2 p_class) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean pk_is_id(final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 plsql_exec_name(final Varchar2 p_method_id, final Varchar2 _p_validate) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean process_types_with_rowid() {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * First of four routines sharing one six-parameter list. qual_column and qual_column$1 return
     * nothing, while qual_column_f and qual_column$0 return a Boolean; the dollar sign is an
     * ordinary character in Java identifiers.
     */
    public  void qual_column(final Varchar2 p_class_id, final Varchar2 p_qual, final Varchar2 p_table, final Varchar2 p_column, final Varchar2 p_features, final Varchar2 p_mapped) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean qual_column_f(final Varchar2 p_class_id, final Varchar2 p_qual, final Varchar2 p_table, final Varchar2 p_column, final Varchar2 p_features, final Varchar2 p_mapped) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean qual_column$0(final Varchar2 p_class_id, final Varchar2 p_qual, final Varchar2 p_table, final Varchar2 p_column, final Varchar2 p_features, final Varchar2 _p_mapped) {
        throw new NotImplemented(getClass().getName());
    }

    public  void qual_column$1(final Varchar2 p_class_id, final Varchar2 p_qual, final Varchar2 p_table, final Varchar2 p_column, final Varchar2 p_features, final Varchar2 _p_mapped) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Fills the separator with a single space string and forwards to the throwing three-argument
     * form.
     */
    public  Varchar2 qual_name(final Varchar2 p_class_id, final Varchar2 p_qual) {
        return qual_name(p_class_id, p_qual, new Varchar2(" "));
    }

    public  Varchar2 qual_name(final Varchar2 p_class_id, final Varchar2 p_qual, final Varchar2 _p_separator) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 qualprop(final Varchar2 p_class_id, final Varchar2 p_qual, final Varchar2 p_elem_class, final Varchar2 p_elem_base_class, final Varchar2 p_elem_target_class, final Varchar2 p_elem_name, final Varchar2 p_separator) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 soft_replace(final Varchar2 str, final Varchar2 _str1, final Varchar2 _str2, final Varchar2 _symb) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Takes an index table, a value table and two Number bounds, and returns nothing.
     */
    public  void sorting(final constant.integer_table p_idx, final constant.integer_table p_vals, final Number p_left, final Number p_right) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Fills p_log_table with FALSE and forwards to the throwing three-argument form.
     */
    public  Boolean table_exist(final Varchar2 p_class_id, final TABLE_INFO_T p_table_info) {
        return table_exist(p_class_id, p_table_info, Boolean.FALSE);
    }

    public  Boolean table_exist(final Varchar2 p_class_id, final TABLE_INFO_T p_table_info, final Boolean p_log_table) {
        throw new NotImplemented(getClass().getName());
    }

    public  Varchar2 top_parent(final Varchar2 p_class) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean check_class_flags(final Varchar2 p_flag, final Boolean p_self) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Returns a CLASS_INFO_T instead of taking one as an argument the way class_exist does.
     */
    public  CLASS_INFO_T getClassInfo(final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    public  Boolean attr_exist(final Varchar2 p_attr_id, final CLASS_INFO_T p_dbtype, final Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    public  void get_key_fields(final constant.varchar2_table p_quals, final constant.refstring_table p_types, final Varchar2 p_class) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Returns the same table type that CLASS_INFO_T uses for its KEY_ATTRS field.
     */
    public  constant.refstring_table get_ckey_attrs(final Varchar2 class_id) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Forms a pair with set_string_list below; both work on a StringTable, and each takes a
     * one-character-style Varchar2 argument named _p_char.
     */
    public  Varchar2 get_string_list(final constant.StringTable p_tbl, final Number p_idx, final Varchar2 _p_char, final Varchar2 _p_dch) {
        throw new NotImplemented(getClass().getName());
    }

    public  void set_string_list(final Varchar2 p_list, final constant.StringTable p_tbl, final Boolean _p_clear, final Varchar2 _p_char) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Takes a single identifier and returns a Boolean, like is_kernel.
     */
    public  Boolean is_metadata(final Varchar2 p_id) {
        throw new NotImplemented(getClass().getName());
    }

}
