/*
 * Resolves dot-separated qualifiers against metamodel classes, leaving the resolution itself to
 * the lib package. qualprop_ext strips a leading %THIS%, %SYSTEM%, %PARAM% or %VAR% prefix and
 * turns it into a starting class id, finding method parameters and variables through
 * MetamodelDataAccess. It then hands the rest to qualprop, which turns a lib error text into an
 * exception. Results come back through Varchar2 out-parameters filled by assign, so callers must
 * pass existing objects. qual_reference_check builds on qual_prop_ext to find the first prefix of
 * a qualifier that ends at a REFERENCE element.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodParameter;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodVariable;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class types extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 1L;

    /**
     * Возвращает для заданного класса класс квалификатора qual.
     *
     * В случае, если после разрешения квалификатора получена структура,
     * функция возвращает null.
     */
    public static Varchar2 getqualt(Varchar2 p_class_id, Varchar2 p_qual) {
        // A null qualifier becomes a single space before lib.qual_base. A null result is reported
        // through message.err with code -20999, and if err returns, the null is passed back.
        Varchar2 v_class = Packages.lib().qual_base(p_class_id, standard.nvl(p_qual, " "));

        if (v_class.isNull_booleanValue()) {
            Packages.message().err(Integer.valueOf(-20999), "CLS", "BAD_QUALIFIER", p_qual.getValue(),
                    p_class_id.getValue());
        } else if (v_class.eq("STRUCTURE").booleanValue()) {
            return Null.toVarchar2();
        }

        return v_class;
    }

    /**
     * Возвращает для заданного класса класс квалификатора qual.
     *
     * В случае, если после разрешения квалификатора получена структура,
     * функция возвращает null.
     */
    public static Varchar2 getqualc(Varchar2 p_class_id, Varchar2 p_qual) {
        // Same flow as getqualt, but resolution goes through lib.qual_class.
        Varchar2 v_class = Packages.lib().qual_class(p_class_id, standard.nvl(p_qual, " "));

        if (v_class.isNull_booleanValue()) {
            Packages.message().err(Integer.valueOf(-20999), "CLS", "BAD_QUALIFIER", p_qual.getValue(),
                    p_class_id.getValue());
        } else if (v_class.eq("STRUCTURE").booleanValue()) {
            return Null.toVarchar2();
        }

        return v_class;
    }

    /**
     * Выполняет разрешение имени класса с применением указанного
     * квалификатора
     */
    public static Varchar2 qual_name(Varchar2 p_class_id, Varchar2 p_qual, Varchar2 p_separator) {
        return Packages.lib().qual_name(p_class_id, p_qual, p_separator);
    }

    /**
     * Выполняет разрешение имени класса с применением указанного
     * квалификатора
     */
    public static Varchar2 qual_name(Varchar2 p_class_id, Varchar2 p_qual) {
        // The default separator is a single space.
        return qual_name(p_class_id, p_qual, new Varchar2(" "));
    }

    /**
     * Возвращает атрибуты элемента указанного квалификатора.
     */
    public static void qualprop_ext(Varchar2 p_method_id, Varchar2 p_class_id,
                                    Varchar2 p_qual,
                                    Varchar2 p_elem_class,
                                    Varchar2 p_elem_base_class,
                                    Varchar2 p_elem_target_class,
                                    Varchar2 p_elem_name,
                                    Varchar2 p_separator) {

        // A null separator defaults to a single space, the same default qualprop applies.
        if (p_separator == null) {
            p_separator = new Varchar2(" ");
        }

        Varchar2 v_class_id = new Varchar2();
        Varchar2 v_qual = new Varchar2();

        v_qual.assign(p_qual);

        // Prefixes are matched with 1-based substr. %THIS% is 6 characters, so the rest starts at
        // 7; %SYSTEM% is 8, so the rest starts at 9.
        if (v_qual.substr(1, 6).eq("%THIS%").booleanValue()) {
            v_class_id.assign(p_class_id);
            v_qual.assign(v_qual.substr(7));
        } else if (v_qual.substr(1, 8).eq("%SYSTEM%").booleanValue()) {
            v_class_id.assign("SYSTEM");
            v_qual.assign(v_qual.substr(9));
        } else if (v_qual.substr(1, 7).eq("%PARAM%").booleanValue()) {
            // Parameter and variable prefixes need a method id. A null, SQL-null or empty id
            // raises NoDataFoundException, as does a missing method or parameter.
            if (p_method_id == null || p_method_id.getValue() == null || p_method_id.isEmptyString()) {
                throw new NoDataFoundException();
            }
            v_qual.assign(v_qual.substr(8));

            // The first character of the remainder is skipped, and the next dot is searched from
            // position 2; with no further dot, p becomes length+1, so the name runs to the end.
            // Example: %PARAM%.AMT.SUM leaves .AMT.SUM, p is 5, the short name is AMT and the
            // qualifier continues as SUM.
            ru.fentetec.platform.core.runtime.type.Number p = v_qual.instr(".", 2);

            if (p.eq(0).booleanValue()) {
                p = v_qual.length().add(1);
            }

            Varchar2 v_par_sn = v_qual.substr(new ru.fentetec.platform.core.runtime.type.Number(2),
                    p.subtract(2));

            MetaMethod metaMethod = MetamodelDataAccess.getInstance().getMethodById(p_method_id.getValue());
            if (metaMethod == null) {
                throw new NoDataFoundException();
            }
            MetaMethodParameter metaParameter = metaMethod.getParameterByShortName(v_par_sn.getValue());

            if (metaParameter == null) {
                throw new NoDataFoundException();
            }
            // The parameter's type class becomes the starting class, and the parameter's name is
            // written to p_elem_name before qualprop runs on the rest.
            v_class_id.assign(metaParameter.getTypeClass().getId());
            p_elem_name.assign(metaParameter.getName());
            v_qual.assign(v_qual.substr(p.add(1)));

        } else if (v_qual.substr(1, 5).eq("%VAR%").booleanValue()) {
            if (p_method_id == null || p_method_id.getValue() == null || p_method_id.isEmptyString()) {
                throw new NoDataFoundException();
            }
            v_qual.assign(v_qual.substr(6));

            ru.fentetec.platform.core.runtime.type.Number p = v_qual.instr(".", 2);

            if (p.eq(0).booleanValue()) {
                p = v_qual.length().add(1);
            }

            Varchar2 v_var_sn = v_qual.substr(new ru.fentetec.platform.core.runtime.type.Number(2),
                    p.subtract(2));
            MetaMethod metaMethod = MetamodelDataAccess.getInstance().getMethodById(p_method_id.getValue());
            if (metaMethod == null) {
                throw new NoDataFoundException();
            }

            MetaMethodVariable metaVariable = metaMethod.getVariableByShortName(v_var_sn.getValue());
            if (metaVariable == null) {
                throw new NoDataFoundException();
            }
            v_class_id.assign(metaVariable.getTypeClass().getId());
            p_elem_name.assign(metaVariable.getName());
            v_qual.assign(v_qual.substr(p.add(1)));
        } else {
            // With no known prefix, the whole qualifier is resolved from p_class_id.
            v_class_id.assign(p_class_id);
        }
        // Note the argument order: qualprop takes target class before name.
        types.qualprop(v_class_id, v_qual, p_elem_class, p_elem_base_class,
                p_elem_target_class, p_elem_name, p_separator);
    }

    /**
     * Возвращает атрибуты элемента указанного квалификатора.
     */
    public static void qualprop_ext(Varchar2 p_method_id, Varchar2 p_class_id,
                                    Varchar2 p_qual,
                                    Varchar2 p_elem_class,
                                    Varchar2 p_elem_base_class,
                                    Varchar2 p_elem_target_class,
                                    Varchar2 p_elem_name) {
        qualprop_ext(p_method_id, p_class_id, p_qual,
                p_elem_class,
                p_elem_base_class,
                p_elem_target_class,
                p_elem_name, null);
    }

    /**
     * Возвращает атрибуты элемента указанного квалификатора.
     */
    public static void qual_prop_ext(Varchar2 p_method_id, Varchar2 p_class_id,
                                     Varchar2 p_qual,
                                     Varchar2 p_elem_class,
                                     Varchar2 p_elem_base_class,
                                     Varchar2 p_elem_name) {
        Varchar2 v_cls = new Varchar2();
        // Uses a single backslash as separator (the Java literal "\\") and drops the target class
        // into a local.
        types.qualprop_ext(p_method_id, p_class_id, p_qual,
                p_elem_class, p_elem_base_class, v_cls,
                p_elem_name, new Varchar2("\\"));
    }

    /**
     * Возвращает атрибуты элемента указанного квалификатора.
     */
    public static void qualprop(Varchar2 p_class_id, Varchar2 p_qual,
                                Varchar2 p_elem_class,
                                Varchar2 p_elem_base_class,
                                Varchar2 p_elem_target_class,
                                Varchar2 p_elem_name,
                                Varchar2 p_separator) {

        if (p_separator == null) {
            p_separator = new Varchar2(" ");
        }

        Varchar2 v_err = new Varchar2();

        // lib.qualprop fills the out-parameters and returns error text. Any non-null text becomes
        // a CoreRuntimeException with code -20999 carrying that text.
        v_err.assign(Packages.lib().qualprop(p_class_id, p_qual, p_elem_class,
                p_elem_base_class,
                p_elem_target_class,
                p_elem_name, p_separator));
        if (!v_err.isNull_booleanValue()) {
            throw new CoreRuntimeException("types.qualprop call", -20999, v_err.getValue());
        }
    }

    /**
     * Возвращает атрибуты элемента указанного квалификатора.
     */
    public static void qualprop(Varchar2 p_class_id, Varchar2 p_qual,
                                Varchar2 p_elem_class,
                                Varchar2 p_elem_base_class,
                                Varchar2 p_elem_target_class,
                                Varchar2 p_elem_name) {

        qualprop(p_class_id, p_qual, p_elem_class, p_elem_base_class, p_elem_target_class, p_elem_name, null);
    }

    /**
     * Возвращает атрибуты элемента указанного квалификатора.
     */
    public static void qual_prop(Varchar2 p_class_id, Varchar2 p_qual,
                                 Varchar2 p_elem_class,
                                 Varchar2 p_elem_base_class,
                                 Varchar2 p_elem_name) {
        Varchar2 v_cls = new Varchar2();
        // Like qual_prop_ext, this uses a backslash separator and discards the target class.
        types.qualprop(p_class_id, p_qual, p_elem_class,
                p_elem_base_class, v_cls, p_elem_name, new Varchar2("\\"));
    }

    public static void qual_reference_check(Varchar2 method_id, Varchar2 class_id,
                                            Varchar2 qual,
                                            Varchar2 ref_class_id,
                                            ru.fentetec.platform.core.runtime.type.Number ref_delimiter_pos) {

        Varchar2 elem_class = Null.toVarchar2();
        Varchar2 elem_base_class = Null.toVarchar2();
        Varchar2 elem_name = Null.toVarchar2();
        // Resolving the whole qualifier first makes an invalid qualifier raise before any prefix
        // is checked.
        types.qual_prop_ext(method_id, class_id, qual, elem_class, elem_base_class, elem_name);

        ru.fentetec.platform.core.runtime.type.Number ret = ru.fentetec.platform.core.runtime.type.Number.ZERO();

        // The scan starts two characters after the first "%."; when there is none and instr gives
        // 0, it starts at position 2. For %THIS%.A.B the pair sits at 6, so dots are searched from
        // 8.
        ru.fentetec.platform.core.runtime.type.Number pos = qual
                .instr("%.");

        if (pos.ge(0).booleanValue()) {
            pos.assign(pos.add(2));
        }

        // Each dot found closes a prefix that is resolved on its own. The loop stops at the first
        // prefix whose base class is REFERENCE, recording that dot's position, or when no dot
        // remains. For %THIS%.A.B it tries %THIS%.A (dot at 9), then finds no dot after 10 and
        // ends.
        while (ret.eq(0).booleanValue() && pos.gt(0).booleanValue()) {
            pos = qual.instr(".",
                    pos.getIntValue());
            if (pos.gt(0).booleanValue()) {
                types.qual_prop_ext(
                        method_id, class_id, qual.substr(ru.fentetec.platform.core.runtime.type.Number.ONE(),
                                pos.subtract(1)),
                        elem_class, elem_base_class, elem_name);
                if (elem_base_class.eq("REFERENCE").booleanValue()) {
                    ret.assign(pos);
                }
                pos.assign(pos.add(1));
            }
        }

        // ref_delimiter_pos is 0 when no reference prefix exists, and ref_class_id is then left
        // untouched.
        ref_delimiter_pos.assign(ret);

        if (ret.gt(0).booleanValue()) {
            // elem_class still holds the class of the reference prefix, since the loop ends right
            // after finding it; the id of that class's target class is returned.
            MetaClass metaClass = MetamodelDataAccess.getInstance().getClassById(elem_class.getValue());
            MetaClass targetClass = metaClass.getTargetClass();
            ref_class_id.assign(targetClass.getId());
        }
    }

    @Override
    public void initialize() {
    }
}
