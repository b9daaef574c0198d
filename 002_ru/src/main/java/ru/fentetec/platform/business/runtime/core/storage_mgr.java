/*
 * Maps metamodel class ids to generated entity class names, and database tables back to class ids,
 * and keeps storage settings in package fields. All class-name lookups share one static stop list,
 * loaded once through a service found by ServiceUtils; it decides whether underscores in a class
 * id are escaped. getDbClass and getDbClassRef first try the name that follows the stop list, then
 * fall back to the unescaped form. Storage parameters also come from that service, while
 * table-to-class resolution reads the metamodel through MetamodelDataAccess. prt_actual holds the
 * session's partition flag only after initialize has run.
 */
package ru.fentetec.platform.business.runtime.core;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ReflectionUtils;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.hibernate.SpecialEntity;

public class storage_mgr extends ru.fentetec.platform.core.packages.storage_mgr {

    private static final long serialVersionUID = 1L;

    /**
     * Backend found at runtime. It supplies the stop list of class ids whose entity names are
     * built with escapeUnderscore false, and storage parameters by group and name.
     */
    public interface Service {
        Map<String, String> getStopListClasses() throws SQLException;

        Varchar2 get_storage_parameter(Varchar2 p_group, Varchar2 p_name);
    }

    private static class ServiceHolder {
        /**
         * The holder class defers the service lookup until INSTANCE is first read. JVM class
         * initialization runs that lookup once, so every static method shares the same instance.
         */
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    public final ru.fentetec.platform.core.runtime.type.Boolean verbose = new ru.fentetec.platform.core.runtime.type.Boolean(false);
    public final ru.fentetec.platform.core.runtime.type.Boolean v8_flag = new ru.fentetec.platform.core.runtime.type.Boolean(true);
    public final ru.fentetec.platform.core.runtime.type.Boolean v9_flag = new ru.fentetec.platform.core.runtime.type.Boolean(true);
    public final ru.fentetec.platform.core.runtime.type.Boolean v10_flag = new ru.fentetec.platform.core.runtime.type.Boolean(true);
    public final ru.fentetec.platform.core.runtime.type.Number max_string = new ru.fentetec.platform.core.runtime.type.Number(4000);
    public final ru.fentetec.platform.core.runtime.type.Number max_nstring = new ru.fentetec.platform.core.runtime.type.Number(2000);
    public final ru.fentetec.platform.core.runtime.type.Boolean use_context = new ru.fentetec.platform.core.runtime.type.Boolean(
            true);
    public final ru.fentetec.platform.core.runtime.type.Boolean use_orascn = new ru.fentetec.platform.core.runtime.type.Boolean(
            false);
    /**
     * Shared by all instances, and null means not yet loaded. getDbClassName reads it without
     * locking; it is written only under the class lock in fillStopList.
     */
    private static Map<String, String> stopList = null;


    public storage_mgr() {
        super(new CorePackageProviderImpl());
    }

    public final ru.fentetec.platform.core.runtime.type.Boolean prt_actual = new ru.fentetec.platform.core.runtime.type.Boolean();

    public Varchar2 pipe_name = new Varchar2();

    @Override
    public void initialize() {
        // Reads the ACTUAL_PARTITIONS item from the session context group named after the database
        // owner plus _KEYS (owner X gives group X_KEYS). The value is copied into the existing
        // prt_actual object rather than replacing the field.
        this.prt_actual.assign(SessionContext.get().getContextItemFlag(
                GlobalSettings.get().getDbOwnerName() + "_KEYS",
                "ACTUAL_PARTITIONS"));
    }

    @Override
    public ru.fentetec.platform.core.runtime.type.Boolean get$use_context() {
        return use_context;
    }


