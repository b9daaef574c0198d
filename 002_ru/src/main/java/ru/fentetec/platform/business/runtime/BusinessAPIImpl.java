/*
 * Lets callers work with platform runtime packages using ordinary Java types. Each method wraps
 * its Java arguments in platform value types such as Varchar2, Number, Raw, Boolean and Date. It
 * then calls a package either statically or on the current session's instance from
 * SessionContext.get().getPackage, and unwraps the result with getValue. In-out and out parameters
 * use Container objects: the value is copied into a platform value, the package call may change
 * it, and it is copied back afterward. The class has no fields, so any state lives in the session,
 * operation context or packages it reaches. A group of helper methods near the end converts
 * between platform values and Java values, and throws IllegalArgumentException when the runtime
 * type does not match.
 */
package ru.fentetec.platform.business.runtime;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import ru.fentetec.platform.business.runtime.core.bindings;
import ru.fentetec.platform.business.runtime.core.cache_mgr;
import ru.fentetec.platform.business.runtime.core.context_information;
import ru.fentetec.platform.business.runtime.core.edoc.edoc_mgr;
import ru.fentetec.platform.business.runtime.core.embedded_interaction;
import ru.fentetec.platform.business.runtime.core.executor;
import ru.fentetec.platform.business.runtime.core.inst_info;
import ru.fentetec.platform.business.runtime.core.message;
import ru.fentetec.platform.business.runtime.core.method_group;
import ru.fentetec.platform.business.runtime.core.nav;
import ru.fentetec.platform.business.runtime.core.plib;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.stdio;
import ru.fentetec.platform.business.runtime.core.types;
import ru.fentetec.platform.business.runtime.core.utl_file;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.dynamic.DynamicUtils;
import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.NestedTable;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.orm.LongData;
import ru.fentetec.platform.core.container.orm.ReportJob;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.security.Certificate;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.Hex;

/**
 * Реализация IBusinessAPI: вызовы делегируются соответствующим пакетам платформы
 * с преобразованием Java-типов в типы платформы и обратно.
 */
public class BusinessAPIImpl implements IBusinessAPI {

    public void nav_setmodule(String mod_name, String mod_action) {
        // Module and action are set on the session-bound nav instance, not through a static call,
        // so they apply to the caller's current session.
        SessionContext.get().getPackage(nav.class).setmodule(new Varchar2(mod_name),new Varchar2(mod_action));
    }

    /**
     * Of the four arguments to get_debug_info, only the third is read back. The other three are
     * fresh null Numbers passed in place of unused values.
     */
    public String rtl_getDebugPipeName() {
        Varchar2 str = Null.toVarchar2();
        // str starts as a null Varchar2 and is filled in by get_debug_info; its toString after the
        // call becomes the result.
        SessionContext.get().getPackage(rtl.class).get_debug_info(Null.toNumber(),Null.toNumber(),str,Null.toNumber());
        return str.toString();
    }

    public String inst_info_build_no() {
        return inst_info.build_no().getValue();
    }

    public String inst_info_revision() {
        return inst_info.revision().getValue();
    }

    public String inst_info_version() {
        return inst_info.version().getValue();
    }

    public String executor_get_limit(String s) {
        return executor.get_limit(new Varchar2(s)).getValue();
    }

    public String nav_get_sysinfo(String p_param_name){
        return nav.get_sysinfo(new Varchar2(p_param_name)).getValue();
    }

    public String executor_get_app_name() {
        return executor.get_app_name().getValue();
    }

    public boolean executor_option_enabled(String id) {
        return executor.option_enabled(new Varchar2(id)).booleanValue();
    }

    public boolean checkSystemOptionLimit(String p_option_id){
        // Passing Boolean.TRUE as the second argument is part of the calc_value call as shown. A
        // null or empty result means the option has no limit value, and the method answers false
        // before any status is checked.
        String limit_value = executor.calc_value(new Varchar2(p_option_id), ru.fentetec.platform.core.runtime.type.Boolean.TRUE).getValue();
        if(limit_value == null || limit_value.isEmpty()){
            return false;
        }

        // When a limit value exists, the check_status result decides. A null status counts as
        // true, as does an explicit true. Only an explicit false returns false; for example,
        // calc_value "10" with a null status gives true.
        ru.fentetec.platform.core.runtime.type.Boolean limit_status = executor.check_status(new Varchar2(p_option_id));
        return limit_status.isNull_booleanValue() || limit_status.booleanValue();
    }

