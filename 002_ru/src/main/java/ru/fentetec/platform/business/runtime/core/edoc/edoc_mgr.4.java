package ru.fentetec.platform.business.runtime.core.edoc;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.type.Cursor;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public final class edoc_mgr extends ru.fentetec.platform.core.runtime.type.Package {
	/**
	 * This value is placed in ctx.action when one automatic signature would complete the
	 * requirement.
	 */
	public static final ru.fentetec.platform.core.runtime.type.Number CDA_ADD_AS_SIGN = new ru.fentetec.platform.core.runtime.type.Number(3); // добавить автоматическую подпись
	/**
	 * This value is placed in ctx.action when both the exit and the entry signature counts are
	 * satisfied.
	 */
	public static final ru.fentetec.platform.core.runtime.type.Number CDA_FINISH = new ru.fentetec.platform.core.runtime.type.Number(4); // переводим на следующий узел

	private final Varchar2 block = new Varchar2(); // Текущий блок

	private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();
	private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();
	private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();

	// Проверка кол-ва подписей на переход
	// ctx.action - результирующее действие:
	//      CDA_ADD_AS_SIGN - добавить автоматическую подпись
	//      CDA_FINISH - переводим в следующее состояние
	private void check_count(transition_ctx_t ctx) {
		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
				Varchar2 msg;

				msg = new Varchar2(get_err_props(p_err));

				add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_COUNT"));
				add_prop(msg, params.class_id, ctx.class_id);
				add_prop(msg, params.edoc_type_id, ctx.edt_id);
				add_prop(msg, params.object_id, ctx.obj_id);

				return msg;
			}
		};
		new get_message_class();

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Проверка кол-ва подписей во время перехода [CHECK_COUNT]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.CHECK_COUNT]"));
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_COUNT] ТБП: \"").concat(ctx.class_id).concat("\", ТЭД: \"").concat(ctx.edt_id).concat("\", Экземпляр: \"").concat(ctx.obj_id).concat("\", Переход из \"").concat(ctx.ostate_id).concat("\" в \"").concat(ctx.istate_id).concat("\""));

		Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Уже наложено подписей: ").concat(ctx.existing_signs.toVarchar2()));

		// A null requirement here is only logged as uncontrolled. The comparison below decides
		// what happens.
		if (ctx.required_signs_o.isNull_booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Выход из исходного состояние не контролируется"));
		} else {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Для выхода необходимо подписей: ").concat(ctx.required_signs_o.toVarchar2()));				
		}

		if (ctx.existing_signs.lt(ctx.required_signs_o).booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Подписей меньше чем необходимо для выхода из состояния"));

			// An automatic signature is added only when exactly one signature is missing. For
			// example, 2 existing and 3 required gives CDA_ADD_AS_SIGN, while 1 existing and 3
			// required goes to not_enough_signs.
			if (
				is_as_mode().and(
					ctx.existing_signs.add(1).eq(ctx.required_signs_o)
				).booleanValue()
			) {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Накладываем подпись автоматического процесса"));

				// This returns before the entry check. The caller adds the signature and
				// check_count runs again, so the exit count is always settled before the entry
				// count.
				ctx.action.assign(CDA_ADD_AS_SIGN);

				return;
			} else {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Генерируем исключение для АРМ Навигатор"));
				not_enough_signs(
					ctx.class_id,
					ctx.edt_id,
					ctx.obj_id,
					ctx.ostate_id,
					ctx.required_signs_o,
					ctx.existing_signs
				);
			}
		}

		if (ctx.required_signs_i.isNull_booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Вход в конечное состояние не контролируется"));
		} else {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Для входа необходимо подписей: ").concat(ctx.required_signs_i.toVarchar2()));
		}

		if (ctx.existing_signs.lt(ctx.required_signs_i).booleanValue()) {
			Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Подписей меньше чем необходимо для входа в состояние"));

			// This uses the same one-missing rule as the exit check, applied to the entry
			// requirement of the target state.
			if (
				is_as_mode().and(
					ctx.existing_signs.add(1).eq(ctx.required_signs_i)
				).booleanValue()
			) {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Накладываем подпись автоматического процесса"));

				ctx.action.assign(CDA_ADD_AS_SIGN);

				return;
			} else {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Генерируем исключение для АРМ Навигатор"));
				not_enough_signs(
					ctx.class_id,
					ctx.edt_id,
					ctx.obj_id,
					ctx.istate_id,
					ctx.required_signs_i,
					ctx.existing_signs
				);
			}
		}

		Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_COUNT] Кол-во подписей достаточно для перехода"));

		// This is reached only when neither check chose CDA_ADD_AS_SIGN.
		ctx.action.assign(CDA_FINISH);
	}

	/**
	 * This verifies every stored signature of the instance, rejects reuse of one key, and then
	 * sets ctx.action through check_count.
	 */
	private void check_signs(transition_ctx_t ctx) {
		// This collects keys across all rows of the instance, so a second signature by the same
		// key is caught.
		crypt_mgr.cert_ids_list key_ids = new crypt_mgr.cert_ids_list();
		Raw key_id = new Raw();

		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err != null ? _p_err : new Varchar2(Null.toVarchar2());
				Varchar2 msg;

				msg = new Varchar2(get_err_props(p_err));

				add_prop(msg, params.proc, new Varchar2("EDOC.CHECK_SIGNS"));
				add_prop(msg, params.class_id, ctx.class_id);
				add_prop(msg, params.edoc_type_id, ctx.edt_id);
				add_prop(msg, params.object_id, ctx.obj_id);
				// key_id is read when the message is built, so the error names the key of the row
				// being checked.
				add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(key_id));

				return msg;
			}
		};
		get_message_class get_message = new get_message_class();

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Проверка подписей для экземпляра [CHECK_SIGNS]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.CHECK_SIGNS]"));
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_SIGNS] ТБП: \"").concat(ctx.class_id).concat("\", ТЭД: \"").concat(ctx.edt_id).concat("\", Участник: \"").concat(ctx.src_id).concat("\", Экземпляр: \"").concat(ctx.obj_id).concat("\""));
		Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.CHECK_SIGNS] Блок текущего документа: ").concat(ctx.block));

		class s_rowtype {
			public final ru.fentetec.platform.core.runtime.type.Number id = new ru.fentetec.platform.core.runtime.type.Number();
			public final Date created = new Date();
			public final Raw data = new Raw();
			public final Raw sign = new Raw();
			public final Varchar2 characterset = new Varchar2();

			public s_rowtype() {}
		}
		s_rowtype s_row = new s_rowtype();
		SqlCursor s = new Cursor();
		s.prepare("select id, created, data, sign, characterset from edoc_signs where type_id = ? and obj_id = ?");

		s.setVarchar2(1, ctx.edt_id);
		s.setVarchar2(2, ctx.obj_id);

		// The cursor is closed in finally, even when a check on a row fails.
		s.open(true); try {
			while (s.fetch()) {
				s.getNumber(1, s_row.id);
				s.getDate(2, s_row.created);
				s.getRaw(3, s_row.data);
				s.getRaw(4, s_row.sign);
				s.getVarchar2(5, s_row.characterset);

				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_SIGNS] Подпись. Ид: \"").concat(s_row.id.toVarchar2()).concat("\", Дата формирования: \"").concat(standard.to_char(s_row.created, new Varchar2("YYYY/MM/DD HH24:MI:SS"))).concat("\", Кодировка: \"").concat(s_row.characterset).concat("\""));

				// Проверка ЭЦП
				// В ходе проверки происходит разбор подписи
				check_edoc_sign(
					ctx.class_id,
					ctx.edt_id,
					ctx.src_id,
					ctx.obj_id,
					ctx.block,
					s_row.sign, // [sign]
					s_row.characterset, 
					ctx.archive_check,
					s_row.created, // время формирования подписи (может отсутствовать)
					ctx.failed_signs_i,
					key_id, // ключ, определённый в ходе разбора
					null
				);

				// Проверяем, что ключ ещё не встречался среди подписей экземпляра
				if (ru.fentetec.platform.core.runtime.type.Boolean.not(Packages.crypt_mgr().add_unique_cert(key_ids, key_id, s_row.created)).booleanValue()) {
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_SIGN] Ключ не уникален."));
					signs_error(
						ctx.class_id,
						ctx.edt_id,
						ctx.obj_id.toNumber(),
						reason.signed_twice,
						get_message.get_message(Packages.edoc_utils().format_err_msg(reason.signed_twice_err, null, null)),
						null
					);
				}

				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.CHECK_SIGNS] OK. Ключ: \"").concat(key2str(key_id)).concat("\""));
			}
		} finally { s.close(); }

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.CHECK_SIGNS] Все подписи верны"));

		// The count is checked only after every signature on the instance has passed verification.
		check_count(ctx);
	}

	/**
	 * This adds one automatic signature for the first unmet requirement, verifies it, counts it,
	 * and re-evaluates the transition.
	 */
	private void add_as_sign(transition_ctx_t ctx) {
		// When is_installed() is not 1, this returns without signing and leaves ctx.action
		// unchanged.
		if (!is_installed().eq(1).booleanValue()) {
			return;
		}

		Raw sign = new Raw();
		Raw key_id = new Raw();

		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Формирование автоматической подписи во время перехода [ADD_AS_SIGN]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ADD_AS_SIGN]"));
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ADD_AS_SIGN] ТБП: \"").concat(ctx.class_id).concat("\", ТЭД: \"").concat(ctx.edt_id).concat("\", Участник: \"").concat(ctx.src_id).concat("\", Экземпляр: \"").concat(ctx.obj_id).concat("\""));
		Packages.edoc_logger().ws(loglevel.block, new Varchar2("[EDOC.ADD_AS_SIGN] Блок текущего документа: ").concat(ctx.block));

		// The exit state is served before the entry state, in the same order check_count uses. If
		// both are already met, no signature is formed here, but sign is still passed to
		// check_edoc_sign.
		if (ctx.existing_signs.lt(ctx.required_signs_o).booleanValue()) {
			add_as_sign(
				ctx.class_id,
				ctx.edt_id,
				ctx.obj_id.toNumber(),
				ctx.ostate_id,
				ctx.src_id,
				ctx.block,
				sign
			);
		} else if (ctx.existing_signs.lt(ctx.required_signs_i).booleanValue()) {
			add_as_sign(
				ctx.class_id,
				ctx.edt_id,
				ctx.obj_id.toNumber(),
				ctx.istate_id,
				ctx.src_id,
				ctx.block,
				sign
			);
		}

		Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ADD_AS_SIGN] Проверка добавляемой подписи"));

		// The new signature uses the database character set and the current time, and the TRUE
		// flag marks it as the signature being added.
		check_edoc_sign(
			ctx.class_id,
			ctx.edt_id,
			ctx.src_id,
			ctx.obj_id,
			ctx.block,
			sign, // [sign]
			Packages.edoc_utils().get_db_characterset(),
			Null.toVarchar2(),
			standard.sysdate(),
			ctx.failed_signs_i,
			key_id, // [key_id]
			ru.fentetec.platform.core.runtime.type.Boolean.TRUE // Добавляемая подпись
		);

		// The counter is raised so that check_count sees the new signature. For example, 2
		// existing and 3 required on exit gives 3, so the exit check passes and the entry check is
		// evaluated next.
		ctx.existing_signs.assign(ctx.existing_signs.add(1));

		// This may set CDA_ADD_AS_SIGN again when the entry state still lacks exactly one
		// signature.
		check_count(ctx);
	}
}
