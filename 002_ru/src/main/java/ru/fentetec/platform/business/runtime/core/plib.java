/*
 * Per-instance front end to a shared parser service. A caller puts source text into in_str, calls
 * parse, and reads out_tbl, which is refilled from the service after every parse. plp_parse chains
 * these steps and then fetches the generated Java code. The get_buf overloads only fill in
 * defaults and delegate to lib.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class plib extends Package {
    private static final long serialVersionUID = 1L;

    /**
     * Holder idiom: the service is looked up on the first call that needs it and is then shared by
     * every plib instance.
     */
    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    public static class StringTblT extends ru.fentetec.platform.core.packages.constant.DefstringTable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * These fields are final references whose contents change through assign and fillOutTbl.
     * in_str is pushed to the service before each parse, and out_tbl receives the parse output.
     */
    public final Varchar2 in_str = Null.toVarchar2();
    public final StringTblT out_tbl = new StringTblT();

    public static final Varchar2 STR_RTL = new Varchar2("RTL");

    public static String getJavaCompilerVersion() {
        return ServiceHolder.INSTANCE.getJavaCompilerVersion();
    }

    public void parse_package(Varchar2 p_name, Varchar2 p_owner) {
        if (p_owner == null) {
            p_owner = Null.toVarchar2();
        }
        ServiceHolder.INSTANCE.parse_package(p_name, p_owner);
    }

    public Number parse(Varchar2 p_mid) {
        return parse(p_mid, Boolean.TRUE);
    }

    public Number parse(Varchar2 p_mid, Boolean p_sql) {
        return parse(p_mid, p_sql, Boolean.FALSE);
    }

    public Number parse(Varchar2 p_mid, Boolean p_sql, Boolean p_tbl) {
        return parse(p_mid, p_sql, p_tbl, Boolean.FALSE);
    }

    /**
     * Null flags get the same defaults as the shorter overloads: p_sql TRUE, p_tbl FALSE, p_java
     * FALSE.
     */
    public Number parse(Varchar2 p_mid, Boolean p_sql, Boolean p_tbl, Boolean p_java) {
        if (p_sql == null) {
            p_sql = Boolean.TRUE;
        }
        if (p_tbl == null) {
            p_tbl = Boolean.FALSE;
        }
        if (p_java == null) {
            p_java = Boolean.FALSE;
        }
        // When in_str is null, the service's text is not replaced before parsing.
        if(!in_str.isNull_booleanValue()){
            ServiceHolder.INSTANCE.set_in_str(in_str);
        }
        Number res = ServiceHolder.INSTANCE.parse(p_mid, p_sql, p_tbl, p_java);
        // Refilling after parse makes out_tbl reflect this call rather than an earlier one.
        ServiceHolder.INSTANCE.fillOutTbl(out_tbl);
        return res;
    }

    /**
     * Non-empty text is parsed in STR_RTL mode with Java output on. A non-zero result empties
     * java_code and is returned. Zero fetches the generated code into java_code. Null or
     * null-valued text empties java_code and returns a null Number, so java_code must be a
     * non-null holder.
     */
    public Number plp_parse(Varchar2 plplus, Varchar2 java_code) {
        Number num = Null.toNumber();
        if (plplus != null && !plplus.isNull_booleanValue()) {
            in_str.assign(plplus);
            num.assign(parse(STR_RTL, null, null, Boolean.TRUE));
            if (!num.eq(0).booleanValue()) {
                java_code.assign(new Varchar2());
                return num;
            }
            java_code.assign(get_java_code());
        } else {
            java_code.assign(new Varchar2());
        }
        return num;
    }

    public Number get_buf(Varchar2 p_text, constant.StringTable p_buf) {
        return get_buf(p_text, p_buf, Boolean.TRUE);
    }

    public Number get_buf(Varchar2 p_text, constant.StringTable p_buf, Boolean p_end) {
        return get_buf(p_text, p_buf, p_end, Boolean.FALSE);
    }

    public Number get_buf(Varchar2 p_text, constant.StringTable p_buf, Boolean p_end, Boolean p_del) {
        return get_buf(p_text, p_buf, p_end, p_del, Null.toNumber());
    }

    /**
     * Null arguments default to p_end TRUE, p_del FALSE, p_idx null; this variant calls
     * lib.get_buf statically.
     */
    public Number get_buf(Varchar2 p_text, constant.StringTable p_buf, Boolean p_end, Boolean p_del, Number p_idx) {
        if (p_end == null) {
            p_end = Boolean.TRUE;
        }
        if (p_del == null) {
            p_del = Boolean.FALSE;
        }
        if (p_idx == null) {
            p_idx = Null.toNumber();
        }
        return lib.get_buf(p_text, p_buf, p_end, p_del, p_idx);
    }

    public Number get_buf(Varchar2 p_text, StringTblT p_buf) {
        return get_buf(p_text, p_buf, Boolean.TRUE);
    }

    public Number get_buf(Varchar2 p_text, StringTblT p_buf, Boolean p_end) {
        return get_buf(p_text, p_buf, p_end, Boolean.FALSE);
    }

    public Number get_buf(Varchar2 p_text, StringTblT p_buf, Boolean p_end, Boolean p_del) {
        return get_buf(p_text, p_buf, p_end, p_del, Null.toNumber());
    }

    /**
     * Same defaults as the StringTable variant, but it delegates through the Packages.lib()
     * instance.
     */
    public Number get_buf(Varchar2 p_text, StringTblT p_buf, Boolean p_end, Boolean p_del, Number p_idx) {
        if (p_end == null) {
            p_end = Boolean.TRUE;
        }
        if (p_del == null) {
            p_del = Boolean.FALSE;
        }
        if (p_idx == null) {
            p_idx = Null.toNumber();
        }
        return Packages.lib().get_buf(p_text, p_buf, p_end, p_del, p_idx);
    }

    /**
     * Stores the text both in the service and locally, so the next parse pushes the same text
     * again.
     */
    public void set_in_str(Varchar2 str) {
        ServiceHolder.INSTANCE.set_in_str(str);
        in_str.assign(str);
    }

    public Clob get_java_code() {

        return ServiceHolder.INSTANCE.get_java_code();
    }

    public Varchar2 get_imports() {
        return ServiceHolder.INSTANCE.get_imports();
    }

    public Varchar2 get_plp$err_text() {
        return ServiceHolder.INSTANCE.get_plp$err_text();
    }

    @Override
    public void initialize() {
    }

    public interface Service {
        String getJavaCompilerVersion();
        void parse_package(Varchar2 p_name, Varchar2 p_owner);
        void set_in_str(Varchar2 str);
        Number parse(Varchar2 p_mid, Boolean p_sql, Boolean p_tbl, Boolean p_java);
        void fillOutTbl(IndexByTable<Number, Varchar2> tbl);
        Varchar2 get_imports();
        Clob get_java_code();
        Varchar2 get_plp$err_text();
    }
}
