package ru.fentetec.platform.business.runtime.core;
import java.math.BigDecimal;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.edoc.edoc_mgr;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.audit.IAuditService;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl
{
  /**
   * Index-by table of users_info keyed by Number.
   */
  public static class users_tbl extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, users_info>
  {
    private static final long serialVersionUID = 1L;

    public users_tbl()
    {
      super(new IndexByTable.TableTraits<>(Null.toNumber(), users_info.class));
    }

    @Override
    protected users_info createValue()
    {
      return new users_info();
    }

    @Override
    public users_tbl copy()
    {
      // The copy is a new table filled through assign, so the result is a users_tbl and not the
      // base type.
      users_tbl tbl = new users_tbl();
      tbl.assign(this);
      return tbl;
    }
  }

  /**
   * Holder class: both services are looked up on first access to ServiceHolder, not when rtl is
   * loaded. Class initialization makes that lookup happen once per class loader.
   */
  private static class ServiceHolder
  {
    private static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    private static final IAuditService AUDIT_SERVICE = ServiceUtils.lookup(IAuditService.class);
  }

  public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(users_info u_info, ru.fentetec.platform.core.runtime.type.Number u_idx)
  {
    return get_user_info(u_info, u_idx, Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }

  public ru.fentetec.platform.core.runtime.type.Boolean get_user_info(users_info u_info)
  {
    return get_user_info(u_info, Null.toNumber(), Null.toNumber(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }

  public ru.fentetec.platform.core.runtime.type.Boolean get_lock_info(locks_info l_info)
  {
    return get_lock_info(l_info, Null.toNumber());
  }

  public ru.fentetec.platform.core.runtime.type.Boolean get_lock_info(locks_info l_info, ru.fentetec.platform.core.runtime.type.Number l_idx)
  {
    return LockManager.getService().get_lock_info(l_info, l_idx);
  }

  public ru.fentetec.platform.core.runtime.type.Boolean init_user(users_info p_user)
  {
    // A user other than the current one is resolved by the service. A null ID or the current
    // user's ID is filled from the current session instead.
    if (p_user.ID != null && !p_user.ID.eq(cur_user_ID()).booleanValue())
    {
      return ServiceHolder.INSTANCE.init_user(p_user);
    }

    p_user.OS_USER.assign(cur_user_OS_USER());
    p_user.ORA_USER.assign(cur_user_ORA_USER());
    p_user.USERNAME.assign(cur_user_USERNAME());
    // SES_ID is filled only when the caller supplied that field.
    if (p_user.SES_ID != null)
    {
      p_user.SES_ID.assign(cur_user_SES_ID());
    }

    return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
  }

  public static Varchar2 submit_job(ru.fentetec.platform.core.runtime.type.Boolean p_submit, ru.fentetec.platform.core.runtime.type.Boolean p_commit)
  {
    return ServiceHolder.INSTANCE.submit_job(p_submit, p_commit);
  }

  public static Varchar2 submit_job(ru.fentetec.platform.core.runtime.type.Boolean p_submit)
  {
    return submit_job(p_submit, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }

  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event,
     ru.fentetec.platform.core.runtime.type.Number p_node, ru.fentetec.platform.core.runtime.type.Number p_sid)
  {
    // Java nulls from the shorter overloads become typed SQL NULLs, so the service never gets a
    // Java null for these arguments.
    if (p_event == null) p_event = Null.toVarchar2();
    if (p_node == null) p_node = Null.toNumber();
    if (p_sid == null) p_sid = Null.toNumber();
    ServiceHolder.INSTANCE.send_event(p_uid, p_code, p_event, p_node, p_sid);
  }

  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event,
     ru.fentetec.platform.core.runtime.type.Number p_node)
  {
    send_event(p_uid, p_code, p_event, p_node, null);
  }

  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event)
  {
    send_event(p_uid, p_code, p_event, null, null);
  }

  public static void send_event(ru.fentetec.platform.core.runtime.type.Number p_uid, ru.fentetec.platform.core.runtime.type.Number p_code)
  {
    send_event(p_uid, p_code, null, null, null);
  }

  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event, Varchar2 p_user,
     ru.fentetec.platform.core.runtime.type.Number p_uid)
  {
    // Java nulls from the shorter overloads become typed SQL NULLs before the service call.
    if (p_event == null) p_event = Null.toVarchar2();
    if (p_user == null) p_user = Null.toVarchar2();
    if (p_uid == null) p_uid = Null.toNumber();
    ServiceHolder.INSTANCE.send_events(p_code, p_event, p_user, p_uid);
  }

  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event, Varchar2 p_user)
  {
    send_events(p_code, p_event, p_user, null);
  }

  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code, Varchar2 p_event)
  {
    send_events(p_code, p_event, null, null);
  }

  public static void send_events(ru.fentetec.platform.core.runtime.type.Number p_code)
  {
    send_events(p_code, null, null, null);
  }

  private User rtl_user;

  private void lock_init_private()
  {
    // Caches the authenticated session user and clears need_init_lock.
    rtl_user = SessionContext.get().getAuthenticatedUser();
    need_init_lock = false;
  }

  private boolean need_init_lock = true;

  public static void lock_init()
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }

  public ru.fentetec.platform.core.runtime.type.Boolean get_user_list(users_tbl tmp)
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }

  public void counters(ru.fentetec.platform.core.runtime.type.Number p_refresh_period, ru.fentetec.platform.core.runtime.type.Number i)
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }

  public ru.fentetec.platform.core.runtime.type.Number set_server(ru.fentetec.platform.core.runtime.type.Number POS_mod)
  {
    throw new CoreRuntimeException("NOT IMPLEMENTED");
  }

  /**
   * Both operands are cut to int before the AND, so fractions are dropped and only the low 32 bits
   * count. Example: 6 AND 3 gives 2, and 5.9 AND 7 gives 5.
   */
  static ru.fentetec.platform.core.runtime.type.Number bitand(ru.fentetec.platform.core.runtime.type.Number left, ru.fentetec.platform.core.runtime.type.Number right)
  {
    BigDecimal left_ = null;
    BigDecimal right_ = null;
    if (left != null) left_ = left.getValue();
    if (right != null) right_ = right.getValue();
    return new ru.fentetec.platform.core.runtime.type.Number(left_.intValue() & right_.intValue());
  }

  public static ru.fentetec.platform.core.runtime.type.Number clear_locks(Varchar2 p_object)
  {
    return clear_locks(p_object, Null.toNumber());
  }

  public static ru.fentetec.platform.core.runtime.type.Number clear_locks(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Number p_user_id)
  {
    // By default clear_locks waits, because p_nowait is FALSE.
    return clear_locks(p_object, p_user_id, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }

  public static ru.fentetec.platform.core.runtime.type.Number clear_locks(Varchar2 p_object, ru.fentetec.platform.core.runtime.type.Number p_user_id,
     ru.fentetec.platform.core.runtime.type.Boolean p_nowait)
  {
    return LockManager.getService().clear_locks(p_object, p_user_id, p_nowait);
  }

  public static void lock_del(Varchar2 p_object, Varchar2 p_subject)
  {
    // A missing subject becomes a typed NULL.
    if (p_subject == null) p_subject = Null.toVarchar2();
    LockManager.getService().lock_del(p_object, p_subject);
  }

  public static void lock_del(Varchar2 p_object)
  {
    lock_del(p_object, null);
  }

  public static void lock_clear(ru.fentetec.platform.core.runtime.type.Boolean p_all, ru.fentetec.platform.core.runtime.type.Number p_user_id,
     ru.fentetec.platform.core.runtime.type.Boolean p_clear)
  {
    // Omitted flags default to FALSE and an omitted user to a typed NULL.
    if (p_all == null) p_all = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    if (p_user_id == null) p_user_id = Null.toNumber();
    if (p_clear == null) p_clear = ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    // On a read-only DAO, lock_clear does nothing.
    if (OperationContext.get().getDAO().isReadOnly())
    {
      return;
    }
    LockManager.getService().lock_clear(p_all, p_user_id, p_clear);
  }

  public static void lock_clear(ru.fentetec.platform.core.runtime.type.Boolean p_all, ru.fentetec.platform.core.runtime.type.Number p_user_id)
  {
    lock_clear(p_all, p_user_id, null);
  }

  public static void lock_clear(ru.fentetec.platform.core.runtime.type.Boolean p_all)
  {
    lock_clear(p_all, null, null);
  }

  public static void lock_clear()
  {
    lock_clear(null, null, null);
  }

  public static void lock_run(ru.fentetec.platform.core.runtime.type.Number p_job, ru.fentetec.platform.core.runtime.type.Number p_instance)
  {
    ServiceHolder.INSTANCE.lock_run(p_job, p_instance);
  }

  public static void lock_run(ru.fentetec.platform.core.runtime.type.Number p_job)
  {
    // Omitted numeric arguments are passed as new Number instances rather than typed NULLs.
    ServiceHolder.INSTANCE.lock_run(p_job, new ru.fentetec.platform.core.runtime.type.Number());
  }

  public static void lock_run()
  {
    ServiceHolder.INSTANCE.lock_run(new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }

  public static void lock_date(Date p_date, ru.fentetec.platform.core.runtime.type.Boolean p_broken)
  {
    ServiceHolder.INSTANCE.lock_date(p_date, p_broken);
  }

  public static void lock_stop(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node, ru.fentetec.platform.core.runtime.type.Number p_mode)
  {
    ServiceHolder.INSTANCE.lock_stop(p_instance, p_node, p_mode);
  }

  public static void lock_stop(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node)
  {
    lock_stop(p_instance, p_node, new ru.fentetec.platform.core.runtime.type.Number());
  }

  public static void lock_stop(ru.fentetec.platform.core.runtime.type.Number p_instance)
  {
    lock_stop(p_instance, new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }

  public static void lock_stop()
  {
    lock_stop(new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }

  public static void lock_refresh(ru.fentetec.platform.core.runtime.type.Number p_instance, ru.fentetec.platform.core.runtime.type.Number p_node)
  {
    ServiceHolder.INSTANCE.lock_refresh(p_instance, p_node);
  }

  public static void lock_refresh(ru.fentetec.platform.core.runtime.type.Number p_instance)
  {
    lock_refresh(p_instance, new ru.fentetec.platform.core.runtime.type.Number());
  }

  public static void lock_refresh()
  {
    lock_refresh(new ru.fentetec.platform.core.runtime.type.Number(), new ru.fentetec.platform.core.runtime.type.Number());
  }

  public static void check_privs(ru.fentetec.platform.core.runtime.type.Number p_job)
  {
    ServiceHolder.INSTANCE.check_privs(p_job);
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean read_answer(ru.fentetec.platform.core.runtime.type.Number p_wait, ru.fentetec.platform.core.runtime.type.Boolean p_get)
  {
    return ServiceHolder.INSTANCE.read_answer(p_wait, p_get);
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean read_answer(ru.fentetec.platform.core.runtime.type.Number p_wait)
  {
    return read_answer(p_wait, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }

  public static ru.fentetec.platform.core.runtime.type.Boolean read_answer()
  {
    // By default the wait is 1 and p_get is TRUE.
    return read_answer(ru.fentetec.platform.core.runtime.type.Number.ONE(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
  }

  public static void lock_put(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info,
     ru.fentetec.platform.core.runtime.type.Number p_user_id)
  {
    // Missing subject, info and user become typed NULLs before LockManager is called.
    if (p_subject == null) p_subject = Null.toVarchar2();
    if (p_info == null) p_info = Null.toVarchar2();
    if (p_user_id == null) p_user_id = Null.toNumber();
    LockManager.getService().lock_put(p_object, p_subject, p_info, p_user_id);
  }

  public static void lock_put(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info)
  {
    lock_put(p_object, p_subject, p_info, null);
  }

  public static void lock_put(Varchar2 p_object, Varchar2 p_subject)
  {
    lock_put(p_object, p_subject, null, null);
  }

  public static void lock_put(Varchar2 p_object)
  {
    lock_put(p_object, null, null, null);
  }

  public static void lock_put_get(Varchar2 p_object, Varchar2 p_subject, Varchar2 p_info)
  {
    // Missing subject and info become typed NULLs.
    if (p_subject == null) p_subject = Null.toVarchar2();
    if (p_info == null) p_info = Null.toVarchar2();
    LockManager.getService().lock_put_get(p_object, p_subject, p_info);
  }

  /**
   * Plain-string convenience overload; each string is wrapped in a Varchar2.
   */
  public static void lock_put_get(String p_object, String p_subject, String p_info)
  {
    lock_put_get(new Varchar2(p_object), new Varchar2(p_subject), new Varchar2(p_info));
  }
  public static void lock_get(Varchar2 p_object, Varchar2 p_subject)
  {
    // A missing subject becomes a typed NULL.
    if (p_subject == null) p_subject = Null.toVarchar2();
    LockManager.getService().lock_get(p_object, p_subject);
  }

  public static void lock_get(Varchar2 p_object)
  {
    // The omitted subject is passed as a new empty Varchar2.
    lock_get(p_object, new Varchar2());
  }

  private edoc_mgr.transition_ctx_t edoc_check(Varchar2 p_state_id, Varchar2 p_fstate_id, Varchar2 objClassId, Varchar2 objId)
  {
    // State ids are upper-cased before they go into ctx. A missing id becomes a typed NULL rather
    // than a Java null.
    Varchar2 state_id = p_state_id != null ? p_state_id.upper() : Null.toVarchar2();
    Varchar2 fstate_id = p_fstate_id != null ? p_fstate_id.upper() : Null.toVarchar2();
    edoc_mgr.transition_ctx_t ctx = new edoc_mgr.transition_ctx_t();
    ctx.class_id.assign(objClassId);
    ctx.obj_id.assign(objId);
    ctx.ostate_id.assign(state_id);
    ctx.istate_id.assign(fstate_id);
    ctx.src_id.assign(Packages.edoc_mgr().get_edoc_src(ctx.class_id, ctx.obj_id));
    // These defaults are set before any early return. Every caller therefore sees
    // state_changed=false, and is_edoc stays false unless an edoc type is found.
    ctx.state_changed.assign(false);
    ctx.is_edoc.assign(false);
    // Without PKI support, a transition is checked only if the object has an edoc source that
    // exists in edoc_members. Otherwise ctx comes back with is_edoc still false. With PKI support
    // this lookup is skipped and the edoc type is checked directly.
    if (ru.fentetec.platform.core.runtime.type.Boolean.not(Packages.edoc_mgr().pki_supported().eq(1)).booleanValue())
    {
      if (ctx.src_id.isNull_booleanValue())
      {
        return ctx;
      }
      else
      {
        try
        {
          SqlCursor _sql = Context.SQL();
          _sql.prepare("select id from edoc_members where id = ?");
          _sql.setVarchar2(1, ctx.src_id);
          _sql.open(true);
          try
          {
            // When no row is found, code 100 is raised and handled below as "not an edoc". When a
            // row is found, src_id is overwritten with the id read back.
            _sql.fetchExactlyOne();
            _sql.getVarchar2(1, ctx.src_id);
          }
          finally
          {
            _sql.close();
          }
        }
        catch (CoreRuntimeException _e)
        {
          // The exception stays pushed while the handler runs. The finally block pops it on both
          // the rethrow path and the return path, so the push/pop pairs stay balanced.
          Context.pushException(_e);
          try
          {
            // anything but "no data found" is rethrown
            if (!_e.equalsTo(100))
            {
              throw _e;
            }
            return ctx;
          }
          finally
          {
            Context.popException(_e);
          }
        }
      }
    }

    ctx.edt_id.assign(Packages.edoc_mgr().get_edoc_type(ctx.class_id, ctx.obj_id));
    if (ctx.edt_id.isNull_booleanValue())
    {
      return ctx;
    }
    ctx.is_edoc.assign(true);

    // The first check_driver call may already finish. Only if it does not is the block loaded, and
    // then check_driver repeats until it sets action to CDA_FINISH. The loop has no other exit.
    Packages.edoc_mgr().check_driver(ctx);
    if (ctx.action.ne(edoc_mgr.CDA_FINISH).booleanValue())
    {
      ctx.block.assign(Packages.edoc_mgr().get_edoc_block(ctx.class_id, ctx.edt_id, ctx.obj_id));
      do
      {
        Packages.edoc_mgr().check_driver(ctx);
      } while (!ctx.action.eq(edoc_mgr.CDA_FINISH).booleanValue());
    }


    return ctx;
  }

  public ru.fentetec.platform.core.runtime.type.Boolean change_state(RefWithStringId obj, Varchar2 newState, Varchar2 methodName, ru.fentetec.platform.core.runtime.type.Boolean checkAccess)
  {
    return change_state(new ChangeObjInfo(obj), newState, methodName, checkAccess);
  }

  public ru.fentetec.platform.core.runtime.type.Boolean change_state(Ref obj, Varchar2 newState, Varchar2 methodName, ru.fentetec.platform.core.runtime.type.Boolean checkAccess)
  {
    return change_state(new ChangeObjInfo(obj), newState, methodName, checkAccess);
  }

  /**
   * Both the Ref and the RefWithStringId overloads arrive here through ChangeObjInfo, so the
   * class, object id and current state are read the same way for both.
   */
  private ru.fentetec.platform.core.runtime.type.Boolean change_state(ChangeObjInfo obj, Varchar2 newState, Varchar2 methodName, ru.fentetec.platform.core.runtime.type.Boolean checkAccess)
  {
    MetaClass cls = MetamodelDataAccess.getInstance().getClassById(obj.getClassId().getValue());

    if (!cls.hasSelfState())
    {
      // Classes without their own states are reported with error -20999.
      Packages.message().err(-20999, "CLS", "NO_STATES", cls.getId());
    }

    // An edoc check is needed only when the edoc manager is installed and the class is registered
    // as an edoc class. edoc stays null otherwise, and every later use of it is guarded by this
    // same flag.
    boolean needEdocCheck = false;
    if (Packages.edoc_mgr().is_installed().eq(1).booleanValue())
    {
      needEdocCheck = MetamodelDataAccess.getInstance().getEdocClass(obj.getClassId().getValue()) != null;
    }
    edoc_mgr.transition_ctx_t edoc = null;
    if (needEdocCheck)
    {
      // edoc_check runs before pass_state, with the object's current state as the source and
      // newState as the target.
      edoc = edoc_check(obj.getStateId(), newState, obj.getClassId(), obj.getObjId());
    }

    if (pass_state(obj, newState, methodName, checkAccess).booleanValue())
    {
      // The state is logged here only when valmgr reports the log trigger flag disabled and the
      // class has its own states with state logging.
      if (valmgr.hasLogTriggerFlagDisabled() && cls.hasSelfState() && cls.hasStateLogging())
      {
        Packages.rtl().log_state(obj.getObjId(), obj.getStateId(), obj.getClassId());
      }
      if (needEdocCheck)
      {
        // Pending changes are flushed before finish_trans. Only this success branch marks
        // state_changed; the failure branch below finishes with it still false.
        OperationContext.get().flush();
        edoc.state_changed.assign(true);
        Packages.edoc_mgr().finish_trans(edoc);
      }
      return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
    }
    else
    {
      if (needEdocCheck)
      {
        OperationContext.get().flush();
        Packages.edoc_mgr().finish_trans(edoc);
      }
      return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }
  }

  /**
   * A null object id returns without doing anything. Otherwise the class is resolved through
   * get_class under the CHANGE_STATE tag and the id is converted to a number for the Ref.
   */
  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name, Varchar2 p_class_id, ru.fentetec.platform.core.runtime.type.Boolean p_async)
  {
    Varchar2 v_class_id = new Varchar2();
    Varchar2 v_object_id = new Varchar2(p_object_id);
    if (v_object_id.isNull_booleanValue()) return;

    v_class_id.assign(get_class(v_object_id, p_class_id, new Varchar2("CHANGE_STATE")));

    Ref ref = (Ref) valmgr.getObjectRef$(v_class_id);
    ref.setId(v_object_id.toNumber());
    change_state(ref, p_new_state, p_method_name, p_async);
  }

  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name, Varchar2 p_class_id)
  {
    change_state(p_object_id, p_new_state, p_method_name, p_class_id, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }

  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state, Varchar2 p_method_name)
  {
    change_state(p_object_id, p_new_state, p_method_name, Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }

  public void change_state(Varchar2 p_object_id, Varchar2 p_new_state)
  {
    change_state(p_object_id, p_new_state, Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }

  public void change_state(Varchar2 p_object_id)
  {
    change_state(p_object_id, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
  }
}
