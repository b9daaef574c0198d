package ru.fentetec.platform.business.runtime.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaState;
import ru.fentetec.platform.core.container.orm.metamodel.MetaTransition;
import ru.fentetec.platform.core.dao.TransactionContext;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Package implementation. Each instance keeps its own stack of state-change frames; the two tables
 * below and g_stack_idx must always move together.
 */
@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {

    /**
     * Lazy holder: both lookups run on the first use of ServiceHolder, and JVM class
     * initialisation makes them run once even when several threads get there first.
     */
    private static class ServiceHolder {
        private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
        private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
    }
    /**
     * Per-frame flag, keyed by stack index, read through change_state_error_status and set through
     * change_state_error.
     */
    private final ru.fentetec.platform.core.packages.constant.BooleanTable to_change_state = new ru.fentetec.platform.core.packages.constant.BooleanTable();
    /**
     * Saved pass_state_context_t per frame, under the same keys as to_change_state.
     */
    private final pass_state_context_tbl_t change_state_stack = new pass_state_context_tbl_t();
    /**
     * Index of the top frame; 0 means the stack is empty.
     */
    private final ru.fentetec.platform.core.runtime.type.Number g_stack_idx = new ru.fentetec.platform.core.runtime.type.Number(0);
    /**
     * Initial ACTIVITY value given to every new frame.
     */
    public static final ru.fentetec.platform.core.runtime.type.Number act_chk_valid_sn = new ru.fentetec.platform.core.runtime.type.Number(0);
    /**
     * Transition lookup in loop_iter with neither the target state nor the method fixed.
     */
    public static final ru.fentetec.platform.core.runtime.type.Number loop_null = new ru.fentetec.platform.core.runtime.type.Number(0);
    /**
     * Only the target state (FSTATE_ID) is fixed; the method is taken from the transition.
     */
    public static final ru.fentetec.platform.core.runtime.type.Number loop_s = new ru.fentetec.platform.core.runtime.type.Number(1);
    /**
     * Only the method is fixed; the target state is taken from the transition.
     */
    public static final ru.fentetec.platform.core.runtime.type.Number loop_m = new ru.fentetec.platform.core.runtime.type.Number(2);
    /**
     * Both the target state and the method are fixed.
     */
    public static final ru.fentetec.platform.core.runtime.type.Number loop_sm = new ru.fentetec.platform.core.runtime.type.Number(3);

    /**
     * Заменяет в str все вхождения str1 (без учёта регистра) на str2
     */
    public static Varchar2 safe_replace(Varchar2 str, Varchar2 str1, Varchar2 str2) {
        // Positions are 1-based. Example: str "aXbx", str1 "x", str2 "-": matches at 2 and 4 give
        // "a-" then "a-b-", and pos1 becomes 5 > len 4, so the loop ends.
        ru.fentetec.platform.core.runtime.type.Number pos1 = new ru.fentetec.platform.core.runtime.type.Number(1);
        ru.fentetec.platform.core.runtime.type.Number len = str.length();
        ru.fentetec.platform.core.runtime.type.Number len1 = str1.length();
        Varchar2 ss = Null.toVarchar2();
        try {
            // An empty or null str gives null, not an empty copy.
            if (!len.isNull_booleanValue() && !len.eq(0).booleanValue()) {
                // A null or empty search string returns a copy of str unchanged.
                if (!len1.isNull_booleanValue() && !len1.eq(0).booleanValue()) {
                    // Matching runs on upper-cased copies, but pieces are cut from the original
                    // str, so unmatched text keeps its case.
                    Varchar2 s = str.upper();
                    Varchar2 s1 = str1.upper();
                    do {
                        ru.fentetec.platform.core.runtime.type.Number pos = s.instr(s1, pos1);
                        // No further match: append the rest of str and stop.
                        if (pos.eq(0).booleanValue()) {
                            ss = ss.concat(str.substr(pos1));
                            return ss;
                        }
                        // Match right at pos1: nothing to copy before the replacement.
                        if (pos.eq(pos1).booleanValue()) {
                            ss = ss.concat(str2);
                        } else {
                            ss = ss.concat(str.substr(pos1, pos.subtract(pos1))).concat(str2);
                        }
                        // Resume after the matched text so replacements are never rescanned.
                        pos1 = pos.add(len1);
                    } while (!pos1.gt(len).booleanValue());
                    return ss;
                }
                return new Varchar2(str);
            }
            return Null.toVarchar2();
        } catch (ValueErrorException e) {
            return new Varchar2(str);
        }
    }

    /**
     * Passes a null replacement.
     */
    public static Varchar2 safe_replace(Varchar2 str, Varchar2 str1) {
        return safe_replace(str, str1, Null.toVarchar2());
    }

    /**
     * With a null search string this always returns a copy of str (see the check on len1).
     */
    public static Varchar2 safe_replace(Varchar2 str) {
        return safe_replace(str, Null.toVarchar2(), Null.toVarchar2());
    }

    /**
     * Convert Method Short Name to ID
     */
    @Deprecated
    public static void sn2id(Varchar2 p_class_id, Varchar2 p_object_id, Varchar2 p_method_name, Varchar2 p_method_id) {
        // The class id buffer holds 16 characters; the method short name is upper-cased before
        // lookup.
        Varchar2 v_class_id = new Varchar2(16);
        v_class_id.assign(p_class_id);
        Varchar2 v_sname = new Varchar2(16);
        v_sname.assign(standard.upper(p_method_name));
        // When an object id is given, its class is looked up and replaces p_class_id.
        if (!p_object_id.isNull_booleanValue()) {
            v_class_id = object_class(p_object_id, p_class_id);
        }
        if (v_class_id.isNull_booleanValue()) {
            Packages.message().error("EXEC", "SN2ID", ns(p_class_id), ns(p_object_id), ns(p_method_name));
        }
        ServiceHolder.INSTANCE.sn2id(v_class_id, v_sname, p_method_id);
    }

    /**
     * Runs the check method (p_check true, METH_SNAME) or the transition method (METHOD) for ctx.
     * Returns TRUE when the method has no record, and in check mode also when it fails or the
     * group check denies it. Returns FALSE after a successful run.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean call_check(ChangeObjInfo obj, pass_state_context_t ctx, ru.fentetec.platform.core.runtime.type.Boolean p_check) {
        Varchar2 meth_sn = new Varchar2();
        Varchar2 v_sname = new Varchar2();
        Varchar2 v_class_id = new Varchar2();
        Varchar2 belong_grp = new Varchar2();
        Varchar2 exec_str = new Varchar2();
        ru.fentetec.platform.core.runtime.type.Boolean chk_grp = new ru.fentetec.platform.core.runtime.type.Boolean(true);
        if (p_check.booleanValue()) {
            meth_sn.assign(ctx.METH_SNAME);
        } else {
            meth_sn.assign(ctx.METHOD);
        }
        class c_rowtype {

            public final StringBuilder class_id = new StringBuilder();
            public final StringBuilder belong_group = new StringBuilder();
            public final StringBuilder ext_id = new StringBuilder();
        }
        c_rowtype c = new c_rowtype();
        // No record for this short name leaves chk_grp true and makes the method return TRUE at
        // once.
        if (MetamodelDataAccess.getInstance().sn2props(ctx.CLASS_ID.getValue(), meth_sn.getValue(), c.class_id, c.belong_group, c.ext_id)) {
            v_class_id.assign(c.class_id);
            belong_grp.assign(c.belong_group);
            v_sname.assign(c.ext_id);
            chk_grp.assign(false);
        }
  
        if (chk_grp.booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        // Without an ext_id the short name is used as is. Otherwise the method is resolved by that
        // id, and its owner class and short name replace the looked-up values.
        if (v_sname.isNull_booleanValue()) {
            v_sname.assign(meth_sn);
        } else {
            
            MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(v_sname.getValue());
            v_class_id.assign(method.getOwnerClass().getId());
            v_sname.assign(method.getShortName());
           
        }
        // Used only in the error text if execution fails.
        exec_str.assign(v_class_id.concat(".").concat(v_sname).concat(".").concat("execute"));
        // Group membership is checked only when the context asks for access checks and the method
        // has a group.
        if (ctx.CHK_ACCESS.booleanValue() && !belong_grp.isNull_booleanValue()) {
            chk_grp.assign(security.check_belonggroup(belong_grp).eq("1"));
        } else {
            chk_grp.assign(true);
        }
        if (chk_grp.booleanValue()) {
            // The savepoint name depends on the current time in milliseconds.
            String savePointName = "SP" + System.currentTimeMillis();
            cache_mgr.cache_set_savepoint(savePointName);
            
            try {
                MetaMethod method = MetamodelDataAccess.getInstance().getMethodByShortName(v_sname.getValue(), v_class_id.getValue());
                try {
                    Object[] argValues = null;
                    Method javaMethod = null;
                    Class<? extends ru.fentetec.platform.core.runtime.type.Package> javaClass = MethodUtils.getMethodClass(method);
                    // Target is the Java method "<escaped short name>_EXECUTE" taking two
                    // arguments (object ref, class id).
                    javaMethod = MethodUtils.getMethodWithParameters(javaClass.getMethods(), MethodUtils.escapeMethodShortName(v_sname.getValue()) + "_EXECUTE", 2);
                    if (javaMethod == null) {
                        // This exception has no cause, so the catch below wraps it in a new
                        // CoreRuntimeException.
                        throw new CoreRuntimeException("java method not found");
                    }
                    argValues = new Object[] {obj.getRef(), obj.getClassId()};
                    javaMethod.invoke(Context.getPackage(javaClass), argValues);
                } catch (Exception _e) {
                    // Unwrap reflection failures: application and runtime errors raised by the
                    // method pass through as they are; any other cause is wrapped.
                    Throwable ex = _e.getCause();
                    if (ex != null && ex instanceof ApplicationErrorException) {
                        throw (ApplicationErrorException) ex;
                    } else if (ex != null && ex instanceof CoreRuntimeException) {
                        throw (CoreRuntimeException) ex;
                    } else if (_e instanceof InvocationTargetException && ex != null) {
                        throw new CoreRuntimeException(ex);
                    } else {
                        throw new CoreRuntimeException(_e);
                    }
                }
            } catch (CoreRuntimeException _e) {
                // The error is kept in ctx.ERROR and stays registered in Context only while it is
                // handled here.
                ctx.ERROR = _e;
                Context.pushException(_e);
                try {
                    // Roll back only if the savepoint still exists.
                    if (TransactionContext.get().existsSavePoint(savePointName)){
                        Context.getPackage(cache_mgr.class).cache_rollback(savePointName);
                    }
                    if (p_check.booleanValue()) {
                        return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
                    }
                    MetaClass objClass = MetamodelDataAccess.getInstance().getClassById(obj.getClassId().getValue());
                    // For classes that call transitions statically, the original exception is
                    // rethrown and the stack is not unwound.
                    if (objClass != null && objClass.isStaticCallTransition()) {
                        throw _e;
                    }
                    // Drop this frame and all frames above it before raising the transition error.
                    unwind_change_state_error(ctx.STACK_IDX);
                    Packages.message().error_repeat(message().get_text(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("ERROR_TRANSITION"), ctx.METH_SNAME, ctx.OBJ_ID, ctx.CLASS_ID, exec_str, null, null, null, null, null), _e);
                } finally {
                    Context.popException(_e);
                }
            }
        } else {
            if (p_check.booleanValue()) {
                return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
            }
            unwind_change_state_error(ctx.STACK_IDX);
            message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("LOCKED_BELONG_GROUP"), belong_grp, null, null, null, null, null, null, null, null);
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public ru.fentetec.platform.core.runtime.type.Number change_state_error_idx() {
        return g_stack_idx;
    }

    /**
     * Null counts as 0. An index above 1 drops that frame and all above it, and the previous frame
     * becomes the top. Example: frames 1..4, index 3 removes 3 and 4 and leaves g_stack_idx = 2.
     * Any other index clears the whole stack.
     */
    public void unwind_change_state_error(ru.fentetec.platform.core.runtime.type.Number _p_stack_idx) {
        ru.fentetec.platform.core.runtime.type.Number p_stack_idx = (_p_stack_idx != null) ? _p_stack_idx : new ru.fentetec.platform.core.runtime.type.Number(0);
        g_stack_idx.assign(standard.nvl(p_stack_idx, new ru.fentetec.platform.core.runtime.type.Number(0)));
        if (g_stack_idx.gt(1).booleanValue()) {
            change_state_stack.delete(g_stack_idx, (ru.fentetec.platform.core.runtime.type.Number) change_state_stack.last());
            to_change_state.delete(g_stack_idx, (ru.fentetec.platform.core.runtime.type.Number) to_change_state.last());
            g_stack_idx.assign(g_stack_idx.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
        } else {
            change_state_stack.delete();
            to_change_state.delete();
            g_stack_idx.assign(0);
        }
    }

    public void unwind_change_state_error() {
        unwind_change_state_error(new ru.fentetec.platform.core.runtime.type.Number(0));
    }

    /**
     * Null index means the top frame. If that frame exists, its saved context is copied into
     * p_status and its flag is returned. Otherwise p_status is left unchanged and null is
     * returned.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean change_state_error_status(pass_state_context_t p_status, ru.fentetec.platform.core.runtime.type.Number _p_stack_idx) {
        ru.fentetec.platform.core.runtime.type.Number p_stack_idx = (_p_stack_idx != null) ? _p_stack_idx : new ru.fentetec.platform.core.runtime.type.Number(Null.toNumber());
        ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number();
        idx.assign(standard.nvl(p_stack_idx, g_stack_idx));
        if (to_change_state.exists(idx).booleanValue()) {
            p_status.assign(change_state_stack.get(idx));
            return to_change_state.get(idx);
        }
        return Null.toBoolean();
    }

    public ru.fentetec.platform.core.runtime.type.Boolean change_state_error_status(pass_state_context_t p_status) {
        return change_state_error_status(p_status, Null.toNumber());
    }

    @PackageImplFunction(name = "change_state_error")
    public void change_state_error(@PackageImplFunctionParam(name = "p_change", dir = "def", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean _p_change,
            @PackageImplFunctionParam(name = "p_stack_idx", dir = "def", base = "number") ru.fentetec.platform.core.runtime.type.Number _p_stack_idx) {
        // Sets the flag of a frame (null index means the top frame); a null flag is stored as
        // FALSE, and a missing frame is ignored.
        ru.fentetec.platform.core.runtime.type.Boolean p_change = (_p_change != null) ? _p_change : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        ru.fentetec.platform.core.runtime.type.Number p_stack_idx = (_p_stack_idx != null) ? _p_stack_idx : new ru.fentetec.platform.core.runtime.type.Number(Null.toNumber());
        ru.fentetec.platform.core.runtime.type.Number idx = new ru.fentetec.platform.core.runtime.type.Number();
        idx.assign(standard.nvl(p_stack_idx, g_stack_idx));
        if (to_change_state.exists(idx).booleanValue()) {
            to_change_state.get(idx, true).assign(standard.nvl(p_change, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
        }
    }

    public void change_state_error(ru.fentetec.platform.core.runtime.type.Boolean p_change) {
        change_state_error(p_change, Null.toNumber());
    }

    /**
     * Resets the top frame's flag to FALSE.
     */
    public void change_state_error() {
        change_state_error(ru.fentetec.platform.core.runtime.type.Boolean.FALSE, Null.toNumber());
    }

    /**
     * Pushes a new frame for obj's current state and fills ctx. Any failure looking up the class
     * or state comes out as a CoreRuntimeException.
     */
    private void init_pass_state_ctx(pass_state_context_t ctx, ChangeObjInfo obj, Varchar2 _p_new_state, 
            Varchar2 _p_method_name,ru.fentetec.platform.core.runtime.type.Boolean _p_access) {
        Varchar2 p_new_state = _p_new_state != null ? _p_new_state : new Varchar2(Null.toVarchar2());
        Varchar2 p_method_name = _p_method_name != null ? _p_method_name : new Varchar2(Null.toVarchar2());
        ru.fentetec.platform.core.runtime.type.Boolean p_access = _p_access != null ? _p_access : new ru.fentetec.platform.core.runtime.type.Boolean(false);
        MetaState state = null;

        try {
            MetaClass cls = MetamodelDataAccess.getInstance().getClassById(obj.getClassId().getValue());
            state = (MetaState) cls.getStates().get(obj.getStateId().getValue());
        } catch (Exception _ex) {
            CoreRuntimeException e = new CoreRuntimeException(_ex);
            Context.pushException(e);
            try {
                throw e;
            } finally {
                Context.popException(e);
            }
        }
        if (state != null) {
            ctx.METH_SNAME.assign(state.getValidateMethodShortName());
            ctx.STATE_NAME.assign(state.getName());
        } else {
            // No such state in the class: raise NO_STATE_INFO with code 100.
            CoreRuntimeException e = new CoreRuntimeException(100);
            Context.pushException(e);
            try {
                Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("NO_STATE_INFO"), obj.getStateId(), obj.getObjId(), obj.getClassId(), null, null, null, null, null,
                        null, e);
            } finally {
                Context.popException(e);
            }
        }
        // The index moves up before STACK_IDX is set, so ctx records its own slot.
        g_stack_idx.assign(g_stack_idx.add(1));
        ctx.OBJ_ID.assign(obj.getObjId());
        ctx.CLASS_ID.assign(obj.getClassId());
        ctx.STATE_ID.assign(obj.getStateId());
        ctx.FSTATE_ID.assign(p_new_state);
        ctx.METHOD.assign(p_method_name);
        ctx.CHK_ACCESS.assign(p_access);
        ctx.ACTIVITY.assign(act_chk_valid_sn);
        // POSITION starts at -1 before any transition has been found.
        ctx.POSITION.assign(ru.fentetec.platform.core.runtime.type.Number.minus(1));
        ctx.STACK_IDX.assign(g_stack_idx);
        ctx.TRN_ACCESS.assign(true);
        ctx.RESULT.assign(false);
        change_state_stack.get(g_stack_idx, true).assign(ctx);
        to_change_state.get(g_stack_idx, true).assign(true);
        // A state without a validation method goes straight on to pass$state.
        if (ctx.METH_SNAME.isNull_booleanValue()) {
            pass$state(ctx);
        }
    }

    private void loop_iter(pass_state_context_t ctx) {
        // Cleared so a transition from an earlier pass cannot hide a failed lookup.
        ctx.TRANS_ID.assign(Null.toVarchar2());
        if (ctx.LOOP_TYPE.eq(loop_sm).booleanValue()) {
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, ctx.FSTATE_ID, ctx.METHOD);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            // Each branch raises its own error only while TRN_ACCESS is true; the frame is unwound
            // first.
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                message msg = Packages.message();
                Packages.lib();
                msg.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CHANGE_STATE_MS"), ctx.OBJ_ID, ctx.STATE_NAME,
                        standard.nvl(lib.state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), standard.nvl(ctx.METHOD, new Varchar2("<NULL>")), null, null, null, null, null, ctx.ERROR);
            }
        } else if (ctx.LOOP_TYPE.eq(loop_s).booleanValue()) {
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, ctx.FSTATE_ID, null);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                ctx.METHOD.assign(transition.getTransitionMethodShortName());
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                message msg = Packages.message();
                Packages.lib();
                msg.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("AUTO_CHANGE_STATE_S"), ctx.OBJ_ID, ctx.STATE_NAME,
                        standard.nvl(lib.state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), null, null, null, null, null, null, ctx.ERROR);
            }
        } else if (ctx.LOOP_TYPE.eq(loop_m).booleanValue()) {
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, null, ctx.METHOD);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                // The target state is updated only when the transition names one.
                if (transition.getFinalState() != null) {
                    ctx.FSTATE_ID.assign(transition.getFinalState().getStateId());
                }
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CHANGE_STATE_M"), ctx.OBJ_ID, ctx.STATE_NAME,
                        standard.nvl(ctx.METHOD, new Varchar2("<NULL>")), null, null, null, null, null, null, ctx.ERROR);
            }
        } else if (ctx.LOOP_TYPE.eq(loop_null).booleanValue()) {
            MetaTransition transition = findTransition(ctx.CLASS_ID, ctx.POSITION, ctx.STATE_ID, null, null);
            if (transition != null) {
                ctx.TRANS_ID.assign(transition.getId());
                if (transition.getFinalState() != null) {
                    ctx.FSTATE_ID.assign(transition.getFinalState().getStateId());
                }
                ctx.METHOD.assign(transition.getTransitionMethodShortName());
                ctx.METH_SNAME.assign(transition.getCheckMethodShortName());
                ctx.POSITION.assign(transition.getPosition());
            }
            if (ctx.TRANS_ID.isNull_booleanValue() && ctx.TRN_ACCESS.booleanValue()) {
                unwind_change_state_error(ctx.STACK_IDX);
                Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("AUTO_CHANGE_STATE"), ctx.OBJ_ID, ctx.STATE_NAME, null, null, null, null, null, null,
                        null, ctx.ERROR);
            }
        } else {
            Packages.message().error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("ASSERT: ctx.loop_type"), null, null, null, null, null, null, null, null,
                    null, ctx.ERROR);
        }
        // Still no transition (for example when TRN_ACCESS is false): unwind and raise
        // CHANGE_STATE_ACCESS naming the user.
        if (ctx.TRANS_ID.isNull_booleanValue()) {
            unwind_change_state_error(ctx.STACK_IDX);
            message msg = Packages.message();
            Packages.lib();
            msg.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CHANGE_STATE_ACCESS"), ctx.OBJ_ID, ctx.STATE_NAME,
                    standard.nvl(lib.state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), usr(), null, null, null, null, null, ctx.ERROR);
        }
    }
}
