/*
 * Option and licence checks for the business runtime. Most methods forward to a Service
 * implementation that ServiceUtils.lookup supplies through a holder class. A few compute their
 * answer here instead: option_enabled asks SystemOptions, and get_limit lets a session
 * user-context value override the licence manager. run_option executes dynamic code, and
 * is_api_denied combines a sys_context entry with a metamodel lookup. The OPTION class carries the
 * three strings that get_option returns, and the check_value and get_lic_status overloads only
 * fill in FALSE defaults.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.dynamic.DynamicPLP;
import ru.fentetec.platform.business.runtime.dynamic.DynamicPLPImpl;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.dao.SystemOptions;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class opt_mgr extends ru.fentetec.platform.core.packages.opt_mgr {
    private static final long serialVersionUID = 1L;

    /**
     * Holder idiom: the lookup runs when ServiceHolder is first touched, which is the first
     * forwarding call, not when opt_mgr itself is loaded.
     */
    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    /**
     * Mutable holder for three option strings; the constructor and setters store values as given,
     * with no checks or copying.
     */
    public static class OPTION {
        private String get_sql;

        private String status;

        private String lic_status;

        public OPTION(String get_sql, String status, String lic_status) {
            this.get_sql = get_sql;
            this.status = status;
            this.lic_status = lic_status;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getGet_sql() {
            return get_sql;
        }

        public void setGet_sql(String get_sql) {
            this.get_sql = get_sql;
        }

        public String getLic_status() {
            return lic_status;
        }

        public void setLic_status(String lic_status) {
            this.lic_status = lic_status;
        }
    }

    /**
     * sys_context namespace built once at class initialisation by appending "_OPTIONS" to the
     * installation owner, so an owner OWNER gives OWNER_OPTIONS; Packages.inst_info() must already
     * be usable when opt_mgr is first loaded.
     */
    private static final Varchar2 option_context = Packages.inst_info().owner().concat("_OPTIONS");

    public opt_mgr() {
        super(new CorePackageProviderImpl());
    }

    @Override
    public Boolean option_enabled(Varchar2 p_id) {
        // p_id must not be null because its Java string is read directly; the answer comes
        // straight from the SystemOptions singleton.
        return Boolean.valueOf(SystemOptions.getInstance().checkOptionEnabled(p_id.getValue()));
    }

    public void stop_job() {
        ServiceHolder.INSTANCE.stop_job();
    }

    public Varchar2 check_value(Varchar2 p_id, Boolean p_force, Boolean p_sys_only) {
        return ServiceHolder.INSTANCE.check_value(p_id, p_force, p_sys_only);
    }

    public Varchar2 check_value(Varchar2 p_id, Boolean p_force) {
        return check_value(p_id, p_force, Boolean.FALSE);
    }

    public Varchar2 check_value(Varchar2 p_id) {
        return check_value(p_id, Boolean.FALSE, Boolean.FALSE);
    }

    public static Varchar2 get_app_name() {
        return ServiceHolder.INSTANCE.get_app_name();
    }

    public static OPTION get_option(Varchar2 opt_name) {
        return ServiceHolder.INSTANCE.get_option(opt_name);
    }

    /**
     * The text is prefixed with "declare " before it goes to the dynamic executor, so exec_sql
     * should start with declarations. Any exception, including a compile failure, is rethrown as
     * OPTION_NOT_ENABLED with the cause chained. Its message is the KRNL text from the message
     * package, filled in with opt_name.
     */
    public static Varchar2 run_option(Varchar2 opt_name, Varchar2 exec_sql) {
        try {
            DynamicPLP d_plp = new DynamicPLPImpl().get_dplp(new Varchar2("declare ").concat(exec_sql), "C");
            return d_plp.EXECUTE_AND_FETCH_VARCHAR2(new Varchar2(""), new Varchar2(","));
        } catch (Exception e) {
            throw new CoreRuntimeException("OPTION_NOT_ENABLED",
                    CoreRuntimeException.VALUE_ERROR,
                    Context.getPackage(message.class)
                            .get_text(new Varchar2("KRNL"), new Varchar2("OPTION_NOT_ENABLED"), opt_name)
                            .getValue(), e);
        }
    }

    public static Varchar2 get_limit(Varchar2 p_id) {
        // A session user-context item named by p_id wins. Only when it is absent (null) does the
        // limit come from the licence manager for the installation owner.
        String name = SessionContext.get().getUserContextItem(p_id.getValue(), false);
        if (name == null) {
            return Packages.lic_mgr().get_limit(Packages.inst_info().owner(), p_id);
        } else {
            return new Varchar2(name);
        }
    }


    public static Varchar2 get_value(Varchar2 p_id) {
        return ServiceHolder.INSTANCE.get_value(p_id);
    }

    public static Varchar2 get_lic_status(Varchar2 p_id, Boolean p_check) {
        return ServiceHolder.INSTANCE.get_lic_status(p_id, p_check);
    }

    public static Varchar2 get_lic_status(Varchar2 p_id) {
        return get_lic_status(p_id, Boolean.FALSE);
    }

    public static Varchar2 obj_licensed(Varchar2 p_type, Varchar2 p_class_id, Varchar2 p_short_name) {
        return ServiceHolder.INSTANCE.obj_licensed(p_type, p_class_id, p_short_name);
    }

    public static Boolean is_ro_start_enabled(Varchar2 ora_user, Varchar2 msg, Varchar2 err_code) {
        return ServiceHolder.INSTANCE.is_ro_start_enabled(ora_user, msg, err_code);
    }

    @Override
    public Boolean is_check_obj_access(Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name) {
        // A null option result counts as FALSE through nvl. Java evaluates the argument of and()
        // first, so is_object_api_check is called even when the option is off; access is checked
        // only when that call returns exactly 1.
        return standard.nvl(option_enabled(new Varchar2("LOCAL_APP.OBJ_ACCESS")), Boolean.FALSE)
              .and(is_object_api_check(p_type, p_class, p_short_name).eq(1));
    }

    public static Number is_object_api_check(Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name) {
        return ServiceHolder.INSTANCE.is_object_api_check(p_type, p_class, p_short_name);
    }

    @Override
    public Boolean is_api_denied(Boolean p_flag, Varchar2 p_type, Varchar2 p_object_id) {
        // Method references map to METHODS and attribute references to CLASSES; any other type
        // gets a null type. Only CLASSES triggers the extra metamodel check below.
        Varchar2 l_type;
        if (p_type.eq(constant.method_ref_type).booleanValue()) {
            l_type = new Varchar2("METHODS");
        } else if (p_type.eq(constant.attr_ref_type).booleanValue()) {
            l_type = new Varchar2("CLASSES");
        } else {
            l_type = Null.toVarchar2();
        }
        // Returns TRUE only when p_flag holds and sys_context has a non-null value for p_object_id
        // under option_context; otherwise FALSE.
        if (p_flag.and(Boolean.not(Context.sys_context(option_context, p_object_id).isNull())).booleanValue()) {
            if (l_type.eq("CLASSES").booleanValue()) {//проверяем в оперативной версии метамодели, что класс видимый
                MetaClass mc = MetamodelDataAccess.getInstance().getClassById(p_object_id.getValue());
                // A class that is missing from the metamodel, or that has no table, is reported as
                // not denied.
                if (mc == null || mc.getTable() == null) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public Boolean is_object_local_ext(Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name) {
        // Checks both registration flags "0" and "1"; both calls always run, and the result is
        // TRUE if either reports the object as local.
        if (is_object_local(p_type, p_class, p_short_name, new Varchar2("0"))
              .or(is_object_local(p_type, p_class, p_short_name, new Varchar2("1"))).booleanValue()) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public static Boolean is_object_local(
            Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name, Varchar2 p_registred
    ) {
        return ServiceHolder.INSTANCE.is_object_local(p_type, p_class, p_short_name, p_registred);
    }

    /**
     * Contract for the looked-up implementation; opt_mgr adds no caching or argument checks around
     * these calls.
     */
    public interface Service {
        Varchar2 get_app_name();
        OPTION get_option(Varchar2 opt_name);
        void stop_job();
        Varchar2 check_value(Varchar2 p_id, Boolean p_force, Boolean p_sys_only);
        Varchar2 get_value(Varchar2 p_id);
        Varchar2 get_lic_status(Varchar2 p_id, Boolean p_check);
        Varchar2 obj_licensed(Varchar2 p_type, Varchar2 p_class_id, Varchar2 p_short_name);
        Boolean is_ro_start_enabled(Varchar2 ora_user, Varchar2 msg, Varchar2 err_code);
        Number is_object_api_check(Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name);

        Boolean is_object_local(
                Varchar2 p_type, Varchar2 p_class, Varchar2 p_short_name, Varchar2 p_registred
        );
    }
}
