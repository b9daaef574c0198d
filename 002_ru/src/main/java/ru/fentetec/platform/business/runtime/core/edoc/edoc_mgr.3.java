package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@SuppressWarnings("ALL")
public final class edoc_mgr extends ru.fentetec.platform.core.runtime.type.Package {

  private void check_start(transition_ctx_t ctx) {

    // Builds an error message from the error's properties plus the procedure name, class, document
    // type and instance of this transition.
    class get_message {
      public Varchar2 get_message( Varchar2 p_err_) {
        // A null error code is replaced by a null Varchar2 so get_err_props always receives an
        // object.
        Varchar2 p_err = p_err_ != null ? p_err_ : new Varchar2(Null.toVarchar2());
        Varchar2 msg = new Varchar2(get_err_props(p_err));
        add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_START"));
        add_prop(msg, params.class_id, ctx.class_id);
        add_prop(msg, params.edoc_type_id, ctx.edt_id);
        add_prop(msg, params.object_id, ctx.obj_id);
        return msg;
      }

    }

    get_message get_message = new get_message();

    // Removes all signatures and markers of the document instance
    class delete_signs {
      /**
       * Signatures are deleted before markers; both use the same type and instance keys, and
       * neither is committed here.
       */
      public void delete_signs( Varchar2 p_edt_id, ru.fentetec.platform.core.runtime.type.Number p_obj_id) {
        SqlCursor _sql;
        _sql = Context.SQL();

        _sql.prepare(
                "delete from edoc_signs where type_id = ? and obj_id = ?"
        );
        _sql.setVarchar2(1, p_edt_id);
        _sql.setNumber(2, p_obj_id);
        _sql.open(false);
        _sql.close();
        _sql = Context.SQL();

        _sql.prepare(
                "delete from edoc_markers where type_id = ? and obj_id = ?"
        );
        _sql.setVarchar2(1, p_edt_id);
        _sql.setNumber(2, p_obj_id);
        _sql.open(false);
        _sql.close();
      }

    }

    delete_signs delete_signs = new delete_signs();

    Packages.edoc_logger(
    ).ws(loglevel.proc, new Varchar2("Сбор данных о переходе [CHECK_START]"
    ));
    Packages.edoc_logger(
    ).ws(loglevel.stack, new Varchar2("[EDOC.CHECK_START]"
    ));
    Packages.edoc_logger(
    ).ws(loglevel.proc, new Varchar2("[EDOC.CHECK_START] ТБП: \"").concat(ctx.class_id
    ).concat("\", ТЭД: \"").concat(ctx.edt_id
    ).concat("\", Экземпляр: \"").concat(ctx.obj_id
    ).concat("\", Переход из \"").concat(ctx.ostate_id
    ).concat("\" в \"").concat(ctx.istate_id
    ).concat("\""));

    // The source-state row supplies required_signs_o and the archive flag; no-data (code 100)
    // means the state is uncontrolled, so fields stay unset, and any other error is rethrown.
    try{
      SqlCursor _sql = Context.SQL();

      _sql.prepare(
              "select required_signs_o, nvl(marker, '0') from edoc_type_states" +
                      " where type_id = ? and state_id = ?"
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.ostate_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getNumber(1, ctx.required_signs_o);
        _sql.getVarchar2(2, ctx.archive_check);
      }
      finally{
        _sql.close();
      }
    }
    catch(CoreRuntimeException _e){
      // Every push is paired with a pop in finally, including when the error is rethrown.
      Context.pushException(_e);
      try{
        // 100: no data found
        if (_e.equalsTo(100)){
          Packages.edoc_logger(
          ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Исходное состояние не контролируется"
          ));
        }
        else throw _e;
      }
      finally{
        Context.popException(_e);
      }
    }