    public String nav_needs_collection_id(String class_id, String check_virtual){
        return nav.needs_collection_id(new Varchar2(class_id), new Varchar2(check_virtual)).getValue();
    }

    public String nav_get_client_script(String method_id) {
        return nav.get_client_script(new Varchar2(method_id)).getValue();
    }

    public String executor_get_debug_text(String dbname) {
        return executor.get_debug_text(new Varchar2(dbname)).getValue();
    }

    public void executor_def_destructor(String obj_id, String attrname, String class_id){
        executor.def_destructor(new Varchar2(obj_id), new Varchar2(attrname), new Varchar2(class_id));
    }

    public void cache_mgr_cache_commit(boolean asynch, boolean onrollback){
        SessionContext.get().getPackage(cache_mgr.class).cache_commit(asynch, onrollback);
    }

    public String nav_check_error_message(Container<String> p_message) {
        // The in-out pattern: the container's text goes into a Varchar2 that check_error_message
        // may modify, and that possibly changed text is written back before the function result is
        // returned.
        Varchar2 varchar2 = new Varchar2(p_message.getValue());
        Varchar2 result = nav.check_error_message(varchar2);
        p_message.setValue(varchar2.getValue());
        return result.getValue();
    }

    public String executor_lock_request(String class_id, String id_class_list, String attrname) {
        return executor.lock_request(new Varchar2(class_id), new Varchar2(id_class_list), Null.toNumber(), new Varchar2(attrname)).getValue();
    }

    public void executor_change_state(String obj_id, String resstate, String attrname, String class_id, String code_debug) {
        // The debug flag is set before change_state so the state change runs with it. code_debug
        // must be text that Number can parse.
        executor.set_debug(new Number(code_debug));
        executor.change_state(new Varchar2(obj_id), new Varchar2(resstate), new Varchar2(attrname), new Varchar2(class_id));
    }

    public ReportJob nav_create_report(int jobid, int id, String classid, String methodid, String objects, String command, String filename,
                                            String descr, String file_type, String mediatemplname, Date nextrun, int newjob) {
        // The report is filed under the session user from rtl.usr(). The two Null Varchar2
        // arguments after it are passed empty.
        Varchar2 usr = SessionContext.get().getPackage(rtl.class).usr();
        Number jobid_num = new Number(jobid);
        Number id_num = new Number(id);

        // The final true and the Number wrappers for jobid and id are built here. The same Number
        // objects are read again below, so whatever they hold after create_report becomes the job
        // ID and position.
        SessionContext.get().getPackage(nav.class).create_report(jobid_num, id_num, usr, Null.toVarchar2(), Null.toVarchar2(),
                new Varchar2(classid), new Varchar2(methodid), new Varchar2(objects), new Varchar2(command), new Varchar2(filename),
                new Varchar2(descr), new Varchar2(file_type), new Varchar2(mediatemplname), new ru.fentetec.platform.core.runtime.type.Date(nextrun), new Number(newjob), true);

        // Only the job ID and position are set on the returned ReportJob; its other fields keep
        // whatever ReportJob's constructor gives them.
        ReportJob job = new ReportJob();
        job.setJobID(jobid_num.getLongValue());
        job.setPosition(id_num.getIntValue());
        return job;
    }

    public void nav_delete_report(int jobid, int id) {
        // Deletion uses the same session user lookup as nav_create_report, so a report is
        // addressed by user, job ID and position.
        Varchar2 usr = SessionContext.get().getPackage(rtl.class).usr();
        SessionContext.get().getPackage(nav.class).delete_report(usr, new Number(jobid), new Number(id), true);
    }

    public String bindings_attr_value_ext(String dbattr, String vqual, String vclass) {
        return SessionContext.get().getPackage(bindings.class).attr_value_ext(new Varchar2(dbattr), new Varchar2(vqual), new Varchar2(vclass)).getValue();
    }