    @Override
    public Varchar2 view_col2obj_name(Varchar2 p_class_id,
                                      Varchar2 p_part) {

        // A null class id gives an empty suffix, so the candidate name is just the prefix.
        String classId = "";

        if (p_class_id != null) {
            classId = p_class_id.getValue();
        }

        // Only a part equal to "1" selects the VW_C2P_ prefix; null or any other value gives
        // VW_C2O_. For class id ACCOUNT and part 1 the candidate is VW_C2P_ACCOUNT, which
        // class_mgr.make_valid_literal then adjusts.
        if (p_part != null && p_part.eq("1").booleanValue()) {
            return Context.getPackage(class_mgr.class).
                    make_valid_literal(new Varchar2("VW_C2P_" + classId));

        } else {
            return Context.getPackage(class_mgr.class).
                    make_valid_literal(new Varchar2("VW_C2O_" + classId));
        }
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends SpecialEntity> getDbClass(String classId) throws ClassNotFoundException {
        // First tries the name whose underscore escaping follows the stop list; if that load
        // throws anything, it retries with underscores unescaped. A ClassNotFoundException from
        // the retry reaches the caller. For a stop-listed id both attempts use the same name.
        try {
            return (Class<? extends SpecialEntity>) ReflectionUtils.classForName(storage_mgr.getDbClassName(classId));
        } catch (Exception ignore) {
            return (Class<? extends SpecialEntity>) ReflectionUtils.classForName(storage_mgr.getDbClassName(classId,
                    false));
        }
    }

    public static Class<?> getDbClassRef(String classId) throws ClassNotFoundException {
        // Same two-step lookup as getDbClass, applied to the entity's nested Ref class.
        try {
            return ReflectionUtils.classForName(storage_mgr.getDbClassRefName(classId));
        } catch (Exception ignore) {
            return ReflectionUtils.classForName(storage_mgr.getDbClassRefName(classId, false));
        }
    }


    public static String getDbClassName(String classId) {
        // This check is unsynchronized, but the synchronized fillStopList checks again, so
        // concurrent first calls still load the list once.
        if (stopList == null) {
            fillStopList();
        }
        // Ids found in the stop list are built with escapeUnderscore false; every other id uses
        // true.
        return getDbClassName(classId, !stopList.containsKey(classId));
    }

    /**
     * An empty map is assigned before the service call. If that call throws SQLException, the list
     * stays empty and non-null: every id then counts as not stop-listed, and no reload is tried
     * later.
     */
    public synchronized static void fillStopList() {
        if (stopList == null) {
            stopList = new HashMap<>();
            try {
                stopList = getStopListClasses();
            } catch (SQLException ignore) {
            }
        }
    }

    private static Map<String, String> getStopListClasses() throws SQLException {
        return ServiceHolder.INSTANCE.getStopListClasses();
    }

    public static String getDbClassName(String classId, boolean escapeUnderscore) {
        // The result is the model package, a dot, and the entity name derived from the class id,
        // passed through escapeMemberName.
        return Context.getModelPackage()
                + '.'
                + StringLibrary.escapeMemberName(StringLibrary.makeEntityName(classId, escapeUnderscore)
                , true
        );
    }

    public static String getDbClassRefName(String classId) {
        // Appends $ plus Ref's simple name, the binary-name form that class loading by name uses
        // for a nested class.
        return getDbClassName(classId) + '$' + Ref.class.getSimpleName();
    }

    public static String getDbClassRefName(String classId, boolean escapeUnderscore) {
        return getDbClassName(classId, escapeUnderscore) + '$' + Ref.class.getSimpleName();
    }

    public static Varchar2 get_storage_parameter(Varchar2 p_group, Varchar2 p_name) {
        return ServiceHolder.INSTANCE.get_storage_parameter(p_group, p_name);
    }

    @Override
    public Varchar2 table2class(Varchar2 tableName) {
        // A null reference, a SQL null and an empty string all return SQL null without touching
        // the metamodel.
        if (tableName == null || tableName.isNull_booleanValue() || tableName.isEmptyString()) {
            return Null.toVarchar2();
        }
        // A table not registered in the metamodel also gives SQL null; otherwise the owning class
        // id is returned.
        MetaClassTable tbl = MetamodelDataAccess.getInstance().getIdByClassTable(tableName.toString());
        if (tbl == null) {
            return Null.toVarchar2();
        }
        return new Varchar2(tbl.getOwnerClassId());
    }

    public void update_class_storage(Varchar2 p_class_id,
                                     ru.fentetec.platform.core.runtime.type.Boolean _p_verbose,
                                     Varchar2 _p_pipe_name,
                                     ru.fentetec.platform.core.runtime.type.Boolean _p_self_only,
                                     ru.fentetec.platform.core.runtime.type.Boolean _p_build,
                                     ru.fentetec.platform.core.runtime.type.Boolean _p_delayed_actions_mode,
                                     ru.fentetec.platform.core.runtime.type.Boolean _p_build_sys_views) {

        ru.fentetec.platform.core.runtime.type.Boolean p_verbose = _p_verbose != null ? _p_verbose
                : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        Varchar2 p_pipe_name = _p_pipe_name != null ? _p_pipe_name : new Varchar2("DEBUG");
        ru.fentetec.platform.core.runtime.type.Boolean p_self_only = _p_self_only != null ? _p_self_only
                : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        ru.fentetec.platform.core.runtime.type.Boolean p_build = _p_build != null ? _p_build
                : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        ru.fentetec.platform.core.runtime.type.Boolean p_delayed_actions_mode = _p_delayed_actions_mode != null ? _p_delayed_actions_mode
                : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        ru.fentetec.platform.core.runtime.type.Boolean p_build_sys_views = _p_build_sys_views != null ? _p_build_sys_views
                : new ru.fentetec.platform.core.runtime.type.Boolean(true);

        throw new RuntimeException("Not implemented");
    }

    public Varchar2 is_kernel(Varchar2 p_class) {
        throw new RuntimeException("Not implemented");
    }


    public ru.fentetec.platform.core.runtime.type.Boolean needs_collection_id(Varchar2 class_id_,
                                                                         ru.fentetec.platform.core.runtime.type.Boolean _p_self,
                                                                         ru.fentetec.platform.core.runtime.type.Boolean _p_temp) {
        ru.fentetec.platform.core.runtime.type.Boolean p_self = _p_self != null ? _p_self
                : new ru.fentetec.platform.core.runtime.type.Boolean(true);

        ru.fentetec.platform.core.runtime.type.Boolean p_temp = _p_temp != null ? _p_temp
                : new ru.fentetec.platform.core.runtime.type.Boolean(true);

        throw new RuntimeException("Not implemented");
    }

    public Varchar2 is_partitioned(Varchar2 class_id) {
        throw new RuntimeException("Not implemented");
    }

    public Varchar2 is_temporary(Varchar2 p_class, Varchar2 p_type) {
        throw new RuntimeException("Not implemented");
    }

    public Varchar2 class2table(Varchar2 p_class,
                                Varchar2 _p_arch,
                                Varchar2 _p_schema) {

        Varchar2 p_arch = _p_arch != null ? _p_arch : Null.toVarchar2();

        Varchar2 p_schema = _p_schema != null ? _p_schema : Null.toVarchar2();

        throw new RuntimeException("Not implemented");
    }
}
