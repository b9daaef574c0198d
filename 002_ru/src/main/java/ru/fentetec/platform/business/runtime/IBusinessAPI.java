/*
 * Declares the business operations the runtime reaches through one interface: value conversion,
 * messages, caches, locks, file and OLE data access, metadata queries, reports and installation
 * details. Results beyond the return value come back through Container holders passed as
 * parameters, as in nav_open_ole, utl_file_f_read and types_qualprop_ext. The two default methods
 * only supply null for a trailing argument and delegate to the full overload. Data loading is
 * pushed to the caller through the DataSerializer callback given to context_information_load_data.
 */
package ru.fentetec.platform.business.runtime;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import ru.fentetec.platform.business.runtime.exception.AccessDeniedException;
import ru.fentetec.platform.core.container.orm.LongData;
import ru.fentetec.platform.core.container.orm.ReportJob;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.security.Certificate;

public interface IBusinessAPI {

    /**
     * Mutable holder for one value, passed so the implementation can hand a result back through a
     * parameter; the no-argument constructor leaves the value null.
     */
    public static class Container<T> {
        private T value;

        public Container() {
        }

        public Container(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // An empty holder prints as an empty string rather than "null", so concatenating it
            // adds nothing.
            return value == null ? "" : value.toString();
        }
    }

    /**
     * These factories return plain Object, while the methods that take an Object back declare
     * IllegalArgumentException, so callers should be ready for it when they pass an object of
     * another kind.
     */
    public Object getDate(Timestamp value);

    public Object getVarchar2(String value);

    public void message_error(String topic, String code, String text);

    public void message_app_error(String topic, String code);

    public void message_err(Integer error, String topic, String code, String text);

    /**
     * Same as the four-argument form with a null text.
     */
    default void message_err(Integer error, String topic, String code) {
        message_err(error, topic, code, null);
    }

    public Object getBoolean(Boolean value);

    public Boolean getBooleanValue(Object value) throws IllegalArgumentException;

    public byte[] getBlobValue(Object value) throws IllegalArgumentException;

    public String referenceToString(Object value) throws IllegalArgumentException;

    public String getVarchar2Value(Object value) throws IllegalArgumentException;

    public String getClobValue(Object value) throws IllegalArgumentException;

    public Object[] nestedTableToArray(Object value) throws IllegalArgumentException;

    public String timestampToString(Timestamp value);

    public boolean checkMethodParameterType(Class<?> type);

    /**
     * Declares the three exceptions that Method.invoke itself throws; f and l are holders the call
     * can fill.
     */
    public void invokeRemoteServiceCall(Method method, Object target, Container<String> f, Container<String> l)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;

    public Object getValueFromObject(Object value);

    public URL convertURL(URL url);

    public void cache_mgr_cache_commit(boolean all, boolean purge);

    public void cache_mgr_cache_flush();

    public void cache_mgr_cache_rollback(boolean all, boolean purge);

    public String context_information_get_standard_comments();

    public String context_information_is_available();

    public String context_information_save_feedback(String objectId, String componentId, String message, String subject,
                                                    String userVoice, int rate, String userEmail);

    public void context_information_remind_later(String objectId, String componentId, String content,
                                                 String userEmail);

    public void context_information_load_data(MetaMethod l_attr, String object_id, DataSerializer data);


    public String embedded_interaction_is_available();

    public String embedded_interaction_is_required();

    public void embedded_interaction_post(String client_context);

    public String embedded_interaction_get_resource();

    public String embedded_interaction_get(String name);

    public void relock(String p_lockid, String p_loxname, boolean p_exclusive, String p_objname, boolean p_mode);

    public void rtl_lock_clear(boolean unlock_locks);

    public String executor_lock_request(String p_lockid, String p_loxname, String p_objname);


    public String method_group_add_group(String p_name, String p_label);

    public void method_group_add_method(String p_group, String p_method);

    public void method_group_remove_group(String p_group);

    public void method_group_remove_method(String p_group, String p_method);

    public void method_group_rename_group(String p_group, String p_name);


    public String inst_info_build_no();

    public String inst_info_revision();

    public String inst_info_version();


    public String getJavaCompilerVersion();

    public boolean osgiEnabled();

    public String nav_get_sysinfo(String sysinfo_name);

    public void nav_setmodule(String module_name, String module_version);

    public String getUserProfile();

    public boolean checkSystemOptionLimit(String option_name);


    public String executor_get_system_id();

    public String executor_get_installation_id();

    public String executor_get_app_name();

    public boolean executor_check_ids(String system_id, String installation_id);

    public String executor_get_limit(String limit_type);

    public boolean executor_option_enabled(String option_code);

    public String executor_get_status(String status);

    public void executor_set_ids(String system_id, String installation_id, String app_name);

    public String edoc_mgr_get_version();

    public String edoc_mgr_is_enabled();

    public void edoc_mgr_add_sign(String docid, String signid, String filename, String signattr, String crattr,
                                  boolean new_signid);

    public List<Certificate> nav_getEdocCertificates();

    public void nav_log_edoc(String docId, String message_1, String docName, String authorName, String docVersion);


    public void nav_del_ole_id(String ole_name, String temp_id, String as_attribute_name);

    public Long nav_set_ole_id(String ole_name, String temp_id, String as_attribute_name);

