package ru.fentetec.platform.business.runtime.core.edoc;

import java.lang.reflect.Method;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.core.container.FunctionBlock;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public final class edoc_mgr extends Package {


    private final Boolean as_do_signs = new Boolean(false);
    private final Raw as_key_id = new Raw();
    private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();
    private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();
    private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();

    private void not_enough_signs(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_obj_id, final Varchar2 p_state_id, final Number p_required_signs, final Number p_existing_signs) {
        final Varchar2 meth_short_name = new Varchar2();
        // Local class so the message captures this call's identifiers and the view operation short
        // name. The name is read when the message is built, so an early message carries it still
        // empty.
        class get_message_class {
            public Varchar2 get_message(Varchar2 p_err) {
                // A null error text is replaced with a Null-valued Varchar2 before get_err_props
                // is called.
                if (p_err == null) {
                    p_err = new Varchar2(Null.toVarchar2());
                }

                final Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.NOT_ENOUGH_SIGNS"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id);
                add_prop(msg, params.state_id, p_state_id);
                add_prop(msg, params.cls_frm_map_meth, meth_short_name);
                add_prop(msg, params.required_signs, p_required_signs.toVarchar2());
                add_prop(msg, params.have_signs, p_existing_signs.toVarchar2());
                return msg;
            }
        };
        final get_message_class get_message = new get_message_class();
        // Определение короткого имени операции просмотра ЭД
        try {
            final SqlCursor sql = Context.SQL();
            sql.prepare("select CLS_FRM_MAP_METH from EDOC_CLASSES where class_id = ?");
            sql.setVarchar2(1, p_class_id);
            sql.open(true);
            try {
                sql.fetchExactlyOne();
                sql.getVarchar2(1, meth_short_name);
            } finally {
                sql.close();
            }
        } catch (final CoreRuntimeException ex) {
            Context.pushException(ex);
            try {
                // 100 - запись не найдена
                if (!ex.equalsTo(100)) {
                    throw ex;
                }
                Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.NOT_ENOUGH_SIGNS] Не могу получить короткое имя операции просмотра"));
                // Reports that the EDOC_CLASSES row is missing for this class. Control returns
                // here only if signs_error does not throw, and meth_short_name is then still null,
                // so the empty-name branch below runs as well.
                signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(), reason.reglament_is_absent, get_message.get_message(Packages.edoc_utils().format_err_msg(reason.reglament_is_absent_err, null, null)), null);
            } finally {
                Context.popException(ex);
            }
        }

        // Also reached when the EDOC_CLASSES row exists but CLS_FRM_MAP_METH is null.
        if (meth_short_name.isNull_booleanValue()) {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.NOT_ENOUGH_SIGNS] Пустое короткое имя операции просмотра"));
            signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(), reason.empty_cls_frm_map_meth, get_message.get_message(Packages.edoc_utils().format_err_msg(reason.empty_cls_frm_map_meth_err, null, null)), null);
        }

        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.NOT_ENOUGH_SIGNS] Короткое имя операции просмотра: ").concat(meth_short_name));
        // Always reached when the earlier branches return, so every call ends with a
        // not_enough_signs error carrying the required and existing sign counts.
        signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(), reason.not_enough_signs, get_message.get_message(Packages.edoc_utils().format_err_msg(reason.not_enough_signs_err, null, null)), null);
    }

    public Varchar2 get_edoc_type(Varchar2 p_class_id, Varchar2 p_obj_id) {
        return get_edoc_(p_class_id, p_obj_id, "GET_EDOC_TYPE");
    }

    public Varchar2 get_edoc_src(Varchar2 p_class_id, Varchar2 p_obj_id) {
        return get_edoc_(p_class_id, p_obj_id, "GET_EDOC_SRC");
    }

    /**
     * Calls a single-argument method by name on the class's edoc Agent. The object instance is
     * wrapped as the reference type that the Agent method declares for its first parameter.
     */
    private Varchar2 get_edoc_(Varchar2 p_class_id, final Varchar2 p_obj_id, final String method_name) {
        try {
            Class<? extends Package> javaClass = getMethodClass(p_class_id);

            final Method javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(), method_name, 1);
            Class<?>[] argClasses = javaMethod.getParameterTypes();
            final BaseObject instance = (BaseObject) valmgr.getObject(p_obj_id, p_class_id);
            // The reference is built from the method's declared parameter type, so the Agent
            // method's first parameter type decides which reference kind is passed.
            Object refObj = MethodAdapter.getRefForInstance(argClasses[0], instance);
            final Object[] argValues = {refObj};

            // Runs the Agent method under the instance's DAO. If valmgr returns null, the class
            // DAO is used instead.
            return OperationContext.get().doWithDAO(new FunctionBlock<Varchar2>() {
                @Override
                public Varchar2 invoke() {
                    try {
                        // Reflection failures such as InvocationTargetException are wrapped, so
                        // callers see only CoreRuntimeException.
                        return (Varchar2) javaMethod.invoke(Context.getPackage(javaClass), argValues);
                    } catch (Exception e) {
                        throw new CoreRuntimeException(e);
                    }
                }
            }, (instance != null ? instance.getDAO() : DataSourceService.getClassDAO(p_class_id.getValue())));
        } catch (CoreRuntimeException e){
            throw e;
        } catch(Exception e) {
            throw new CoreRuntimeException(e);
        }
    }

    public Varchar2 get_edoc_block(Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_obj_id) {
        try {
            Class<? extends Package> javaClass = getMethodClass(p_class_id);

            final Method javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(), "GET_EDOC_BLOCK", 2);
            // GET_EDOC_BLOCK takes the document type id and the object id as a Number, so p_obj_id
            // must convert to a number.
            final Object[] argValues = {p_edt_id, p_obj_id.toNumber()};

            return OperationContext.get().doWithDAO(new FunctionBlock<Varchar2>() {
                @Override
                public Varchar2 invoke() {
                    try {
                        return (Varchar2) javaMethod.invoke(Context.getPackage(javaClass), argValues);
                    } catch (Exception e) {
                        throw new CoreRuntimeException(e);
                    }
                }
            }, DataSourceService.getClassDAO(p_class_id.getValue()));
        } catch (CoreRuntimeException e){
            throw e;
        } catch(Exception e) {
            throw new CoreRuntimeException(e);
        }
    }


    public void get_block_and_src(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_obj_id, final Varchar2 p_src_id, final Varchar2 p_block) {
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.GET_BLOCK_AND_SRC] Получение текущего блока и источника"));

        p_src_id.assign(get_edoc_src(p_class_id, p_obj_id));
        p_block.assign(get_edoc_block(p_class_id, p_edt_id, p_obj_id));

        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_BLOCK_AND_SRC] Источник: ").concat(p_src_id));
        Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.GET_BLOCK_AND_SRC] Блок: ").concat(p_block));
    }

    /**
     * Builds "<business package>.<lowercased class id>.edoc.Agent". For example, with package
     * "pkg" and class id "ABC" the name is "pkg.abc.edoc.Agent".
     */
    private static Class<? extends ru.fentetec.platform.core.runtime.type.Package> getMethodClass(Varchar2 p_class_id) throws Exception {
        String javaClassName = new StringBuilder().append(GlobalSettings.get().getBusinessPackage()).append(".")
                .append(p_class_id.getValue().toLowerCase()).append(".").append("edoc").append(".").append("Agent")
                .toString();

        return MethodUtils.getMethodClass(javaClassName);
    }


    private void get_edo_data(final Varchar2 p_class_id, final Varchar2 p_obj_id, final Varchar2 p_state_id, Varchar2 p_edt_id, final Varchar2 p_src_id, final Varchar2 p_block) {
        // The type is looked up through the Agent only when p_edt_id is null.
        final Varchar2 edt_id = new Varchar2(standard.nvl(p_edt_id, get_edoc_type(p_class_id, p_obj_id)));

        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.GET_EDO_DATA] Получение текущего блока, источника и состояния"));
        // The state is always taken from the object. The cast assumes valmgr returns an Instance
        // for this class.
        p_state_id.assign(((Instance) valmgr.getObject(p_obj_id, p_class_id)).stateId);
        p_edt_id.assign(edt_id);

        // Without a document type there is no block or source to fetch, so p_src_id and p_block
        // keep the values the caller passed in.
        if (!edt_id.isNull_booleanValue()) {
            get_block_and_src(p_class_id, edt_id, p_obj_id, p_src_id, p_block);
        }

        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_EDO_DATA] Состояние: ").concat(p_state_id));
        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_EDO_DATA] ТЭД: ").concat(p_edt_id));
        Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.GET_EDO_DATA] Источник: ").concat(p_src_id));
        Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.GET_EDO_DATA] Блок: ").concat(p_block));
    }


    private void check_edoc_sign(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Varchar2 p_src_id, final Varchar2 p_obj_id, final Object p_block,
                                 final Raw p_sign, final Varchar2 p_characterset, final Varchar2 p_archive_check, final Date p_created,
                                 final Boolean p_failed_signs_i, final Raw p_key_id, Boolean raise_expired) {

        // A null raise_expired is treated as false.
        final Boolean p_raise_expired = (raise_expired != null ? raise_expired : new Boolean(false));
        crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
        // Builds the error property string for signature failures, including the key id hash as it
        // stands when the message is built. The key id is assigned only after a successful verify,
        // so on failure it holds the caller's value.
        class get_message_class {
            public Varchar2 get_message(Varchar2 p_err) {
                if (p_err == null) {
                    p_err = new Varchar2(Null.toVarchar2());
                }
                final Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_EDOC_SIGN"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id);
                add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(p_key_id));
                return msg;
            }
        };
        get_message_class get_message = new get_message_class();

        try {
            signed_data.edt_id.assign(p_edt_id);
            signed_data.src_id.assign(p_src_id);
            signed_data.archive_check.assign(p_archive_check);
            signed_data.created.assign(p_created);

            Packages.crypt_mgr().verify_data_sign(signed_data, p_block, p_sign, p_characterset, p_raise_expired);

            // Read only after verify_data_sign returns without error, so p_key_id is left
            // untouched on any failure.
            p_key_id.assign(signed_data.signer.certificate.id);

        } catch (final CoreRuntimeException ex) {
            Context.pushException(ex);
            try {
                // Only -20401 and -20403 are handled here; any other error code from the
                // verification is rethrown unchanged after the exception context is restored.
                if (ex.equalsTo(-20401)) {
                    // -20401 marks an invalid signature. If the final state allows failed
                    // signatures, the reason is logged and the method returns normally; otherwise
                    // it becomes a signs error.
                    if (p_failed_signs_i.booleanValue()) {
                        Packages.edoc_logger().log(p_obj_id.toNumber(), p_class_id, p_edt_id,
                                Packages.method().extract_property(Context.SQLERRM(), params.reason),
                                get_message.get_message(null));
                        Packages.edoc_logger().ws(loglevel.info,
                                new Varchar2("[EDOC.CHECK_EDOC_SIGN] Конечное состояние разрешает игнорировать ошибку."));
                    } else {
                        signs_error(p_class_id, p_edt_id, p_obj_id.toNumber(),
                                null, get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                    }
                } else if (ex.equalsTo(-20403)) {
                    // -20403 is reported as a provider error rather than a signature error.
                    provider_error(p_class_id, p_edt_id, p_obj_id.toNumber(),
                            get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                } else {
                    throw ex;
                }
            } finally {
                Context.popException(ex);
            }

        }
    }

    private Boolean is_as_mode() {
        // Server signing mode needs both a key id and the do-signs flag set.
        return Boolean.not(as_key_id.isNull()).and(as_do_signs);
    }
}
