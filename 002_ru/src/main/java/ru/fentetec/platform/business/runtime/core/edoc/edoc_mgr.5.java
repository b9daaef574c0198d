package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public final class edoc_mgr extends ru.fentetec.platform.core.runtime.type.Package {

    public static final Number CDA_START = new Number(1);
    public static final Number CDA_CHECK_SIGNS = new Number(2);
    public static final Number CDA_ADD_AS_SIGN = new Number(3);
    private static final Varchar2 CL_CHARACTERSET = new Varchar2("CL8MSWIN1251");
    private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();
    private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();
    private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();

    private void commit_signs(
            final transition_ctx_t  ctx
    ) {
        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.COMMIT_SIGNS] \u041f\u0440\u0438\u043d\u044f\u0442\u0438\u0435 \u043d\u043e\u0432\u044b\u0445 \u043f\u043e\u0434\u043f\u0438\u0441\u0435\u0439"));
        //подписи, отмеченные как новые, становятся неновыми и сохраняются в БД
        SqlCursor sql = Context.SQL();
        // Setting is_new to null turns every new sign of this type and object into a committed
        // sign; delete in rollback_signs removes exactly the same set.
        sql.prepare("update edoc_signs set is_new = null where type_id = ? and obj_id = ? and is_new is not null ");
        sql.setVarchar2(1, ctx.edt_id);
        sql.setVarchar2(2, ctx.obj_id);
        sql.open(false);
        sql.close();

        // rowCount is read after close and still reports the rows the update changed.
        Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.COMMIT_SIGNS] \u041e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439: ").concat(sql.rowCount()));

        //если после перехода в конечное состояние будет разрешена архивная проверка, вставляем маркер
        if (ctx.archive_ability.ne("0").and(standard.nvl(ctx.archive_markers, new Varchar2("0")).eq("0"))
                .booleanValue()) {

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.COMMIT_SIGNS] \u041f\u043e\u0441\u043b\u0435 \u0432\u0445\u043e\u0434\u0430 \u0432 \u043a\u043e\u043d\u0435\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0431\u0443\u0434\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0430"));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.COMMIT_SIGNS] \u0430\u0440\u0445\u0438\u0432\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430, \u0432\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u043c \u043c\u0430\u0440\u043a\u0435\u0440."));

            sql = Context.SQL();
            // The marker records the state being entered, istate_id, so check_sign later sees an
            // archive marker for this type and object.
            sql.prepare("insert into edoc_markers (ID, CREATED, TYPE_ID, OBJ_ID, STATE_ID) values(edoc_id.nextval, sysdate, ?, ?, ?)");
            sql.setVarchar2(1, ctx.edt_id);
            sql.setVarchar2(2, ctx.obj_id);
            sql.setVarchar2(3, ctx.istate_id);
            sql.open(false);
            sql.close();
        }
    }

    private void rollback_signs(
            final transition_ctx_t  ctx
    ) {
        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ROLLBACK_SIGNS] \u041e\u0442\u043a\u0430\u0442 \u043d\u043e\u0432\u044b\u0445 \u043f\u043e\u0434\u043f\u0438\u0441\u0435\u0439"));
        //подписи, отмеченные как новые, удаляются из БД
        SqlCursor sql = Context.SQL();
        sql.prepare("delete from edoc_signs where type_id = ? and obj_id = ? and is_new is not null ");
        sql.setVarchar2(1, ctx.edt_id);
        sql.setVarchar2(2, ctx.obj_id);
        sql.open(false);
        sql.close();

        Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ROLLBACK_SIGNS] \u041e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439: ").concat(sql.rowCount()));
    }

    public void finish_trans(
            final transition_ctx_t  ctx
    ) {
        // Every public entry point returns without doing anything unless is_installed() equals 1.
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }
        // Transitions of non-edoc objects leave edoc_signs untouched.
        if( Boolean.not(ctx.is_edoc).booleanValue() ) {
            return ;
        }

        // A transition that changed the state keeps the new signs; any other outcome deletes them,
        // so no sign stays marked new after a transition.
        if( ctx.state_changed.booleanValue() ) {
            commit_signs(ctx);
        } else {
            rollback_signs(ctx);
        }
    }

    /*
     * Выполняет проверку, соответствующую действию ctx.action
     */
    public void check_driver(
            final transition_ctx_t  ctx
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }

        // An action that matches none of the three CDA_ constants is ignored without error.
        if (ctx.action.eq(edoc_mgr.CDA_START).booleanValue()) {
            check_start(ctx);
        }
        else if (ctx.action.eq(edoc_mgr.CDA_CHECK_SIGNS).booleanValue()) {
            check_signs(ctx);
        }
        else if (ctx.action.eq(edoc_mgr.CDA_ADD_AS_SIGN).booleanValue()) {
            add_as_sign(ctx);
        }
    }

    public Varchar2 get_attrs(
            final Varchar2  p_edt_id
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return Null.toVarchar2();
        }

        // Local holder for one cursor row; its fields are overwritten on every fetch.
        class c_rowtype {
            public final Varchar2 qualifier = new Varchar2();
            public final Varchar2 expression = new Varchar2();
        }
        final c_rowtype c = new c_rowtype();
        final Varchar2 attrs_list = new Varchar2();

        SqlCursor sql = new Cursor();

        // The list keeps serial_number order; if the type has no key attributes, the empty
        // attrs_list is returned.
        sql.prepare("select qualifier, expression from edoc_type_key_attrs where type_id = ? order by serial_number");
        sql.setVarchar2(1, p_edt_id);
        sql.open(true);
        try {
            while (true) {
                if (!sql.fetch()) {
                    break;
                }
                sql.getVarchar2(1, c.qualifier);
                sql.getVarchar2(2, c.expression);
                // A key attribute without an expression is a property of the object itself and is
                // listed as %THIS%.<QUALIFIER>; one with an expression is a substitution
                // parameter.
                if( c.expression.isNull_booleanValue() ) {
                    this.add_prop(attrs_list, new Varchar2("%THIS%.").concat(standard.upper(c.qualifier)), null);
                } else {
                    //Параметры подстановки, задаваемые в виде выражения
                    //примет вид [%PARAM%.<alias параметра>]
                    this.add_prop(attrs_list, new Varchar2("%PARAM%.").concat(standard.upper(c.qualifier)), null);
                }
            }
        } finally {
            sql.close();
        }

        return attrs_list;

    }

    public void add_sign(
            final Varchar2  p_edt_id,
            final Number  p_obj_id,
            final Varchar2  p_state_id,
            final Raw  p_block,
            final Raw  p_sign
    ) {
        // These overloads default the characterset to null, which later becomes CL_CHARACTERSET,
        // and autonomous to false.
        this.add_sign(p_edt_id,p_obj_id, p_state_id, p_block, p_sign, null);
    }

    public void add_sign(
            final Varchar2  p_edt_id,
            final Number  p_obj_id,
            final Varchar2  p_state_id,
            final Raw  p_block,
            final Raw  p_sign,
            final Varchar2  _p_characterset
    ) {
        this.add_sign(p_edt_id, p_obj_id, p_state_id, p_block, p_sign, _p_characterset, false);
    }

    public void add_sign(
            final Varchar2  p_edt_id,
            final Number  p_obj_id,
            final Varchar2  p_state_id,
            final Raw  p_block,
            final Raw  p_sign,
            final Varchar2  _p_characterset,
            boolean _autonomous
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }

        // When the caller passes no characterset, CL_CHARACTERSET is stored in its place through
        // the nvl below.
        final Varchar2 p_characterset = _p_characterset != null ? _p_characterset : new Varchar2(Null.toVarchar2());
        final Varchar2 src_id = new Varchar2();
        final Varchar2 class_id = new Varchar2();
        final Varchar2 characterset_ = new Varchar2(standard.nvl(p_characterset, CL_CHARACTERSET));
        final Raw key_id = new Raw();
        // get_message reads class_id and key_id when it is called, not when it is created, so the
        // text shows the values filled in so far.
        class get_message_class {
            public Varchar2 get_message(
                    final Varchar2  _p_err
            ) {
                final Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
                final Varchar2 msg = new Varchar2(get_err_props(p_err));

                add_prop(msg, params.proc, new Varchar2("EDOC.ADD_SIGN"));
                add_prop(msg, params.class_id, class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id.toVarchar2());
                add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(key_id));

                return msg;
            }
        }
        get_message_class get_message = new get_message_class();
        try {
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u0438\u0437 \u0410\u0420\u041c \u041d\u0430\u0432\u0438\u0433\u0430\u0442\u043e\u0440 [ADD_SIGN]"));
            Packages.edoc_logger().ws(this.loglevel.stack, new Varchar2("[EDOC.ADD_SIGN]"));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u0422\u042d\u0414: \"").concat(p_edt_id).concat("\", \u042d\u043a\u0437\u0435\u043c\u043f\u043b\u044f\u0440: \"").concat(p_obj_id.toVarchar2()).concat("\""));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u0435 \u0422\u0411\u041f"));

            SqlCursor sql = Context.SQL();

            sql.prepare("select class_id from edoc_types where id = ?");
            sql.setVarchar2(1, p_edt_id);
            sql.open(true);
            try {
                // fetchExactlyOne requires exactly one edoc_types row; a missing or duplicated
                // type id fails here, before any sign is checked.
                sql.fetchExactlyOne();
                sql.getVarchar2(1, class_id);
            } finally {
                sql.close();
            }

            Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] \u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430"));

            src_id.assign(get_edoc_src(class_id, p_obj_id.toVarchar2()));

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a: ").concat(src_id));
            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u043c\u043e\u0439 \u043f\u043e\u0434\u043f\u0438\u0441\u0438"));

            //в функции разбираем и проверяем подпись. дополнительно определяем key_id
            this.check_edoc_sign
            (
                    class_id,
                    p_edt_id,
                    src_id,
                    p_obj_id.toVarchar2(),
                    p_block,
                    p_sign,
                    Null.toVarchar2(),
                    Null.toVarchar2(),
                    standard.sysdate(), //проверка на момент поступления подписи
                    Boolean.FALSE,
                    key_id,             //поле ключа
                    Boolean.TRUE
            );                  //указатель на проверку добавляемой подписи

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u043a\u043b\u044e\u0447\u0430"));

            // Uniqueness is checked with the key_id that check_edoc_sign filled in above, so that
            // call must stay first.
            if (Boolean.not(Packages.crypt_mgr().check_unique_signs
                    (
                            p_edt_id,
                            p_obj_id.toVarchar2(),
                            key_id
                    )).booleanValue()) {
                Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] \u041a\u043b\u044e\u0447 \u043d\u0435 \u0443\u043d\u0438\u043a\u0430\u043b\u0435\u043d."));
                // signs_error is called when the same key has already signed this object. The
                // insert below is reached only if that call does not throw.
                this.signs_error
                (
                        class_id,
                        p_edt_id,
                        p_obj_id,
                        this.reason.signed_twice,
                        get_message.get_message(Packages.edoc_utils().format_err_msg(this.reason.signed_twice_err, null, null)),
                        null
                );
            }

            Packages.edoc_logger().ws(this.loglevel.info, new Varchar2("[EDOC.ADD_SIGN] \u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0438"));

            sql = Context.SQL();
            // With _autonomous the insert runs and commits in its own transaction, so the new sign
            // stays in the table even if the caller's transaction rolls back. Without it, the row
            // joins the caller's transaction.
            sql.prepare(
                    "declare\n" +
                            (_autonomous ? "pragma AUTONOMOUS_TRANSACTION;\n" : "") +
                            "begin\n" +
                            "insert into EDOC_SIGNS (ID, TYPE_ID, OBJ_ID, CHARACTERSET, DATA, SIGN, CREATED, STATE_ID, IS_NEW) values(edoc_id.nextval, ?, ?, ?, ?, ?, sysdate, upper(?), 1);\n" +
                            (_autonomous ? "commit;\n" : "") +
                            "end;\n"
            );

            sql.setVarchar2(1, p_edt_id);
            sql.setNumber(2,p_obj_id);
            sql.setVarchar2(3, characterset_);
            sql.setRaw(4, p_block);
            sql.setRaw(5, p_sign );
            sql.setVarchar2( 6, p_state_id );
            sql.open(false);
            sql.close();

            Packages.edoc_logger().ws(this.loglevel.info,
                    new Varchar2("[EDOC.ADD_SIGN] \u041f\u043e\u0434\u043f\u0438\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430").concat( (_autonomous ? " \u0432 \u0430\u0432\u0442\u043e\u043d\u043e\u043c\u043d\u043e\u0439 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438" : "") ));
            return;
        }
        catch ( CoreRuntimeException _e ) {
            Context.pushException(_e);
            try {
                Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] \u041f\u043e\u0434\u043f\u0438\u0441\u044c \u043d\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430. \u041e\u0448\u0438\u0431\u043a\u0430: ").concat(Context.SQLERRM()));

                throw _e;
            }
            finally {
                Context.popException(_e);
            }
        }

    }

    public void check_sign(
            final Number  p_id,
            final Number  p_code,
            final Raw  p_key_id
    ) {
        if (!this.is_installed().eq(1).booleanValue()) {
            return;
        }

        final Number obj_id = new Number();
        final Varchar2 class_id = new Varchar2();
        final Varchar2 edt_id = new Varchar2();
        final Raw sign = new Raw();
        final Date created = new Date();
        final Varchar2 charset = new Varchar2();
        final Varchar2 src_id = new Varchar2();
        final Varchar2 vblock = new Varchar2();
        final crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
        final Varchar2 marker = new Varchar2();
        class get_message_class {
            public Varchar2 get_message(
                    final Varchar2  _p_err
            ) {
                final Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
                final Varchar2 msg = new Varchar2(get_err_props(p_err));

                add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_SIGN"));
                add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(signed_data.signer.certificate.id));

                return msg;
            }
        }
        get_message_class get_message = new get_message_class();

        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u043d\u0430\u0434 \u044d\u043a\u0437\u0435\u043c\u043f\u043b\u044f\u0440\u043e\u043c [CHECK_SIGN]"));
        Packages.edoc_logger().ws(this.loglevel.stack, new Varchar2("[EDOC.CHECK_SIGN]"));
        Packages.edoc_logger().ws(this.loglevel.proc, new Varchar2("[EDOC.CHECK_SIGN] ID: \"").concat(p_id.toVarchar2()).concat("\""));

        SqlCursor sql = Context.SQL();
        // fetchExactlyOne fails if no edoc_signs row has id p_id.
        sql.prepare("select type_id, obj_id, characterset, sign, created from edoc_signs where id = ?");
        sql.setNumber(1, p_id);
        sql.open(true);
        try {
            sql.fetchExactlyOne();
            sql.getVarchar2(1, edt_id);
            sql.getNumber(2, obj_id);
            sql.getVarchar2(3, charset);
            sql.getRaw(4, sign);
            sql.getDate(5, created);
        } finally {
            sql.close();
        }

        sql = Context.SQL();
        // The rownum <= 1 limit makes the count 0 or 1, and it is passed on as the archive_check
        // flag for verification; the row it looks for is the one commit_signs inserts.
        sql.prepare("select count(*) from edoc_markers where type_id = ? and obj_id = ? and rownum <= 1");
        sql.setVarchar2(1, edt_id);
        sql.setNumber(2, obj_id);
        sql.open(true);
        try {
            sql.fetchExactlyOne();
            sql.getVarchar2(1, marker);
        } finally {
            sql.close();
        }

        sql = Context.SQL();
        sql.prepare("select class_id from edoc_types where id = ?");
        sql.setVarchar2(1, edt_id);
        sql.open(true);
        try {
            sql.fetchExactlyOne();
            sql.getVarchar2(1, class_id);
        } finally {
            sql.close();
        }

        // The block and source are rebuilt from the object's current state rather than read from
        // the stored row, so the stored sign is checked against the data the object holds now.
        this.get_block_and_src(class_id, edt_id, obj_id.toVarchar2(), src_id, vblock);
        signed_data.edt_id.assign(edt_id);
        signed_data.src_id.assign(src_id);
        // Verification needs the type, source, archive flag and creation date of the stored sign,
        // so all four are copied into signed_data before verify_data_sign.
        signed_data.archive_check.assign(marker);
        signed_data.created.assign(created);

        try {
            // p_code is reset to 0 before verification, so 0 means the sign was verified; the
            // catch below overwrites it only for the two tolerated error codes.
            p_code.assign(0);
            Packages.crypt_mgr().verify_data_sign(signed_data, vblock, sign, charset, null);

            // If the verification leaves no certificate id, the hash of the raw sign is returned
            // as the key id, so p_key_id is only empty when both are.
            p_key_id.assign(standard.nvl(signed_data.signer.certificate.id, Packages.crypt_mgr().sign2hash(sign)));
        } catch ( CoreRuntimeException _e ) {
            Context.pushException(_e);
            try {
                // Only codes -20401 and -20403 are treated as a verification result: their number
                // goes into p_code and the event is logged, and the method then returns normally.
                // Any other error from verification propagates to the caller.
                if (!_e.equalsTo(-20401) && !_e.equalsTo(-20403)) {
                    throw _e;
                }

                p_code.assign(Packages.edoc_utils().extract_err_num(Context.SQLERRM()));
                Packages.edoc_logger().log
                (
                        null,
                        null,
                        null,
                        (p_code.gt(0)).booleanValue()
                                ? this.reason.bad_signature
                                : this.reason.not_verified,
                        get_message.get_message(Context.SQLERRM())
                );
            }
            finally {
                Context.popException(_e);
            }
        }
    }

}
