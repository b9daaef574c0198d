package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

// Electronic document manager: automatic signing mode (enter and leave process),
// adding signatures to documents and reading back the stored signatures.
public final class edoc_mgr extends Package {
    /**
     * Event status handed to the log writer once a signature row has been stored.
     */
    private static final Varchar2 SIGNED = new Varchar2("SIGNED");
    private final Boolean as_do_signs = new Boolean(false);
    private final Raw as_key_id = new Raw();
    private final Varchar2 block = new Varchar2();
    private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();
    private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();
    private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();

    /**
     * Signatures read back by get_signs, keyed by a Number index that get_signs fills from 0
     * upward without gaps.
     */
    public static class edoc_signs_t extends IndexByTable<Number, edoc_sign_t> {

        private static final long serialVersionUID = 1L;

        public edoc_signs_t() {
            super(new IndexByTable.TableTraits<Number, edoc_sign_t>(Null.toNumber(), edoc_sign_t.class));
        }

        @Override
        protected edoc_sign_t createValue() {
            return new edoc_sign_t();
        }

        @Override
        public edoc_signs_t copy() {
            // The copy is a fresh table filled through assign, so later changes to the copy do not
            // go through this instance.
            edoc_signs_t tbl = new edoc_signs_t();
            tbl.assign(this);
            return tbl;
        }
    }

