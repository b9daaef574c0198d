/*
 * Forwards the rtl interface to the runtime core rtl class in two ways. Calls that need
 * per-context state fetch the rtl instance through Context.getPackage on every call: setting, the
 * debug methods, info_open, getdate, get_debug_all and get_user_info. The other methods call
 * static methods on that class directly. Each method passes its arguments through unchanged and in
 * the same order.
 */
package ru.fentetec.platform.business.runtime.core.util;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class rtlImpl extends rtl implements rtl.Interface {

    private static final long serialVersionUID = 2135386912977773240L;

    public rtlImpl() {
        // Gives the superclass its own new provider, so package lookups made by inherited code go
        // through Context as well.
        super(new CorePackageProviderImpl());
    }
    
    @Override
    public Varchar2 setting(Varchar2 p_name) {
        // The interface name setting maps to get_setting on the runtime instance. The names
        // differ, so a search for one will not find the other.
        ru.fentetec.platform.business.runtime.core.rtl rtl = Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class);
        return rtl.get_setting(p_name);
    }

    @Override
    public void set_debug_pipe(Varchar2 pipe_name) {
        Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).set_debug_pipe(pipe_name);
    }

    @Override
    public void set_debug(Number dlevel, Varchar2 ddir) {
        Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).set_debug(dlevel, ddir);
    }

    /**
     * All four arguments are passed by reference to the runtime instance unchanged. Any values it
     * writes into them reach the caller through the same objects.
     */
    @Override
    public void get_debug_info(Number dlevel, Number buf_size, Varchar2 pipe_name, Number pipe_size) {
        Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).get_debug_info(dlevel, buf_size, pipe_name, pipe_size);
    }

    @Override
    public void debug(Varchar2 msg, Number dlevel, Boolean p_put_time, Varchar2 p_dir) {
        Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).debug(msg, dlevel, p_put_time, p_dir);
    }

    @Override
    public Number exec_sql_out(Varchar2 p_sql_block, Varchar2 p_var, Varchar2 p_value, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2,
            Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4) {
        // Takes the SQL block plus five name/value pairs. The first pair is unnumbered (p_var,
        // p_value), and the rest run from p_var1 to p_var4. execute_sql below numbers its pairs
        // from 1 to 5 instead, so take care when mapping arguments between the two.
        return ru.fentetec.platform.business.runtime.core.rtl.exec_sql_out(p_sql_block, p_var, p_value, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4,
                p_value4);
    }

    @Override
    public Varchar2 calculate(Varchar2 p_expression) {
        return ru.fentetec.platform.business.runtime.core.rtl.calculate(p_expression);
    }

    @Override
    public Varchar2 calculate(Varchar2 p_expression, Varchar2 p_type, Boolean p_transform) {
        return ru.fentetec.platform.business.runtime.core.rtl.calculate(p_expression, p_type, p_transform);
    }

    @Override
    public Varchar2 safe_replace(Varchar2 p_str, Varchar2 p_search, Varchar2 p_replace) {
        return ru.fentetec.platform.business.runtime.core.rtl.safe_replace(p_str, p_search, p_replace);
    }

    @Override
    public void sn2id(Varchar2 p_class_id, Varchar2 p_object_id, Varchar2 p_method_name, Varchar2 p_method_id) {
        ru.fentetec.platform.business.runtime.core.rtl.sn2id(p_class_id, p_object_id, p_method_name, p_method_id);
    }

    @Override
    public Boolean info_open() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).info_open();
    }

    @Override
    public void write_log(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code, Varchar2 p_user, Number p_audsid) {
        // write_log and writelog below are forwarded to two separate static methods with identical
        // parameter lists. Renaming or merging one does not affect the other.
        ru.fentetec.platform.business.runtime.core.rtl.write_log(p_topic, p_text, p_id, p_code, p_user, p_audsid);
        
    }

    @Override
    public void writelog(Varchar2 p_topic, Varchar2 p_text, Number p_id, Varchar2 p_code, Varchar2 p_user, Number p_audsid) {
        ru.fentetec.platform.business.runtime.core.rtl.writelog(p_topic, p_text, p_id, p_code, p_user, p_audsid);
    }

    @Override
    public Date getdate() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).getdate();
    }

    @Override
    public Number execute_sql(Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3, Varchar2 p_value3,
            Varchar2 p_var4, Varchar2 p_value4, Varchar2 p_var5, Varchar2 p_value5) {
        return ru.fentetec.platform.business.runtime.core.rtl.execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, p_value4, p_var5,
                p_value5);
    }

    /**
     * The debug_rec passed in is handed on as the same object, so the runtime instance fills it in
     * place.
     */
    @Override
    public void get_debug_all(debug_rec p_info) {
        Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).get_debug_all(p_info);
    }

    /**
     * The Boolean result and the users_info record both come from the context's rtl instance.
     * p_init is forwarded as given.
     */
    @Override
    public Boolean get_user_info(users_info u_info, Number u_idx, Number u_sid, Boolean p_init) {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.rtl.class).get_user_info(u_info, u_idx, u_sid, p_init);
    }
}