    public String bindings_get_value_ext(String dbattr, String param, String vqual, String vclass) {
        return SessionContext.get().getPackage(bindings.class).get_value_ext(new Varchar2(dbattr), new Varchar2(param), new Varchar2(vqual), new Varchar2(vclass)).getValue();
    }

    public String nav_get_attrs(String src_class) {
        return SessionContext.get().getPackage(nav.class).get_attrs(new Varchar2(src_class)).getValue();
    }

    public void nav_log_edoc(String edoc_id, String class_id, String bo_class_id, String sign_state, String serialized_edoc) {
        // edoc_id is passed as text to the Number constructor, so it must hold a parseable number.
        SessionContext.get().getPackage(nav.class).log_edoc(new Number(edoc_id), new Varchar2(class_id), new Varchar2(bo_class_id), new Varchar2(sign_state), new Varchar2(serialized_edoc));
    }

    public void edoc_mgr_add_sign(String p_bclass_id, String p_edoc_id, String p_edoc_type, String p_object, String p_cert_sign, boolean p_is_async){
        // The asynchronous case calls the seven-argument add_sign with null and true appended. The
        // synchronous case uses the five-argument overload with the same leading values.
        if(p_is_async)
            SessionContext.get().getPackage(edoc_mgr.class).add_sign(
                new Varchar2(p_bclass_id), new Number(p_edoc_id), new Varchar2(p_edoc_type), new Raw(p_object), new Raw(p_cert_sign), null, true);
        else
            SessionContext.get().getPackage(edoc_mgr.class).add_sign(
                new Varchar2(p_bclass_id), new Number(p_edoc_id), new Varchar2(p_edoc_type), new Raw(p_object), new Raw(p_cert_sign));
    }

    public List<Certificate> nav_getEdocCertificates() {
        return nav.getEdocCertificates();
    }

    public String nav_pki_supported() {
        // pki_supported's result is assigned into a Number and then rendered as text, so callers
        // receive the flag as a numeric string rather than a Java boolean.
        Number bool = new Number();
        bool.assign(SessionContext.get().getPackage(nav.class).pki_supported());
        return bool.toVarchar2().getValue();
    }

    public String edoc_mgr_is_enabled() {
        // Same conversion as nav_pki_supported: the enabled flag goes through Number and is
        // returned as its text form.
        Number bool = new Number();
        bool.assign(SessionContext.get().getPackage(edoc_mgr.class).is_enabled());
        return bool.toVarchar2().getValue();
    }

    public String edoc_mgr_get_version() {
        return SessionContext.get().getPackage(edoc_mgr.class).get_version().getValue();
    }

    public String nav_avest_supported() {
        // Same Number-to-text conversion as the other support flags.
        Number bool = new Number();
        bool.assign(SessionContext.get().getPackage(nav.class).avest_supported());
        return bool.toVarchar2().getValue();
    }

    public void method_group_remove_group(String iGroupId) {
        SessionContext.get().getPackage(method_group.class).remove_group(new Varchar2(iGroupId));
    }

    public String method_group_add_group(String iName, String iBoClassId) {
        return SessionContext.get().getPackage(method_group.class).add_group(new Varchar2(iName), new Varchar2(iBoClassId)).getValue();
    }

    public void method_group_rename_group(String iGroupId, String iName) {
        SessionContext.get().getPackage(method_group.class).rename_group(new Varchar2(iGroupId), new Varchar2(iName));
    }

    public void method_group_add_method(String iMethodId, String iGroupId) {
        SessionContext.get().getPackage(method_group.class).add_method(new Varchar2(iMethodId), new Varchar2(iGroupId));
    }

    public void method_group_remove_method(String iMethodId, String iGroupId) {
        SessionContext.get().getPackage(method_group.class).remove_method(new Varchar2(iMethodId), new Varchar2(iGroupId));
    }

    public void nav_del_ole_id(String dbattr, String object_id, String classname) {
        SessionContext.get().getPackage(nav.class).del_ole_id(new Varchar2(dbattr), new Varchar2(object_id), new Varchar2(classname));
    }

