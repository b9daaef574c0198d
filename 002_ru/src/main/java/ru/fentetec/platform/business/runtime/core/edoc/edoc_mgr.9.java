package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * <p>
 * Работа с документами ЭДО
 * </p>
 */
public final class edoc_mgr extends ru.fentetec.platform.core.runtime.type.Package {

	/**
	 * Table of signatures keyed by number; copy builds a new table and assigns the contents into
	 * it.
	 */
	public static class edoc_signs_t extends
			IndexByTable<ru.fentetec.platform.core.runtime.type.Number, edoc_mgr.edoc_sign_t> {
		private static final long serialVersionUID = 1L;

		public edoc_signs_t() {
			super(new IndexByTable.TableTraits<ru.fentetec.platform.core.runtime.type.Number, edoc_mgr.edoc_sign_t>(
					Null.toNumber(), edoc_mgr.edoc_sign_t.class));
		}

		@Override
		protected edoc_mgr.edoc_sign_t createValue() {
			return (new edoc_mgr.edoc_sign_t());
		}

		@Override
		public edoc_mgr.edoc_signs_t copy() {
			edoc_mgr.edoc_signs_t tbl = new edoc_mgr.edoc_signs_t();
			tbl.assign(this);
			return (tbl);
		}
	}

	/**
	 * <p>
	 * <b>Дополнительные переменные</b>
	 * </p>
	 */
	private final Raw as_key_id = new Raw();
	private final Varchar2 block = new Varchar2();
	private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();
	private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();
	private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();

	public void check_file_signs(Varchar2 p_file_path, Varchar2 p_signed_data,
			ru.fentetec.platform.core.runtime.type.Boolean p_remove_sign, edoc_signs_t p_signs) {
		this.check_file_signs(p_file_path, p_signed_data, p_remove_sign, p_signs, Null.toDate());
	}

	/**
	 * <p>
	 * Проверка подписей файла и принадлежность подписей участнику
	 * </p>
	 * 
	 * @param p_file_path
	 * @param p_edt_id
	 * @param p_member_id
	 * @param p_remove_sign
	 * @param p_signs
	 * @param _p_arch_date
	 */
	public void check_file_signs(Varchar2 p_file_path, Varchar2 p_edt_id, Varchar2 p_member_id,
			ru.fentetec.platform.core.runtime.type.Boolean p_remove_sign, edoc_signs_t p_signs, Date _p_arch_date) {
		// When the module is not installed every public entry point becomes a no-op or returns
		// null or zero.
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		Varchar2 file_path = new Varchar2(p_file_path);
		Varchar2 edt_id = new Varchar2(p_edt_id);
		Varchar2 member_id = new Varchar2(p_member_id);
		ru.fentetec.platform.core.runtime.type.Boolean remove_sign = new ru.fentetec.platform.core.runtime.type.Boolean(
				p_remove_sign);
		Date p_arch_date = _p_arch_date == null ? Null.toDate() : _p_arch_date;
		crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		signed_data.edt_id.assign(edt_id);
		signed_data.src_id.assign(member_id);

		// A null archive date turns off the archive check; any date turns it on and is passed as
		// the creation time to check against.
		if (p_arch_date.isNull_booleanValue()) {
			signed_data.archive_check.assign("0");
		} else {
			signed_data.archive_check.assign("1");
		}
		signed_data.created.assign(p_arch_date);
		// Delegates to the overload taking a prepared signed-data record, so identity fields must
		// be set before this call.
		this.check_file_signs(file_path, signed_data, remove_sign, p_signs);
	}

	public void check_file_signs(Varchar2 p_file_path, Varchar2 p_edt_id, Varchar2 p_member_id,
			ru.fentetec.platform.core.runtime.type.Boolean p_remove_sign, edoc_signs_t p_signs) {
		this.check_file_signs(p_file_path, p_edt_id, p_member_id, p_remove_sign, p_signs,
				Null.toDate());
	}

	/**
	 * <p>
	 * Формирование подписи блока
	 * </p>
	 * 
	 * @param p_data
	 * @param p_sign
	 */
	public ru.fentetec.platform.core.runtime.type.Number sign_data(Raw p_data, Raw p_sign) {
		return this.sign_data(null, p_data, p_sign);
	}

