package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.util.StackUtils;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
* \ingroup edoc edoc
* \~russian Управление подписью электронных документов и данных
* \~
*/
public final class edoc_mgr extends ru.fentetec.platform.core.runtime.type.Package {

	private edoc_logger.loglevel_t loglevel;
	private edoc_messages.reason_error_t reason;

	private ru.fentetec.platform.core.runtime.type.Boolean as_do_signs;
	private Raw as_key_id;

	{
		loglevel = new edoc_logger.loglevel_t();
		reason = new edoc_messages.reason_error_t();

		as_do_signs = new ru.fentetec.platform.core.runtime.type.Boolean(false);
		as_key_id = new Raw();
	}

	public ru.fentetec.platform.core.runtime.type.Boolean is_as_meth(
			Varchar2 p_class_id,
			Varchar2 p_short_name) {
		if (!is_installed().eq(1).booleanValue()) {
			return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		}
		if (!is_installed().eq(1).booleanValue()) {
			return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		}
		class s_rowtype {
			public final ru.fentetec.platform.core.runtime.type.Number fff = new ru.fentetec.platform.core.runtime.type.Number();

			s_rowtype() {
				super();
			}
		}
		s_rowtype s = new s_rowtype();
		SqlCursor sql = Context.SQL();
		sql.prepare(
			"select 1 fff" +
			" from edoc_proc_meths" +
			" where class_id = ?" +
			" and short_name = ?");
		sql.setVarchar2(1, p_class_id);
		sql.setVarchar2(2, p_short_name);
		try {
			sql.open(true);
		} catch (CoreRuntimeException ex) {
			// ORA-00942: таблица не существует
			if (ex.equalsTo(-942)) {
				return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
			}
			throw ex;
		}
		try {
			if (sql.fetch()) {
				sql.getNumber(1, s.fff);
				return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
			}
		} finally {
			sql.close();
		}
		return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
	}