    public BigDecimal nav_open_ole(String dbattr, String object_id, String classname, Container<String> ole_type, int access_type) {
        // ole_type is in-out. Its current text is wrapped, open_ole may overwrite it, and the new
        // value is copied back before the numeric handle is returned.
        Varchar2 ole_t = new Varchar2(ole_type.getValue());
        Number number = nav.open_ole(new Varchar2(dbattr), new Varchar2(object_id), new Varchar2(classname), ole_t, new Number(access_type));
        ole_type.setValue(ole_t.getValue());
        return number.getValue();
    }

    public Integer nav_get_ole_datab(BigDecimal iOleId, Container<byte[]> value, long lobOffset, long amount) {
        // The caller's byte array is wrapped as the Raw buffer. After get_ole_datab it may hold
        // different bytes, and the container is updated with them.
        Raw raw = new Raw(value.getValue());
        Number number = nav.get_ole_datab(new Number(iOleId), raw, new Number(lobOffset), new Number(amount));
        value.setValue(raw.getValue());
        // A null Number result maps to a Java null; otherwise its int value is returned, so
        // callers must handle a null Integer.
        return number.isNull_booleanValue() ? null : number.getIntValue();
    }

    public void nav_close_ole(BigDecimal iOleId) {
        nav.close_ole(new Number(iOleId));
    }

    public Integer nav_get_ole_datac(BigDecimal iOleId, Container<String> value, long lobOffset, long amount) {
        // Character counterpart of nav_get_ole_datab: the container's string is the buffer that is
        // read into and copied back.
        Varchar2 varchar2 = new Varchar2(value.getValue());
        Number res = nav.get_ole_datac(new Number(iOleId), varchar2, new Number(lobOffset), new Number(amount));
        value.setValue(varchar2.getValue());
        return res.isNull_booleanValue() ? null : res.getIntValue();
    }

    public Long nav_set_ole_id(String dbattr, String object_id, String classname) {
        Number id = SessionContext.get().getPackage(nav.class).set_ole_id(new Varchar2(dbattr), new Varchar2(object_id), new Varchar2(classname));
        // The Long is built by parsing the Number's text form, so a null id becomes Java null
        // instead of going through parsing.
        return id.isNull_booleanValue() ? null : new Long(id.toString());
    }

    public void nav_save_ole(LongData lobId) {
        nav.save_ole(lobId);
    }

    public void nav_set_ole_datab(BigDecimal iOleId, byte[] value, long lobOffset, long bufferQuantity) {
        nav.set_ole_datab(new Number(iOleId), new Raw(value), new Number(lobOffset), new Number(bufferQuantity));
    }

    public void nav_set_ole_datac(BigDecimal iOleId, byte[] value, long lobOffset, long bufferQuantity) {
        // Unlike the binary variant, the bytes are wrapped in a Varchar2 because set_ole_datac
        // takes character data.
        nav.set_ole_datac(new Number(iOleId), new Varchar2(value), new Number(lobOffset), new Number(bufferQuantity));
    }

    public String executor_get_pipe_text(String pipe_name) {
        return executor.get_pipe_text(new Varchar2(pipe_name)).getValue();
    }

    public String executor_get_system_id() {
        return executor.get_system_id().getValue();
    }

    public String executor_get_installation_id() {
        return executor.get_installation_id().getValue();
    }

    public void executor_set_ids(String p_product_sign, String p_product_expiration, String p_product_exe) {
        // The fourth identifier argument is always the fixed text "0" here; callers cannot set it.
        executor.set_ids(new Varchar2(p_product_sign), new Varchar2(p_product_expiration), new Varchar2(p_product_exe), new Varchar2("0"));
    }

    public boolean executor_check_ids(String p_product_sign, String svz) {
        // The last two check_ids arguments are fixed empty strings; only sign and svz come from
        // the caller.
        return executor.check_ids(new Varchar2(p_product_sign), new Varchar2(svz), new Varchar2(""), new Varchar2("")).booleanValue();
    }