    /**
     * Does nothing unless the module is installed.
     */
    public void leave_process() {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        //-----------------------------------------------------//
        // Выход из автоматического режима наложения подписи    --
        //-----------------------------------------------------//
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Временное отключение режим автоматического наложения подписи [LEAVE_PROCESS]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.LEAVE_PROCESS]"));
        // Only the flag is cleared and the loaded key stays, so enter_process can switch the mode
        // back on.
        as_do_signs.assign(false);
    }

    public void enter_process() {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        //-----------------------------------------------------//
        // Вход в автоматический режим наложения подписи        --
        //-----------------------------------------------------//
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Повторное включение режима автоматического наложения подписи [ENTER_PROCESS]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ENTER_PROCESS]"));
        // Automatic mode is switched on only if a key is loaded; otherwise the flag keeps its
        // previous value and only log lines are written.
        if (!as_key_id.isNull_booleanValue()) {
            as_do_signs.assign(true);
        } else {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENTER_PROCESS] Не загружен ключ автоматического процесса."));
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENTER_PROCESS] Режим не включен."));
        }
    }

    /**
     * p_sign is an out parameter that receives the computed signature; p_block is not read, and
     * the stored data comes from the block field.
     */
    private void add_as_sign(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Number p_obj_id,
        final Varchar2 p_state_id, final Varchar2 p_src_id, final Varchar2 p_block, Raw p_sign) {

        //----------------------------------------------------//
        //          Добавить подпись на автоматическом        --
        //          процессе                                  --
        //----------------------------------------------------//
        class get_message_class {
            public Varchar2 get_message(Varchar2 err) {
                // A null error text becomes an SQL-null Varchar2, so get_message(null) builds the
                // properties with an empty error.
                Varchar2 p_err = (err != null ? err : new Varchar2(Null.toVarchar2()));
                Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.ADD_AS_SIGN"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id.toVarchar2());
                add_prop(msg, params.state_id, p_state_id);
                add_prop(msg, params.key_id, key2str(as_key_id));
                return msg;
            }
        };
        get_message_class get_message = new get_message_class();

        // Read before the try, so a failure here is not handled by the -20401/-20403 branches
        // below.
        Varchar2 db_characterset = new Varchar2(Packages.edoc_utils().get_db_characterset());
        try {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Добавление подписи автоматическим процессом [ADD_AS_SIGN]"));
            Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_AS_SIGN]"));
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_AS_SIGN] ТБП: \"").concat(p_class_id).concat("\", ТЭД: \"")
                .concat(p_edt_id).concat("\", Экземпляр: \"").concat(p_obj_id.toVarchar2()).concat("\", Состояние: \"")
                .concat(p_state_id).concat("\", Участник: \"").concat(p_src_id).concat("\""));
            // After signs_error the code still goes on to sign, so stopping here depends on
            // signs_error raising.
            if (Boolean.not(is_as_mode()).booleanValue()) {
                Packages.edoc_logger().ws(loglevel.proc, new Varchar2(
                    "[EDOC.ADD_AS_SIGN] Не включен режим наложения подписи автоматическим процессом"));
                signs_error(p_class_id, p_edt_id, p_obj_id, reason.not_in_as_mode,
                    get_message.get_message(Packages.edoc_utils().format_err_msg(reason.not_in_as_mode_err,
                        null, null)),
                    null);
            } else {
                Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ADD_AS_SIGN] Ключ автоматического процесса: \"")
                    .concat(key2str(as_key_id)).concat("\""));
            }

            // The block field is converted with cast_to_raw both here and for the DATA column, so
            // the stored bytes are the same bytes that were signed.
            p_sign.assign(Packages.crypt_mgr().sign_data(as_key_id, crypt_mgr.cast_to_raw(block)));

            //------------------------------------------------------------//
            // Сохранение подписи в базе                                   --
            //------------------------------------------------------------//
            Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ADD_AS_SIGN] Сохранение подписи"));

            SqlCursor sql = Context.SQL();
            // CREATED is taken from the database clock, IS_NEW is always 1 and the row ID comes
            // from the edoc_id sequence.
            sql.prepare("insert into EDOC_SIGNS (ID, TYPE_ID, OBJ_ID, CHARACTERSET, DATA, SIGN, CREATED, STATE_ID, IS_NEW)"
                + " values(edoc_id.nextval, ?, ?, ?, ?, ?, sysdate, ?, 1)");
            sql.setVarchar2(1, p_edt_id);
            sql.setNumber(2, p_obj_id);
            // Stores the database character set read before signing, so verification can decode
            // DATA the same way later.
            sql.setVarchar2(3, db_characterset);
            sql.setRaw(4, crypt_mgr.cast_to_raw(block));
            sql.setRaw(5, p_sign);
            sql.setVarchar2(6, p_state_id);
            sql.open(false);
            sql.close();

            // Passing null adds no error text, so the log entry carries only the call properties.
            Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, SIGNED, get_message.get_message(null));
        } catch (CoreRuntimeException e) {
            // The exception is pushed so that SQLERRM below describes e; the finally pops it even
            // when e is thrown again.
            Context.pushException(e);
            try {
                // Code -20401 is reported through signs_error and -20403 through provider_error;
                // any other error propagates unchanged.
                if (e.equalsTo(-20401)) {
                    signs_error(p_class_id, p_edt_id, p_obj_id, null,
                        get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                } else if (e.equalsTo(-20403)) {
                    provider_error(p_class_id, p_edt_id, p_obj_id,
                        get_message.get_message(Context.SQLERRM()), Boolean.TRUE);
                } else throw e;
            } finally {
                Context.popException(e);
            }
        }
    }

    public void add_as_sign(final Varchar2 p_class_id, final Varchar2 p_edt_id, final Number p_obj_id) {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        Varchar2 state_id = new Varchar2();      //-- ИД состояния экземпляра,  --      -- чья подпись добавляется               --
        // A copy, so get_edo_data writes into this local and p_edt_id itself is not changed.
        final Varchar2 edt_id = new Varchar2(p_edt_id);      //-- ИД тэд для подписи,       --
        Varchar2 src_id = new Varchar2();        //-- ИД участника для подписи, --
        Varchar2 edo_block = new Varchar2();     /*-- ЭД                        --*/
        Raw sign = new Raw();     /*-- ЭП                        --*/

        //----------------------------------------------------//
        //          Добавить подпись                           --
        //          по ИД ЭД и ИД ТБП                         --
        //----------------------------------------------------//
        class get_message_class {
            public Varchar2 get_message(Varchar2 err) {
                Varchar2 p_err = (err != null ? err : new Varchar2(Null.toVarchar2()));
                Varchar2 msg = new Varchar2(get_err_props(p_err));
                add_prop(msg, params.proc, new Varchar2("EDOC.ADD_AS_SIGN"));
                add_prop(msg, params.class_id, p_class_id);
                add_prop(msg, params.edoc_type_id, p_edt_id);
                add_prop(msg, params.object_id, p_obj_id.toVarchar2());
                return msg;
            }
        };
        get_message_class get_message = new get_message_class();

        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Добавление подписи автоматическим процессом [ADD_AS_SIGN]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_AS_SIGN]"));
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_AS_SIGN] ТБП: \"").concat(p_class_id)
            .concat("\", ТЭД: \"").concat(p_edt_id).concat("\", Экземпляр: \"")
            .concat(p_obj_id.toVarchar2()).concat("\""));

        if (Boolean.not(is_as_mode()).booleanValue()) {
            Packages.edoc_logger().ws(loglevel.proc, new Varchar2(
                "[EDOC.ADD_AS_SIGN] Не включен режим наложения подписи автоматическим процессом"));
            signs_error(p_class_id, p_edt_id, p_obj_id, reason.not_in_as_mode,
                get_message.get_message(Packages.edoc_utils().format_err_msg(reason.not_in_as_mode_err,
                    null, null)),
                null);
        }
        // Fills state_id, edt_id, src_id and edo_block, which are then passed on to the private
        // overload.
        get_edo_data(p_class_id, p_obj_id.toVarchar2(), state_id, edt_id, src_id, edo_block);

        add_as_sign(p_class_id, edt_id, p_obj_id, state_id, src_id, edo_block, sign);
    }

    /**
     * Signs at once only in automatic mode; otherwise it collects the type and state and raises
     * through not_enough_signs.
     */
    public void add_sign(final Varchar2 p_class_id, final Number p_obj_id) {
        if (!is_installed().eq(1).booleanValue()) {
            return;
        }

        Varchar2 state_id = new Varchar2();    //-- ИД состояния экземпляра,              --   -- чья подпись добавляется               --
        Varchar2 edt_id = new Varchar2();      //-- ИД тэд для подписи,                   --
        Varchar2 src_id, edo_block;    //-- ЭД                                --;
        Raw sign;     //-- ЭП                                --;

        //----------------------------------------------------//
        //    Добавить подпись                                 --
        //    по ИД ЭД и ИД ТБП                               --
        //----------------------------------------------------//
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Добавление подписи [ADD_SIGN]"));
        Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_SIGN]"));
        Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] ТБП: \"").concat(p_class_id)
            .concat("\", Экземпляр: \"").concat(p_obj_id.toVarchar2()).concat("\""));

        // In automatic mode this does the same work as the public add_as_sign, but without that
        // method's own mode check.
        if (is_as_mode().booleanValue()) {
            src_id = new Varchar2();
            edo_block = new Varchar2();
            sign = new Raw();
            // get ID EDT, Instance State ID, Block
            get_edo_data(p_class_id, p_obj_id.toVarchar2(), state_id, edt_id, src_id, edo_block);
            // save sign
            add_as_sign(p_class_id, edt_id, p_obj_id, state_id, src_id, edo_block, sign);
        } else {
            // get ID EDT
            edt_id.assign(get_edoc_type(p_class_id, p_obj_id.toVarchar2()));
            //get state
            state_id.assign(((Instance) valmgr.getObject(
                p_obj_id.toVarchar2(), p_class_id)).stateId);
            //generating exception
            Packages.edoc_logger().ws(loglevel.info,
                new Varchar2("[EDOC.ADD_SIGN] Генерируем исключение для АРМ Навигатор"));
            // Called with required count 1 and present count 0.
            not_enough_signs(p_class_id, edt_id, p_obj_id.toVarchar2(), state_id,
                new Number(1), new Number(0));
        }
    }

    /**
     * Получение подписей.
     * @return Код ошибки.
     */
    public Number get_signs(final Varchar2 p_class_id, final Number p_obj_id, final edoc_signs_t signs) {
        if (!is_installed().eq(1).booleanValue()) {
            return Number.ZERO();
        }

        Varchar2 edt_id = new Varchar2();
        Varchar2 src_id = new Varchar2();
        Varchar2 vblock = new Varchar2();
        Varchar2 marker = new Varchar2();
        Number res = new Number(); // Признак корректности подписи
        Number idx = new Number(0);
        crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();

        class s_rowtype { // Запись с информацией о подписи
            public final Varchar2 type_id = new Varchar2();           // ИД типа ЭД
            public final Varchar2 characterset = new Varchar2();      // Кодировка документа при подписании
            public final Raw sign = new Raw();                        // Подпись
            public final Date created = new Date();                     // Дата/время создания подписи
        };
        s_rowtype row = new s_rowtype();
        // Выборка подписей экземпляра
        SqlCursor sql = new Cursor();
        // Ordering by type_id groups the rows of one document type, so the block, participant and
        // marker below are loaded once per group.
        sql.prepare("select type_id, characterset, sign, created from edoc_signs where obj_id = ? order by type_id");
        sql.setNumber(1, p_obj_id);
        sql.open(true);
        try {
            while (sql.fetch()) {
                sql.getVarchar2(1, row.type_id);
                sql.getVarchar2(2, row.characterset);
                sql.getRaw(3, row.sign);
                sql.getDate(4, row.created);

                // edt_id starts null, so the first row always loads the data for its type.
                if (edt_id.isNull_booleanValue() || edt_id.ne(row.type_id).booleanValue()) {
                    edt_id.assign(row.type_id);
                    // Получение блока для ИД типа ЭД
                    get_block_and_src(p_class_id, edt_id, p_obj_id.toVarchar2(), src_id, vblock);

                    SqlCursor marker_sql = new Cursor();
                    // With rownum <= 1 the count is 0 or 1, so marker is 0 or 1 and shows whether
                    // a marker row exists for this type and object.
                    marker_sql.prepare("select count(*) from edoc_markers where type_id = ? and obj_id = ? and rownum <= 1");
                    marker_sql.setVarchar2(1, row.type_id);
                    marker_sql.setNumber(2, p_obj_id);
                    marker_sql.open(true);
                    try {
                        // An aggregate count always returns exactly one row.
                        marker_sql.fetchExactlyOne();
                        marker_sql.getVarchar2(1, marker);
                    } finally {
                        marker_sql.close();
                    }
                }

                try {
                    // Each pass overwrites the fields of signed_data, and the signer certificate
                    // read further down comes from the last call that set it.
                    signed_data.edt_id.assign(edt_id);
                    signed_data.src_id.assign(src_id);
                    signed_data.archive_check.assign(marker);
                    signed_data.created.assign(row.created);
                    Packages.crypt_mgr().verify_data_sign(signed_data, vblock, row.sign, row.characterset,
                        null);
                } catch (CoreRuntimeException e) {
                    Context.pushException(e);
                    try {
                        // Verification errors -20401 and -20403 are turned into a result code
                        // instead of stopping the loop; other errors leave the method, and the
                        // finally blocks close both cursors.
                        if (e.equalsTo(-20401) || e.equalsTo(-20403)) {
                            res.assign(Packages.edoc_utils().extract_err_num(
                                Context.SQLERRM()));
                            if (res.lt(0).booleanValue()) {
                                // Leaves with -1; rows already added to signs stay there.
                                return Number.minus(1);
                            }
                        } else throw e;
                    } finally {
                        Context.popException(e);
                    }
                }

                // get(idx, true) creates the entry on first use; later calls with the same idx
                // return that entry.
                signs.get(idx, true).KEY_ID.assign(signed_data.signer.certificate.id);
                signs.get(idx, true).RES.assign(res);
                signs.get(idx, true).CHARSET.assign(row.characterset);
                signs.get(idx, true).SIGN.assign(row.sign);
                signs.get(idx, true).TYPE_ID.assign(row.type_id);
                // Advances once per fetched row, so for 3 fetched rows the entries are 0, 1 and 2.
                idx.assign(idx.add(1));
            }
        } finally {
            sql.close();
        }
        return new Number(0);
    }
}