	/**
	 * Returns the line that ends just before position pos, walking backwards through the stack
	 * text, and leaves pos on the line feed in front of it (or on 1 for the first line). A null
	 * pos starts the walk from the end of the text.
	 */
	private Varchar2 prev_line(Varchar2 stack, ru.fentetec.platform.core.runtime.type.Number pos) {
		ru.fentetec.platform.core.runtime.type.Number ppos = new ru.fentetec.platform.core.runtime.type.Number(
				standard.nvl(pos, standard.length(stack).add(1)));
		// The negative start position makes instr search backwards from that offset. When the line
		// feed found sits right at ppos (an empty line), the loop steps back again, so runs of
		// line feeds are skipped.
		do {
			ppos.assign(ppos.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)));
			pos.assign(standard.instr(stack, constant.lf,
					ppos.subtract(new ru.fentetec.platform.core.runtime.type.Number(1)).subtract(standard.length(stack))));
			// No earlier line feed: the rest of the text from the start up to ppos is the first
			// line.
			if (pos.le(0).booleanValue()) {
				pos.assign(1);
				return standard.substr(stack, new ru.fentetec.platform.core.runtime.type.Number(1), ppos);
			}
			// Example: for "ab" + lf + "cd" with a null pos, ppos becomes 5 and the line feed is
			// found at 3, so "cd" is returned and pos becomes 3.
			if (pos.lt(ppos).booleanValue()) {//3.если найдена - закончил
				return standard.substr(stack, pos.add(1), ppos.subtract(pos));
			}
			ppos.assign(pos);
		} while (true);
	}

	/**
	 * Tests the stack line just above pos against a LIKE pattern. Only the text after the first
	 * space is compared, so the frame prefix is ignored. On a match pos moves up to that line. On
	 * a mismatch pos moves only when move_on_false is true, which lets a caller either step
	 * through frames or only look at the next one.
	 */
	private ru.fentetec.platform.core.runtime.type.Boolean match_info(Varchar2 stack, Varchar2 pattern,
			ru.fentetec.platform.core.runtime.type.Number pos, ru.fentetec.platform.core.runtime.type.Boolean _move_on_false) {
		ru.fentetec.platform.core.runtime.type.Boolean move_on_false = _move_on_false != null ? _move_on_false
				: new ru.fentetec.platform.core.runtime.type.Boolean(false);
		ru.fentetec.platform.core.runtime.type.Number pos1 = new ru.fentetec.platform.core.runtime.type.Number(pos);
		Varchar2 line = new Varchar2();
		line.assign(prev_line(stack, pos1));//1.выделил строку
		if (standard.substr(line, line.instr(" ").add(1), standard.length(line)).like(pattern).booleanValue()) {//2.сравнил строку с шаблоном
			pos.assign(pos1);
			return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
		}
		if (move_on_false.booleanValue()) {
			pos.assign(pos1);
		}
		return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
	}

	/**
	 * \~russian
	 * Включить режим наложения подписи автоматическим процессом.
	 *
	 * @param p_class_id Код типа бизнес-процесса.
	 * @param p_short_name Краткое имя операции.
	 */
	public void enable_as_sign(
			Varchar2 p_class_id,
			Varchar2 p_short_name) {
		if (!is_installed().eq(1).booleanValue()) {
			return;
		}

		Varchar2 id = new Varchar2();
		Varchar2 stack = new Varchar2();
		ru.fentetec.platform.core.runtime.type.Number pos = new ru.fentetec.platform.core.runtime.type.Number();
		Varchar2 currentMethodId = new Varchar2();
		ru.fentetec.platform.core.runtime.type.Number adapterPos = new ru.fentetec.platform.core.runtime.type.Number(-1);

		// The state is cleared before any check, so a failed or rejected call always leaves the
		// mode off.
		try {
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Включение режима наложения подписи автоматическим процессом [ENABLE_AS_SIGN]"));
			Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.ENABLE_AS_SIGN]"));
			Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] ТБП: \"").concat(p_class_id).concat("\", Короткое имя операции: \"").concat(p_short_name).concat("\""));
			as_key_id.assign(Null.toRaw());
			as_do_signs.assign(false);
			stack.assign(StackUtils.format_call_stack());
			// The check passes pos as null, so only the last line of the stack is tested.
			if (match_info(stack, new Varchar2("ru.fentetec.platform.job.JobRunner.%"), pos,
					ru.fentetec.platform.core.runtime.type.Boolean.FALSE).booleanValue()) {
				Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] В стеке есть вызов \"Выполнение заданий по расписанию\","));
				Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] возможно это автоматическое задание по расписанию"));

				rtl.users_info u = new rtl.users_info();
				if (Packages.rtl().get_user_info(u).booleanValue()) {
					// Only a session with a negative user id goes on to the scheduled-job check;
					// any other id leaves the mode off.
					if (u.ID.lt(0).booleanValue()) {
						try {
							SqlCursor sql = Context.SQL();
							sql.prepare(
								"select 1 job" +
								" from z#system_jobs" +
								" where c_method_class = ?" +
								" and c_short_name = ?");
							sql.setVarchar2(1, p_class_id);
							sql.setVarchar2(2, p_short_name);
							sql.open(true);
							try {
								// No matching job row gives error 100, which the catch below turns
								// into the meth_not_in_job message. Any other error is rethrown.
								sql.fetchExactlyOne();
								sql.getNumber(1, pos);
								as_do_signs.assign(true);
							} finally {
								sql.close();
							}
						} catch (CoreRuntimeException ex) {
							Context.pushException(ex);
							try {
								// 100: нет данных
								if (!ex.equalsTo(100)) {
									throw ex;
								}
								Packages.message().error(new Varchar2("EDOC"), reason.meth_not_in_job, p_class_id, p_short_name, null, null, null, null, null, null, null);
							} finally {
								Context.popException(ex);
							}
						}
					} else {
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Текущая сессия не является заданием по расписанию: ").concat(u.ID));
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим не включен"));
					}
				} else {
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Невозможно получить информацию о текущей сессии из пакета rtl"));
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] для проверки того, что текущая сессия является заданием по расписанию"));
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим не включен"));
				}
			} else {
				currentMethodId.assign(Packages.nav().current_form_method_id());
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Получение id указанной операции"));
				try {
					SqlCursor sql = Context.SQL();
					sql.prepare(
						"select nvl(src_id, id)" +
						" from methods" +
						" where class_id = ?" +
						" and short_name = ?");
					sql.setVarchar2(1, p_class_id);
					sql.setVarchar2(2, p_short_name);
					sql.open(true);
					try {
						// No such operation gives error 100, which becomes the meth_not_found
						// message. In that case id stays empty, so the stack search below cannot
						// produce a match.
						sql.fetchExactlyOne();
						sql.getVarchar2(1, id);
					} finally {
						sql.close();
					}
				} catch (CoreRuntimeException ex) {
					Context.pushException(ex);
					try {
						// 100: нет данных
						if (!ex.equalsTo(100)) {
							throw ex;
						}
						Packages.message().error(new Varchar2("EDOC"), reason.meth_not_found, p_class_id, p_short_name, null, null, null, null, null, null, null);
					} finally {
						Context.popException(ex);
					}
				}
				// Walks up from the end of the stack one line per pass. match_info moves pos on
				// every call here, so each pass moves nearer the top and the loop ends once pos
				// reaches 1.
				pos.assign(stack.length());
				do {
					if (!(pos.gt(1).booleanValue())) {
						break;
					}
					if (!(match_info(stack, new Varchar2("ru.fentetec.platform.business.runtime.method.MethodAdapter.%"), pos,
							ru.fentetec.platform.core.runtime.type.Boolean.TRUE).booleanValue())) {
						continue;
					}
					// Keeps the first adapter frame met on this walk. The fallback search below
					// starts from it.
					if (adapterPos.lt(0).booleanValue()) {
						adapterPos.assign(pos);
					}
					// Only an adapter frame with an edoc_mgr frame directly above it decides the
					// result. The first one found ends the walk.
					if (match_info(stack, new Varchar2("ru.fentetec.platform.business.runtime.core.edoc.edoc_mgr.%"), pos,
							ru.fentetec.platform.core.runtime.type.Boolean.FALSE).booleanValue()) {
						as_do_signs.assign(currentMethodId.eq(id).booleanValue());
						break;
					}
				} while (true);
				if (ru.fentetec.platform.core.runtime.type.Boolean.not(as_do_signs).booleanValue()) {
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] В стеке отстутствует вызов адаптера метода"));
					Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] указанной операции: ").concat(id));
					Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Поиск short_name указанной операции"));

					// Поиск в стеке класса, реализующего указанную операцию
					String javaMethod = "";
					MetaMethod method = null;
					method = MetamodelDataAccess.getInstance().getMethodByShortName(p_short_name.getValue(), p_class_id.getValue());
					if (method != null) {
						try {
							Class<? extends ru.fentetec.platform.core.runtime.type.Package> javaClass = MethodUtils.getMethodClass(method);
							if (javaClass != null) {
								javaMethod = javaClass.getCanonicalName();
							}
						} catch (Exception e) {
							throw new CoreRuntimeException(e);
						}
					}

					// In scripts mode the fallback searches the whole stack, even if no adapter
					// frame was found.
					if (SessionContext.get().inScriptsMode()) {
						adapterPos.assign(stack.length());
					}

					// The fallback runs only when the operation's Java class is known. It sets the
					// mode on if any frame above the start point belongs to that class.
					if (adapterPos.gt(0).booleanValue() && javaMethod != null && javaMethod.length() > 0) {
						pos.assign(adapterPos);
						do {
							if (!(pos.gt(1).booleanValue())) {
								break;
							}
							if (!(match_info(stack, new Varchar2(javaMethod).concat(".%"), pos,
									ru.fentetec.platform.core.runtime.type.Boolean.TRUE).booleanValue())) {
								continue;
							}
							this.as_do_signs.assign(true);
							break;
						} while (true);
					}

					if (ru.fentetec.platform.core.runtime.type.Boolean.not(this.as_do_signs).booleanValue()) {
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] В стеке отстутствует метода"));
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] указанной операции: ").concat(p_short_name));
						Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим не включен"));
					}
				}
			}
			// The mode counts as on only when a key is also found. Without a key the error is
			// raised, and the catch block below turns the mode off again.
			if (as_do_signs.booleanValue()) {
				Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Получение ключа автоматического процесса."));
				as_key_id.assign(Packages.crypt_mgr().get_as_key(p_class_id, p_short_name));
				if (!as_key_id.isNull_booleanValue()) {
					Packages.edoc_logger().ws(loglevel.info, new Varchar2("[EDOC.ENABLE_AS_SIGN] Режим включен. Ключ автоматического процесса: \"").concat(key2str(as_key_id)).concat("\""));
				} else {
					Packages.message().error(new Varchar2("EDOC"), reason.meth_not_in_proc, p_class_id, p_short_name, null, null, null, null, null, null, null);
				}
			}
		} catch (CoreRuntimeException ex) {
			Context.pushException(ex);
			try {
				Packages.edoc_logger().ws(loglevel.proc, new Varchar2("[EDOC.ENABLE_AS_SIGN] Ошибка: ").concat(Context.SQLERRM()));
				disable_as_sign();
				throw ex;
			} finally {
				Context.popException(ex);
			}
		}
	}

	/**
	 * \~russian
	 * Выключить режим наложения подписи автоматическим процессом.
	 */
	public void disable_as_sign() {
		if (!is_installed().eq(1).booleanValue()) {
			return;
		}
		Packages.edoc_logger().ws(loglevel.proc, new Varchar2("Отключение режима наложения подписи автоматическим процессом [DISABLE_AS_SIGN]"));
		Packages.edoc_logger().ws(loglevel.stack, new Varchar2("[EDOC.DISABLE_AS_SIGN]"));
		as_key_id.assign(Null.toRaw());
		as_do_signs.assign(false);
	}

}