    public String nav_find_sul() {
        // find_sul fills this Varchar2 as an out argument, and its value after the call is the
        // result.
        Varchar2 list = new Varchar2();
        SessionContext.get().getPackage(nav.class).find_sul(list);
        return list.getValue();
    }

    public String stdio_get_resource(String section, String name) {
        return SessionContext.get().getPackage(stdio.class).get_resource(new Varchar2(section),new Varchar2(name)).getValue();
    }

    public String rtl_object_class(String object_id,String objclass) {
        return rtl.object_class(new Varchar2(object_id), new Varchar2(objclass)).getValue();
    }

    public String rtl_get_class(Container<String> object_id, String p_class, String p_options) {
        // object_id is in-out. rtl.get_class receives it as a Varchar2 and may replace it, and the
        // possibly updated id is written back to the container.
        Varchar2 p_object_id = new Varchar2(object_id.getValue());
        Varchar2 v_class = new Varchar2(p_class), v_options = new Varchar2(p_options);
        Varchar2 result = rtl.get_class(p_object_id, v_class, v_options);
        object_id.setValue(p_object_id.getValue());
        return result.getValue();
    }

    public String valmgr_get_def_qual(String object_id) {
        return valmgr.get_def_qual(new Varchar2(object_id)).getValue();
    }

    public String valmgr_get_obj_name(String qual, String object_id) {
        return valmgr.get_obj_name(new Varchar2(qual),new Varchar2(object_id)).getValue();
    }

    public String valmgr_new_object(String class_name, String collection_id) {
        // With a null collection_id the Number keeps its default from new Number(). Otherwise the
        // text is assigned through a Varchar2, which converts it to a number.
        Number number = new Number();
        if(collection_id != null){
            number.assign(new Varchar2(collection_id));
        }
        return valmgr.new_object(new Varchar2(class_name), number).getValue();
    }

    public void valmgr_set_value(String class_name, String param, String value, String replace_bs_id) {
        valmgr.set_value(new Varchar2(class_name), new Varchar2(param), new Varchar2(value), new Varchar2(replace_bs_id));
    }

    public void cache_mgr_cache_flush() {
        cache_mgr.cache_flush();
    }

    public void rtl_lock_clear(boolean includingRPC) {
        // The Java flag is mapped to the platform Boolean with valueOf before lock_clear is
        // called.
        rtl.lock_clear(ru.fentetec.platform.core.runtime.type.Boolean.valueOf(includingRPC));
    }

    public BigDecimal utl_file_f_close(BigDecimal p_file) {
        return utl_file.f_close(new Number(p_file)).getValue();
    }

    public BigDecimal utl_file_f_open(String filename, String mode) {
        return utl_file.f_open(new Varchar2(filename), new Varchar2(mode)).getValue();

    }

    public String utl_file_error_message(BigDecimal err_code) {
        return utl_file.error_message(new Number(err_code)).getValue();
    }

    public BigDecimal utl_file_f_write(BigDecimal p_file, byte[] p_data, BigDecimal p_length) {
        // A null p_length argument is passed as Java null rather than as a null Number.
        Number res = utl_file.f_write(new Number(p_file), new Raw(p_data), p_length == null ? null : new Number(p_length));
        return res.getValue();
    }

    public BigDecimal utl_file_f_read(BigDecimal p_file, Container<byte[]> container, BigDecimal p_length) {
        // The container's array is both the Raw buffer passed to f_read and, after the call, the
        // source of the bytes written back. The returned Number is the read result.
        Raw buffer = new Raw(container.getValue());
        Number res = utl_file.f_read(new Number(p_file), buffer, new Number(p_length));
        container.setValue(buffer.getValue());
        return res.getValue();
    }

    public void utl_file_f_copy(String from_dirname, String to_dirname) {
        utl_file.f_copy(new Varchar2(from_dirname),new Varchar2(to_dirname));
    }

    public void utl_file_move_file(String src_file, String dest_file) {
        utl_file.move_file(new Varchar2(src_file), new Varchar2(dest_file));
    }