    // A missing source-state row leaves archive_check as it was; only a value other than "0" (the
    // nvl default) skips the marker lookup.
    if (ctx.archive_check.ne("0").booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Исходное состояние разрешает архивную проверку,"
      ));
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] пропускаем поиск маркера."
      ));
    }
    else{
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверяем наличие маркера разрешения архивной проверки."
      ));
      SqlCursor _sql = Context.SQL();
      _sql.prepare(
              "select count(*) from edoc_markers where type_id = ? and obj_id = ? and rownum <= 1"
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.obj_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getVarchar2(1, ctx.archive_markers);
      }
      finally{
        _sql.close();
      }
      // The marker count replaces the flag: "rownum <= 1" caps it at 0 or 1, so any marker on the
      // instance enables the archive check.
      ctx.archive_check.assign(ctx.archive_markers);
      if (ctx.archive_check.ne("0").booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Маркер найден, разрешаем архивную проверку."
        ));
      }
    }

    Varchar2 failed_signs_i = new Varchar2();

    // Same lookup for the target state; code 100 leaves required_signs_i, archive_ability and
    // failed_signs_i unset.
    try{
      SqlCursor _sql = Context.SQL();

      _sql.prepare(
              "select required_signs_i, nvl(marker, '0'), nvl(failed_signs_i, '0') from edoc_type_states" +
                      " where type_id = ? and state_id = ?"
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.istate_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getNumber(1, ctx.required_signs_i);
        _sql.getVarchar2(2, ctx.archive_ability);
        _sql.getVarchar2(3, failed_signs_i);
      }
      finally{
        _sql.close();
      }
      // Only the exact value "1" sets the flag; null maps to "0" and so to false, like any other
      // value.
      ctx.failed_signs_i.assign(standard.nvl(failed_signs_i, new ru.fentetec.platform.core.runtime.type.Number(0).toVarchar2()).eq("1"));
    }
    catch(CoreRuntimeException _e){
      Context.pushException(_e);
      try{
        // 100: no data found
        if (_e.equalsTo(100)){
          Packages.edoc_logger(
          ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Конечное состояние не контролируется"
          ));
        }
        else throw _e;
      }
      finally{
        Context.popException(_e);
      }
    }

    // Both counts stay null only when neither state row was found (or both columns are null); then
    // the existing signatures are checked without deleting or counting anything.
    if (ctx.required_signs_i.isNull_booleanValue() && ctx.required_signs_o.isNull_booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Оба состояния не контролируются"
      ));
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Далее необходимо проверить существующие подписи"
      ));
      ctx.action.assign(CDA_CHECK_SIGNS);
      return;
    }
    // Total signatures on the instance, counted before any deletion below.
    SqlCursor _sql = Context.SQL();

    _sql.prepare(
            "select count(*) from edoc_signs where type_id = ? and obj_id = ?"
    );
    _sql.setVarchar2(1, ctx.edt_id);
    _sql.setVarchar2(2, ctx.obj_id);
    _sql.open(true);
    try{
      _sql.fetchExactlyOne();
      _sql.getNumber(1, ctx.existing_signs);
    }
    finally{
      _sql.close();
    }
    Packages.edoc_logger(
    ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Уже наложено подписей: ").concat(ctx.existing_signs.toVarchar2()));
    // The count of new signatures is only logged here; more than one in a single transition is
    // reported at proc level but does not change the action.
    if (pki_supported().eq(1).booleanValue()){
      ru.fentetec.platform.core.runtime.type.Number new_signs = new ru.fentetec.platform.core.runtime.type.Number();

      _sql = Context.SQL();

      _sql.prepare(
              "select count(*) from edoc_signs where type_id = ? and obj_id = ? and is_new is not null "
      );
      _sql.setVarchar2(1, ctx.edt_id);
      _sql.setVarchar2(2, ctx.obj_id);
      _sql.open(true);
      try{
        _sql.fetchExactlyOne();
        _sql.getNumber(1, new_signs);
      }
      finally{
        _sql.close();
      }
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Новых подписей: ").concat(new_signs.toVarchar2()));
      if (new_signs.gt(1).booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.proc, new Varchar2("[EDOC.CHECK_START] Новых подписей > 1 за переход."
        ));
      }
    }
    // A target state requiring zero signatures wipes signatures and markers and finishes, ahead of
    // the source-state rule below, whatever the existing count.
    if (ctx.required_signs_i.eq(0).booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] На входе в состояние нужно удалить все подписи"
      ));
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверка подписей не требуется"
      ));
      delete_signs.delete_signs(ctx.edt_id, ctx.obj_id.toNumber());
      ctx.action.assign(CDA_FINISH);
      return;
    }

    // Zero on the source state also wipes signatures and markers; the transition finishes only if
    // the target state is not controlled, otherwise it falls through with existing_signs still
    // holding the count taken before the deletion.
    if (ctx.required_signs_o.eq(0).booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] На выходе из состояния нужно удалить все подписи"
      ));
      delete_signs.delete_signs(ctx.edt_id, ctx.obj_id.toNumber());
      if (ctx.required_signs_i.isNull_booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Конечное состояние не контролируется"
        ));
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверка подписей не требуется"
        ));
        ctx.action.assign(CDA_FINISH);
        return;
      }
    }

    // existing_signs was read before any deletion above, so after a source-state wipe a positive
    // count still routes to CDA_CHECK_SIGNS.
    if (ctx.existing_signs.gt(0).booleanValue()){
      Packages.edoc_logger(
      ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Проверяем подписи"
      ));
      // This only logs; the failed_signs_i flag itself is carried in ctx for the signature check.
      if (ctx.failed_signs_i.booleanValue()){
        Packages.edoc_logger(
        ).ws(loglevel.info, new Varchar2("[EDOC.CHECK_START] Конечное состояние разрешает игнорировать ошибки при проверке подписей."
        ));
      }
      ctx.action.assign(CDA_CHECK_SIGNS);
      return;
    }
    else{
      // With no existing signatures the decision is left to check_count.
      check_count(ctx);
    }

  }

  public static final ru.fentetec.platform.core.runtime.type.Number CDA_CHECK_SIGNS =
    new ru.fentetec.platform.core.runtime.type.Number(2);
  public static final ru.fentetec.platform.core.runtime.type.Number CDA_FINISH =
    new ru.fentetec.platform.core.runtime.type.Number(4);
  private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();
  private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();
}
