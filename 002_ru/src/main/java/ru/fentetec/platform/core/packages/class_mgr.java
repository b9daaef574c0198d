/*
 * Builds database object names for a classifier from its id, turns qualifiers into element access
 * paths, and holds the object and content type codes for classifier metadata. Each make_* method
 * joins a fixed prefix and/or suffix to the id and passes the result to make_valid_literal, which
 * calls replace_invalid_symbols so that listed punctuation, brackets, quotes and operator
 * characters become '#'. qual2elem uses the same replacement before it expands dots, and the dots
 * survive because '.' is not in the replaced set. The change-tracking and interface-building
 * methods raise NotImplemented, and their shorter overloads only fill in the trailing flag.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Библиотечные методы работы с метаданными классифкаторов
 */
public class class_mgr extends CorePackage {
    private static final long serialVersionUID = -8777885591236333535L;

    public class_mgr(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * Object and content type codes. Several dcot_/dcct_ pairs hold the same text (CLASSES,
     * CRITERIA, METHODS, SETTINGS, GUIDE_GROUPS, LRAW, PROCEDURES, REPORTVIEWS), so comparing by
     * value cannot tell the two families apart.
     */
    public static final Varchar2 dcot_classes = new Varchar2("CLASSES");
    public static final Varchar2 dcct_classes = new Varchar2("CLASSES");
    public static final Varchar2 dcct_class_tab_columns = new Varchar2("CLASS_TAB_COLUMNS");
    public static final Varchar2 dcot_class_attributes = new Varchar2("CLASS_ATTRIBUTES");
    public static final Varchar2 dcot_states = new Varchar2("STATES");
    public static final Varchar2 dcot_transitions = new Varchar2("TRANSITIONS");
    public static final Varchar2 dcot_indexes = new Varchar2("INDEXES");
    public static final Varchar2 dcot_constraints = new Varchar2("CONSTRAINTS");
    public static final Varchar2 dcot_triggers = new Varchar2("TRIGGERS");
    public static final Varchar2 dcot_criteria = new Varchar2("CRITERIA");
    public static final Varchar2 dcct_criteria = new Varchar2("CRITERIA");
    public static final Varchar2 dcct_criteria_columns = new Varchar2("CRITERIA_COLUMNS");
    public static final Varchar2 dcct_criteria_prints = new Varchar2("CRITERIA_PRINTS");
    public static final Varchar2 dcct_criteria_methods = new Varchar2("CRITERIA_METHODS");
    public static final Varchar2 dcot_methods = new Varchar2("METHODS");
    public static final Varchar2 dcct_controls = new Varchar2("CONTROLS");
    public static final Varchar2 dcct_method_parameters = new Varchar2("METHOD_PARAMETERS");
    public static final Varchar2 dcct_methods = new Varchar2("METHODS");
    public static final Varchar2 dcct_method_variables = new Varchar2("METHOD_VARIABLES");
    public static final Varchar2 dcct_sources = new Varchar2("SOURCES");
    public static final Varchar2 dcot_profiles = new Varchar2("PROFILES");
    public static final Varchar2 dcot_settings = new Varchar2("SETTINGS");
    public static final Varchar2 dcct_settings = new Varchar2("SETTINGS");
    public static final Varchar2 dcot_guide_groups = new Varchar2("GUIDE_GROUPS");
    public static final Varchar2 dcct_guide_groups = new Varchar2("GUIDE_GROUPS");
    public static final Varchar2 dcot_topics = new Varchar2("TOPICS");
    /**
     * This code does not follow the field-name pattern: dcct_topic_description holds just
     * DESCRIPTION.
     */
    public static final Varchar2 dcct_topic_description = new Varchar2("DESCRIPTION");
    public static final Varchar2 dcot_lraw = new Varchar2("LRAW");
    public static final Varchar2 dcct_lraw = new Varchar2("LRAW");
    public static final Varchar2 dcot_procedures = new Varchar2("PROCEDURES");
    public static final Varchar2 dcct_procedures = new Varchar2("PROCEDURES");
    public static final Varchar2 dcot_reportviews = new Varchar2("REPORTVIEWS");
    public static final Varchar2 dcct_reportviews = new Varchar2("REPORTVIEWS");

    /**
     * Возвращает имя интерфейсного пакета
     */
    public Varchar2 interface_package(Varchar2 p_class_id) {
        // Example: id ACC-1 gives Z#ACC-1#INTERFACE, and the hyphen is then translated to '#',
        // which yields Z#ACC#1#INTERFACE.
        return make_valid_literal(new Varchar2("Z#").concat(p_class_id).concat(new Varchar2("#INTERFACE")));
    }

    /**
     * Возвращает имя объектного типа для классификатора
     */
    public Varchar2 make_otype_name(Varchar2 p_class_id) {
        return make_valid_literal(new Varchar2("Z#").concat(p_class_id).concat(new Varchar2("#TYPE")));
    }

    /**
     * Возвращает имя PL/SQL-таблицы для классификатора
     */
    public Varchar2 make_plsql_table_name(Varchar2 p_class_id) {
        // Prefix-only form: id ACC gives TABLE#ACC. The '#' already in the prefix is kept because
        // '#' is not in the translated set.
        return make_valid_literal(new Varchar2("TABLE#").concat(p_class_id));
    }

    /**
     * Возвращает имя табличного типа
     */
    public Varchar2 make_otype_table(Varchar2 p_class_id) {
        // The shape differs from make_plsql_table_name: Z#ACC#TABLE versus TABLE#ACC. The first
        // characters Z and T differ, so the two names for one id never coincide.
        return make_valid_literal(new Varchar2("Z#").concat(p_class_id).concat(new Varchar2("#TABLE")));
    }

    /**
     * Возвращает имя записи строки таблицы для классификатора
     */
    public Varchar2 make_table_rowname(Varchar2 p_class_id) {
        // The TBLROW#, CLSTBL# and CLSROW# prefixes keep the table-row, nested-record-set and
        // class-row names apart for the same id.
        return make_valid_literal(new Varchar2("TBLROW#").concat(p_class_id));
    }

    /**
     * Возвращает имя набора вложенных записей для классификатора.
     */
    public Varchar2 make_record_tables(Varchar2 p_class_id) {
        return make_valid_literal(new Varchar2("CLSTBL#").concat(p_class_id));
    }

    /**
     * Возвращает имя записи для классификатора
     */
    public Varchar2 make_class_rowname(Varchar2 p_class_id) {
        return make_valid_literal(new Varchar2("CLSROW#").concat(p_class_id));
    }

    public Varchar2 make_valid_literal(Varchar2 p_name) {
        // Here validity means only the character replacement done by replace_invalid_symbols;
        // nothing else about the name is changed.
        return replace_invalid_symbols(p_name);
    }

    /**
     * Пропустить изменения
     */
    public void skip_changes(Varchar2 p_obj_type, Varchar2 p_change_type) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Преобразует квалификатор в имя элемента
     */
    public Varchar2 qual2elem(Varchar2 qual){
        // Delegates with a null variable name as the prefix.
        return qual2elem(qual,Null.toVarchar2());
    }  
    public Varchar2 qual2elem(Varchar2 qual,Varchar2 varname){
        // A qualifier that is null or only trailing blanks returns the variable name unchanged,
        // with no .A# added.
        if (qual.rtrim().isNull_booleanValue()) {
            return varname;
        }
        // Invalid characters become '#' first, then each dot becomes .A#, so every path segment
        // gets the A# prefix. Example: varname V and qualifier ADDR.CITY give V.A#ADDR.A#CITY.
        return varname.concat(".A#").concat(standard.replace(replace_invalid_symbols(qual),new Varchar2("."),new Varchar2(".A#")));
    }
    
    /**
     * Заменить все недопустимые символы в имени на "#"
     */
    public Varchar2 replace_invalid_symbols(Varchar2 p_name) {
        // Characters from the first list are translated to '#'. Characters not in it, such as
        // letters, digits, '.', '_' and '#', are kept, and qual2elem relies on that when it splits
        // on dots.
        return standard.translate(p_name, new Varchar2("@&->[]{}()%?!|/\\^~`''\",:;<+=* "), new Varchar2("#############################"));
    }

    /**
     * Собрать интерфейс
     */
    public Varchar2 build_interface(Varchar2 p_class_id) {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Записать изменения
     */
    public void write_changes(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type, ru.fentetec.platform.core.runtime.type.Boolean _adeleting) {
        throw new NotImplemented(getClass().getName());
    }
    public void write_changes(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type) {
        // Passes a plain Java null, not a Null-typed Boolean, as the deleting flag.
        write_changes(aobj_type, aobj_id, achange_type, null);
    }

    /**
     * Проверить доступ к изменениям
     */
    public void check_changes_access(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type, ru.fentetec.platform.core.runtime.type.Boolean _acheck) {
        throw new NotImplemented(getClass().getName());
    }
    public void check_changes_access(Varchar2 aobj_type, Varchar2 aobj_id, Varchar2 achange_type) {
        // Same defaulting as write_changes: the check flag is a plain Java null.
        check_changes_access(aobj_type, aobj_id, achange_type, null);
    }
}