    public void utl_file_finfo(String src_file, Container<Boolean> b, Container<String> val) {
        Varchar2 attrs = new Varchar2();
        Varchar2 mdate = new Varchar2();
        Number fsize = new Number();
        // attrs, mdate and fsize are out arguments. The two nulls fill positions that are not read
        // back here, and mdate is filled but not returned to the caller.
        utl_file.finfo(new Varchar2(src_file), attrs, null, null, mdate, fsize);

        // An attribute string beginning with "d" sets the flag true and leaves val untouched. A
        // null or any other attribute string sets it false and stores the size as text; for
        // example, attrs "-rw" with size 42 gives b=false and val="42".
        if (attrs.getValue() != null && attrs.getValue().startsWith("d")){
            b.setValue(true);
        }
        else {
            b.setValue(false);
            val.setValue(new Varchar2(fsize).getValue());
        }
    }

    public void utl_file_delete_file(String p_file) {
        utl_file.delete_file(new Varchar2(p_file));
    }

    public String utl_file_file_list(String p_dir, int p_find_flags) {
        return utl_file.file_list(new Varchar2(p_dir), new Number(p_find_flags)).getValue();
    }

    public BigDecimal utl_file_mkdir(String p_dir) {
        // 0777 is an octal Java literal, so the Number passed here has the decimal value 511.
        Number number = utl_file.mkdir(new Varchar2(p_dir), new Number(0777));
        return number.getValue();
    }

    public String context_information_save_feedback(String certSubject, String classId, String method, String feedback, String feedbackExt, int visibility, String className) {
        // visibility is the only numeric argument; the other six strings are wrapped as Varchar2.
        return context_information.save_feedback(new Varchar2(certSubject), new Varchar2(classId), new Varchar2(method),
                new Varchar2(feedback), new Varchar2(feedbackExt), new Number(visibility), new Varchar2(className)).getValue();
    }

    public void context_information_remind_later(String className, String methodName, String feedbackExt, String feedback) {
        context_information.remind_later(new Varchar2(className), new Varchar2(methodName), new Varchar2(feedbackExt),new Varchar2(feedback));
    }

    public String context_information_get_standard_comments() {
        return context_information.get_standard_comments().getValue();
    }

    public String context_information_is_available() {
        return context_information.is_available().getValue();
    }

    public void embedded_interaction_post(String data) {
        embedded_interaction.post(new Varchar2(data));
    }

    public String embedded_interaction_get(String key) {
        return embedded_interaction.get(new Varchar2(key)).getValue();
    }

    public String embedded_interaction_is_required() {
        return embedded_interaction.is_required().getValue();
    }

    public String embedded_interaction_is_available() {
        return embedded_interaction.is_available().getValue();
    }

    public String types_qual_name(String classId, String qual) {
        return types.qual_name(new Varchar2(classId),new Varchar2(qual)).getValue();
    }

    public void types_qual_reference_check(String qual, String aClass, String info, Container<String> cls, Container<String> info2) {
        // Only class_id and pos are out values read back here. The info text passed as varchar2 is
        // not copied to any container.
        Varchar2 p_qual = new Varchar2(qual);
        Varchar2 p_class_id = new Varchar2(aClass);
        Varchar2 varchar2 = new Varchar2(info);
        Varchar2 class_id = Null.toVarchar2();
        Number pos = Null.toNumber();
        types.qual_reference_check(p_qual,p_class_id,varchar2,class_id,pos);
        cls.setValue(class_id.getValue());
        // pos is returned through info2 as text from toString, so its numeric value reaches the
        // caller as a string.
        info2.setValue(pos.toString());
    }

    public void types_qualprop_ext(String qual, String aClass, String attr, Container<String> cont1, Container<String> cont2, Container<String> cont3, Container<String> cont4) {
        // The class argument goes into a Varchar2 named p_script and is passed in the second
        // position to qualprop_ext.
        Varchar2 p_qual   = new Varchar2(qual);
        Varchar2 p_script = new Varchar2(aClass);
        Varchar2 varchar2 = new Varchar2(attr);
        Varchar2 v_q_class_id     =  Null.toVarchar2();
        Varchar2 v_q_base_class_id=  Null.toVarchar2();
        Varchar2 v_q_name         =  Null.toVarchar2();
        Varchar2 v_q_target_class =  Null.toVarchar2();
        // The last argument is always "/" here. The four out values are copied to cont1 through
        // cont4 in the order class id, base class id, name and target class.
        types.qualprop_ext(p_qual, p_script, varchar2, v_q_class_id, v_q_base_class_id,
                v_q_name, v_q_target_class, new Varchar2("/"));
        cont1.setValue(v_q_class_id.getValue());
        cont2.setValue(v_q_base_class_id.getValue());
        cont3.setValue(v_q_name.getValue());
        cont4.setValue(v_q_target_class.getValue());
    }