    /**
     * Besides the returned BigDecimal, a value can come back through the ole_type holder; the same
     * BigDecimal type is what nav_close_ole and the data methods below take as their id.
     */
    public BigDecimal nav_open_ole(String ole_objid, String ole_data, String ole_save, Container<String> ole_type,
                                   int ole_flags);

    public void nav_close_ole(BigDecimal ole_id);

    /**
     * The set methods take position before amount, while the get methods take amount before
     * position; swapping them silently passes the wrong numbers.
     */
    public void nav_set_ole_datac(BigDecimal p_id, byte[] p_value, long p_position, long p_amount);

    public void nav_set_ole_datab(BigDecimal p_id, byte[] p_value, long p_position, long p_amount);

    /**
     * Returns an Integer and hands the data itself back through p_value.
     */
    public Integer nav_get_ole_datac(BigDecimal p_id, Container<String> p_value, long p_amount, long p_position);

    public Integer nav_get_ole_datab(BigDecimal p_id, Container<byte[]> p_value, long p_amount, long p_position);

    public String nav_find_sul();

    public void nav_save_ole(LongData od);


    public void utl_file_delete_file(String p_file);

    public BigDecimal utl_file_f_close(BigDecimal p_file);

    /**
     * The BigDecimal returned here has the type that f_read, f_write and f_close take as p_file.
     */
    public BigDecimal utl_file_f_open(String p_file, String p_open_mode);

    public BigDecimal utl_file_f_read(BigDecimal p_file, Container<byte[]> p_data, BigDecimal p_length);

    public BigDecimal utl_file_f_write(BigDecimal p_file, byte[] p_data, BigDecimal p_length);

    public String utl_file_file_list(String p_dir, int p_find_flags);

    public void utl_file_f_copy(String p_source, String p_dest);

    public String utl_file_error_message(BigDecimal err_code);

    /**
     * Returns nothing; both results come only through the r and i holders.
     */
    public void utl_file_finfo(String p_dir, Container<Boolean> r, Container<String> i);

    public BigDecimal utl_file_mkdir(String p_dir);

    public void utl_file_move_file(String p_source, String p_dest);


    public String nav_get_client_script(String p_script_name);

    public String nav_get_attrs(String p_obgdid);

    public String nav_needs_collection_id(String p_extclass, String p_attr);

    public String nav_pki_supported();

    public String nav_avest_supported();

    public String nav_check_error_message(Container<String> p_status);


    public String types_qual_name(String ptype, String pattr);

    public void types_qual_reference_check(String j_base, String j_type, String j_source, Container<String> objid,
                                           Container<String> seq_number);

    /**
     * Four holders carry results back in addition to the three input strings.
     */
    public void types_qualprop_ext(String ptype, String pattr, String property, Container<String> ptype1,
                                   Container<String> ssettings, Container<String> pcaption, Container<String> phrase);


    public String rtl_getDebugPipeName();

    public String rtl_get_class(Container<String> obgdid, String j_base, String j_types);

    /**
     * Same as the three-argument form with null j_types.
     */
    default String rtl_get_class(Container<String> obgdid, String j_base) {
        return rtl_get_class(obgdid, j_base, null);
    }

    public String rtl_object_class(String object_ext_name, String object_code);

    public String valmgr_new_object(String p_classname, String p_instancename);

    public void valmgr_set_value(String p_objgenid, String p_attribute_code, String p_attribute_type, String pattrvalue);

    public String valmgr_get_obj_name(String p_classname, String pobgdid);

    public String valmgr_get_def_qual(String p_reference_extclass);

    public String valmgr_getCheckTypes();

    public void valmgr_setCheckTypes(String p_checkTypesList);

    public void valmgr_init_class(String p_extclass);

    public String bindings_attr_value_ext(String p_sr_attrcode, String p_location, String p_compname);

    public String bindings_get_value_ext(String p_sr_attrcode, String p_location, String p_compname,
                                         String p_attrclass_code);


    public String stdio_error_message_file_exists();

    public Integer stdio_finfo(String pfilename, Container<String> ptype, Container<Long> psize);

    public String stdio_get_resource(String resourcename, String resourcetype);

    /**
     * AccessDeniedException is checked, so every caller must handle or declare it.
     */
    public File stdio_getFile(String fnam) throws AccessDeniedException;

    public String executor_get_debug_text(String pipe_name);

    public String executor_get_pipe_text(String pipe_name);

    public void executor_change_state(String j_systemid, String j_application, String j_old_state, String j_new_state,
                                      String j_message);

    public void executor_def_destructor(String name, String j_context, String j_destructor);

    /**
     * Callback that receives a whole JDBC ResultSet and may throw SQLException.
     */
    public interface OraDataSerializer {
        public void serializeData(final ResultSet resultSet) throws SQLException;
    }

    /**
     * Implementers must provide both forms, the ResultSet one inherited and the per-attribute one
     * with six strings.
     */
    public interface DataSerializer extends OraDataSerializer {
        public void serializeData(final String attributeCode,
                                  final String presentation,
                                  final String visible,
                                  final String changed,
                                  final String description,
                                  final String depObject);
    }

    /**
     * guarantee is java.util.Date, imported above, not the runtime Date type used elsewhere in the
     * runtime package.
     */
    public ReportJob nav_create_report(int objGdId, int objectClassGdId, String attrCode,
                                       String comment, String rootBindAttr, String englName, String templatePresentation,
                                       String reportGroupPresent, String engineGroup, String reportPresent, Date guarantee,
                                       int priority);

    public void nav_delete_report(int objectId, int objectClassId);
}