	/**
	 * <p>
	 * Формирование подписи блока
	 * </p>
	 * 
	 * @param _p_key_id
	 * @param p_data
	 * @param p_sign
	 */
	public ru.fentetec.platform.core.runtime.type.Number sign_data(Raw _p_key_id, Raw p_data, Raw p_sign) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (ru.fentetec.platform.core.runtime.type.Number.ZERO());
		}
		// A missing key is normalized to a null Raw so the autoprocess and null-key checks below
		// work uniformly.
		Raw p_key_id = _p_key_id == null ? new Raw(Null.toRaw()) : _p_key_id;
		Raw key_id = new Raw(p_key_id);
		// Local helper so every error message carries the procedure name and the key in use at the
		// time of the error.
		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err == null ? new Varchar2(Null.toVarchar2()) : _p_err;
				Varchar2 msg = new Varchar2(edoc_mgr.this.get_err_props(p_err));
				edoc_mgr.this.add_prop(msg, params.proc, new Varchar2("EDOC.SIGN_DATA"));
				edoc_mgr.this.add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(key_id));
				return (msg);
			}
		}
		get_message_class get_message = new get_message_class();
		Packages.edoc_logger().ws(loglevel.proc,
				new Varchar2("Формирование подписи блока [SIGN_DATA]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.SIGN_DATA]"));
		Packages.edoc_logger().ws(
				loglevel.proc,
				new Varchar2("[EDOC.SIGN_DATA] Ключ: \"").concat(
						Packages.crypt_mgr().hash2str(key_id)).concat(new Varchar2("\"")));
		Packages.edoc_logger().ws(
				loglevel.block,
				new Varchar2("[EDOC.SIGN_DATA] Блок: ").concat(crypt_mgr.cast_to_varchar2(p_data)));

		// В режиме автопроцесса используем собственный ключ
		if (this.is_as_mode().booleanValue()) {
			Packages.edoc_logger().ws(
					loglevel.info,
					new Varchar2(
							"[EDOC.SIGN_DATA] Включен режим подписи ключом автопроцесса."));
			// In autoprocess mode the caller's key is replaced by the stored autoprocess key, even
			// when one was passed in.
			key_id.assign(this.as_key_id);
			Packages.edoc_logger().ws(
					loglevel.info,
					new Varchar2("[EDOC.SIGN_DATA] Используем ключ автопроцесса: \"").concat(
							Packages.crypt_mgr().hash2str(key_id)).concat(new Varchar2("\"")));
		}

		// Нет ключа для формирования подписи
		if (key_id.isNull_booleanValue()) {
			Packages.edoc_logger().ws(loglevel.proc,
					new Varchar2("[EDOC.SIGN_DATA] Ошибка. Не задан ключ."));
			Packages.edoc_logger().log(
					null,
					null,
					null,
					this.reason.not_in_as_mode,
					get_message.get_message(Packages.edoc_utils().format_err_msg(
							this.reason.not_in_as_mode_err, null, null)));
			return (this.reason.not_in_as_mode_err);
		}
		try {
			p_sign.assign(Packages.crypt_mgr().sign_data(key_id, p_data));
		} catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				// Ошибки крипто-операций возвращаются кодом, остальные пробрасываются
				if (!_e.equalsTo(-20401) && !_e.equalsTo(-20403)) {
					throw _e;
				}
				// The numeric code is parsed out of the current error text, which is why the
				// exception is pushed onto the context before SQLERRM is read.
				ru.fentetec.platform.core.runtime.type.Number err = Packages.edoc_utils().extract_err_num(
						Context.SQLERRM());
				return (err);
			} finally {
				Context.popException(_e);
			}
		}
		return (new ru.fentetec.platform.core.runtime.type.Number(0));
	}

	/**
	 * <p>
	 * Процедура проверки подписи переданного блока
	 * </p>
	 * 
	 * @param p_sign_dat
	 * @param p_data
	 * @param p_sign
	 * @param p_key_id
	 */
	public ru.fentetec.platform.core.runtime.type.Number verify_data_sign(Varchar2 p_sign_dat, Raw p_data,
			Raw p_sign, Raw p_key_id) {
		return this.verify_data_sign(p_sign_dat, p_data, p_sign, p_key_id, null);
	}

	/**
	 * <p>
	 * Процедура проверки подписи переданного блока
	 * </p>
	 * 
	 * @param p_sign_dat
	 * @param p_data
	 * @param p_sign
	 * @param p_key_id
	 * @param _p_arch_date
	 */
	public ru.fentetec.platform.core.runtime.type.Number verify_data_sign(Varchar2 p_sign_dat, Raw p_data,
			Raw p_sign, Raw p_key_id, Date _p_arch_date) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (ru.fentetec.platform.core.runtime.type.Number.ZERO());
		}
		Date p_arch_date = _p_arch_date == null ? new Date(Null.toDate()) : _p_arch_date;
		crypt_mgr.edoc_signed_data_t signed_data = new crypt_mgr.edoc_signed_data_t();
		class get_message_class {
			public Varchar2 get_message(Varchar2 _p_err) {
				Varchar2 p_err = _p_err == null ? new Varchar2(Null.toVarchar2()) : _p_err;
				Varchar2 msg = new Varchar2(edoc_mgr.this.get_err_props(p_err));
				edoc_mgr.this.add_prop(msg, params.proc, new Varchar2("EDOC.VERIFY_DATA_SIGN"));
				edoc_mgr.this.add_prop(msg, params.key_id, Packages.crypt_mgr().hash2str(p_key_id));
				return (msg);
			}
		}
		get_message_class get_message = new get_message_class();
		Packages.edoc_logger().ws(
				loglevel.proc,
				new Varchar2("Проверка подписи блока [VERIFY_DATA_SIGN]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.VERIFY_DATA_SIGN]"));
		Packages.edoc_logger().ws(
				loglevel.block,
				new Varchar2("[EDOC.VERIFY_DATA_SIGN] Блок: ").concat(crypt_mgr.cast_to_varchar2(p_data)));
		signed_data.edt_id.assign(Null.toVarchar2());
		signed_data.src_id.assign(Null.toVarchar2());
		// Archive check follows the same null-date rule as check_file_signs; edt and source ids
		// are left null because a bare block has no owning document.
		signed_data.archive_check.assign(p_arch_date.isNull_booleanValue() ? new Varchar2("0")
				: new Varchar2("1"));
		signed_data.sign_dat.assign(p_sign_dat);
		signed_data.created.assign(p_arch_date);

		try {
			Packages.crypt_mgr().verify_data_sign(signed_data, p_data, p_sign,
					Null.toVarchar2(), null);
		} catch (CoreRuntimeException _e) {
			Context.pushException(_e);
			try {
				// Same rule as signing: only the two crypto error codes are reported through the
				// return value and the log.
				if (!_e.equalsTo(-20401) && !_e.equalsTo(-20403)) {
					throw _e;
				}
				ru.fentetec.platform.core.runtime.type.Number res = new ru.fentetec.platform.core.runtime.type.Number();
				res.assign(Packages.edoc_utils().extract_err_num(Context.SQLERRM()));
				// A positive extracted code is logged as a bad signature; zero or a negative one
				// as not verified.
				Packages.edoc_logger().log(null, null, null,
						res.gt(0).booleanValue() ? this.reason.bad_signature :
									this.reason.not_verified,
								get_message.get_message(Context.SQLERRM()));
				return (res);
			} finally {
				Context.popException(_e);
			}
		}
		// On success the caller's p_key_id is overwritten with the signer certificate id, so it
		// acts as an output parameter.
		p_key_id.assign(signed_data.signer.certificate.id);
		return (new ru.fentetec.platform.core.runtime.type.Number(0));
	}

	/**
	 * <p>
	 * Устанавливает содержимое блока
	 * </p>
	 * 
	 * @param s
	 */
	public void ress(Varchar2 s) {
		// Replaces the accumulated block outright; use it to start or reset a block before a
		// series of put calls.
		if (this.is_installed().eq(1).booleanValue()) {
			this.block.assign(s);
		}
	}

	/**
	 * 
	 * <pre>
	 * Добавляет строку к блоку:
	 * 
	 * пустая строка добавляется как "0",
	 * иначе как C[длина длины строки][длина строки][текст строки]
	 * </pre>
	 * 
	 * @param s
	 */
	public void puts(Varchar2 s) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		Varchar2 ss = new Varchar2();
		// An empty (null) string is encoded as the single character "0", so it never collides with
		// a non-empty value, which always starts with "C".
		if (s.isNull_booleanValue()) {
			this.block.assign(this.block.concat(new Varchar2("0")));
		} else {
			// Example: for a 12-character string, ss is "12", so the block gets "C" + "2" + "12" +
			// the text; the length-of-length prefix lets a reader split the block without
			// delimiters.
			ss.assign(standard.to_char(standard.length(s)));
			this.block.assign(this.block.concat(new Varchar2("C")).concat(
					standard.to_char(standard.length(ss))).concat(ss)
					.concat(s));
		}
	}

	public void put(Varchar2 s) {
		this.puts(s);
	}

	public void put(ru.fentetec.platform.core.runtime.type.Number n) {
		if (this.is_installed().eq(1).booleanValue()) {
			// The format prints up to 24 fractional digits with no padding, then rtrim drops a
			// trailing dot, so 5 becomes "5" and 5.25 stays "5.25"; any change alters signed
			// blocks.
			this.puts(standard.rtrim(
					standard.to_char(n, new Varchar2("FM99999999999999999999999999999999999990.999999999999999999999999")), new Varchar2(".")));
		}
	}

	public void put(ru.fentetec.platform.core.runtime.type.Boolean b) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		// A null Boolean is appended raw as "0", the same as puts on null, while true and false go
		// through puts and become "C111" and "C110".
		if (b.isNull_booleanValue()) {
			this.block.assign(this.block.concat(new Varchar2("0")));
		} else if (b.booleanValue()) {
			this.puts(new Varchar2("1"));
		} else {
			this.puts(new Varchar2("0"));
		}
	}

	public void put(Date d) {
		if (this.is_installed().eq(1).booleanValue()) {
			// Dates are serialized to seconds precision in a fixed order so the same moment always
			// yields the same block text.
			this.puts(standard.to_char(d, new Varchar2("yyyymmddhh24miss")));
		}
	}

	/**
	 * <p>
	 * Функция возвращает накопленный блок
	 * </p>
	 * 
	 * <pre>
	 * <b>Пример:</b>
	 * p_block := edoc_mgr.getall();
	 * </pre>
	 * 
	 * @return
	 */
	public Varchar2 getall() {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		// Returns the live block object, not a copy, so later puts are visible through it.
		return (this.block);
	}

	public void set_debug_pipe(Varchar2 p_pipe_name) {
		if (this.is_installed().eq(1).booleanValue()) {
			Packages.edoc_logger().set_debug_pipe(p_pipe_name);
		}
	}

	public void set_debug_level(ru.fentetec.platform.core.runtime.type.Number p_level) {
		if (this.is_installed().eq(1).booleanValue()) {
			Packages.edoc_logger().set_debug_level(p_level);
		}
	}

	public void log_edoc(ru.fentetec.platform.core.runtime.type.Number p_obj_id, Varchar2 p_class_id,
			Varchar2 p_edt_id, Varchar2 p_code) {
		this.log_edoc(p_obj_id, p_class_id, p_edt_id, p_code, null);
	}

	public void log_edoc(ru.fentetec.platform.core.runtime.type.Number p_obj_id, Varchar2 p_class_id,
			Varchar2 p_edt_id, Varchar2 p_code, Varchar2 _p_text) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return;
		}
		Varchar2 p_text = _p_text == null ? new Varchar2(Null.toVarchar2()) : _p_text;
		Packages.edoc_logger().log(p_obj_id, p_class_id, p_edt_id, p_code, p_text);
	}

	public Varchar2 key2str(Raw k) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		return (Packages.crypt_mgr().hash2str(k));
	}

	public Raw str2key(Varchar2 s) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toRaw());
		}
		return (Packages.crypt_mgr().str2hash(s));
	}

	public Varchar2 bcrraw2str(Raw r) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		return (Packages.crypt_mgr().prraw2str(r));
	}

	public Varchar2 str2bcrstr(Varchar2 str) {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		return (Packages.crypt_mgr().str2prstr(str));
	}

	/**
	 * <p>
	 * Получение сообщения об ошибке выполнения крипто-операции.
	 * </p>
	 * 
	 * <pre>
	 *     <b>Пример:</b>
	 *    p_msg := edoc_mgr.get_err_msg();
	 * </pre>
	 * 
	 * @return
	 */
	public Varchar2 get_err_msg() {
		if (!this.is_installed().eq(1).booleanValue()) {
			return (Null.toVarchar2());
		}
		return (Packages.crypt_mgr().get_err_msg());
	}

	@Override
	public void initialize() {
	}

}