    public void relock(String messageQual, String messageCode, boolean v1, String v2, boolean v3) {
        // v1 becomes a platform Boolean, the fourth argument is always TRUE, and v3 is passed as a
        // plain Java boolean.
        LockManager.getService().relock(new Varchar2(messageQual), new Varchar2(messageCode), ru.fentetec.platform.core.runtime.type.Boolean.valueOf(v1), ru.fentetec.platform.core.runtime.type.Boolean.TRUE, new Varchar2(v2), v3);
    }

    public void context_information_load_data(MetaMethod metaMethod, String returnDataQual, DataSerializer dataSerializer) {
        context_information.load_data(metaMethod, returnDataQual, dataSerializer);
    }

    public void cache_mgr_cache_rollback(boolean asynch, boolean onrollback) {
        // The cast of null to String selects the cache_rollback overload whose first parameter is
        // a String.
        SessionContext.get().getPackage(cache_mgr.class).cache_rollback((String) null, asynch, onrollback);
    }

    public Object getValueFromObject(Object value) {
        return MethodAdapter.getValueFromObject(value);
    }

    public void valmgr_init_class(String className) {
        SessionContext.get().getPackage(valmgr.class).init_class(new Varchar2(className));
    }

    public String getUserProfile() {
        return SessionContext.get().getPackage(rtl.class).getUser().getProfile();
    }

    public String valmgr_getCheckTypes() {
        return valmgr.getCheckTypes();
    }

    public void valmgr_setCheckTypes(String mask) {
        valmgr.setCheckTypes(mask);
    }

    public File stdio_getFile(String qual) throws AccessDeniedException {
        return SessionContext.get().getPackage(stdio.class).getFile(new Varchar2(qual));
    }

    public String stdio_error_message_file_exists() {
        // The fixed code -2 is passed to stdio.error_message, and the resulting text is returned.
        return SessionContext.get().getPackage(stdio.class).error_message(new Number(-2)).getValue();
    }

    public String embedded_interaction_get_resource() {
        return embedded_interaction.get_resource();
    }

    public Integer stdio_finfo(String fileName, Container<String> mdate, Container<Long> fsize) {
        Varchar2 v_mdate = new Varchar2();
        Number v_fsize = new Number();
        // The three Null Varchar2 arguments and Boolean.TRUE are fixed. Only the modification date
        // and size are taken from the out values.
        Number number = SessionContext.get().getPackage(stdio.class).finfo(new Varchar2(fileName), Null.toVarchar2(),
                Null.toVarchar2(), Null.toVarchar2(), v_mdate, v_fsize, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
        mdate.setValue(v_mdate.getValue());
        // Nulls are kept: a null size becomes a null Long, and a null status becomes a null
        // Integer on return.
        fsize.setValue(v_fsize.isNull_booleanValue() ? null : v_fsize.getLongValue());
        return number.isNull_booleanValue() ? null : number.getIntValue();
    }

    public boolean osgiEnabled() {
        return DynamicUtils.isOsgi();
    }

    public String getJavaCompilerVersion() {
        return plib.getJavaCompilerVersion();
    }

    public Object[] nestedTableToArray(Object value) throws IllegalArgumentException {
        // Any value that is not a NestedTable, including null since instanceof is false for null,
        // raises IllegalArgumentException instead of being converted.
        if (value instanceof NestedTable) {
            return ((NestedTable) value).toArray();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public String referenceToString(Object value) throws IllegalArgumentException {
        // A Varchar2 is returned through its toString, while a Ref is reduced to its id's text.
        // Anything else, including null, is rejected.
        if (value instanceof Varchar2) {
            return value.toString();
        }
        else if (value instanceof Ref) {
            return ((Ref) value).getId().toString();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public String timestampToString(java.sql.Timestamp x) {
        // The timestamp is wrapped as a platform Date and formatted with a four-digit year, month,
        // day and 24-hour time, separated by dashes, a space and colons.
        return new ru.fentetec.platform.core.runtime.type.Date((x)).to_char("YYYY-MM-DD HH24:MI:SS").getValue();
    }

    public String executor_get_status(String name) {
        return executor.get_status(new Varchar2(name)).getValue();
    }

    public boolean checkMethodParameterType(Class<?> cls) {
        // Returns true when cls is a subtype of any of BaseObject, IndexByTable or Nullable, and
        // false only when it matches none of them.
        return BaseObject.class.isAssignableFrom(cls) || IndexByTable.class.isAssignableFrom(cls) || Nullable.class.isAssignableFrom(cls);
    }

    public String getVarchar2Value(Object value) throws IllegalArgumentException {
        // Like the other get*Value helpers, this unwraps only its exact platform type and throws
        // IllegalArgumentException for anything else, including null.
        if (value instanceof Varchar2) {
            return ((Varchar2) value).getValue();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public String getClobValue(Object value) throws IllegalArgumentException {
        if (value instanceof Clob) {
            return ((Clob) value).getValue();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public byte[] getBlobValue(Object value) throws IllegalArgumentException {
        if (value instanceof Blob) {
            return ((Blob) value).getValue();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public Boolean getBooleanValue(Object value) throws IllegalArgumentException {
        if (value instanceof ru.fentetec.platform.core.runtime.type.Boolean) {
            // Returns the platform Boolean's Java value, which can itself be null.
            return ((ru.fentetec.platform.core.runtime.type.Boolean) value).getValue();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public Object getBoolean(Boolean value) {
        return ru.fentetec.platform.core.runtime.type.Boolean.valueOf(value);
    }

    public Object getDate(Timestamp value) {
        return new ru.fentetec.platform.core.runtime.type.Date(value);
    }

    public Object getVarchar2(String value) {
        return new Varchar2(value);
    }

    public URL convertURL(URL url) {
        return DynamicUtils.convertURL(url);
    }

    public void invokeRemoteServiceCall(Method method, Object service, Container<String> requestContainer, Container<String> responseContainer)
                throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The target method receives exactly two Blob arguments, request first and response
        // second, built from the hex text in the two containers.
        Object[] argValues = new Object[2];

        // A null result from hex decoding becomes an empty array, so the service always receives a
        // non-null Blob.
        byte[] decodedParam = Hex.decodeHexStringToByte(requestContainer.getValue());
        argValues[0] = new Blob();
        ((Blob)argValues[0]).assign(decodedParam != null ? decodedParam : new byte[0]);

        decodedParam = Hex.decodeHexStringToByte(responseContainer.getValue());
        argValues[1] = new Blob();
        ((Blob)argValues[1]).assign(decodedParam != null ? decodedParam : new byte[0]);

        // The transaction is committed only after invoke returns normally. If invoke throws, the
        // commit and the write-back below are both skipped and the containers keep their original
        // text.
        method.invoke(service, argValues);
        OperationContext.get().commitTransaction();

        // Both Blobs are read back because the service may have changed either argument. Their
        // toString forms replace the containers' values.
        requestContainer.setValue(((Blob)argValues[0]).toString());
        responseContainer.setValue(((Blob)argValues[1]).toString());
    }


    public void message_app_error(String source, String stack) {
        // Error reporting goes to the session's message package instance, so it reaches the
        // current session.
        SessionContext.get().getPackage(message.class).app_error(source, stack);
    }


    public void message_error(String top, String msg, String def) {
        SessionContext.get().getPackage(message.class).error(top, msg, def);
    }


    public void message_err(Integer code, String top, String msg, String def) {
        // code is passed as a Java Integer; this method does no conversion of its own.
        SessionContext.get().getPackage(message.class).err(code, top, msg, def);
    }

}
