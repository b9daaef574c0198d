package ru.fentetec.platform.business.runtime.core;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.SqlPackage;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaTransition;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@PackageImplementation
public final class rtl extends ru.fentetec.platform.core.packages.rtl {

	/**
	 * Both tables are keyed by STACK_IDX, so each nested state change keeps its own saved context
	 * and result.
	 */
	private final ru.fentetec.platform.core.packages.constant.BooleanTable to_change_state = new ru.fentetec.platform.core.packages.constant.BooleanTable();
	private final pass_state_context_tbl_t change_state_stack = new pass_state_context_tbl_t ();

	private static ru.fentetec.platform.core.runtime.type.Boolean verbose;
	private static Varchar2 pipe_name;

	public static final ru.fentetec.platform.core.runtime.type.Number act_chk_valid_sn = new ru.fentetec.platform.core.runtime.type.Number(0);
	public static final ru.fentetec.platform.core.runtime.type.Number act_call_trn_chk = new ru.fentetec.platform.core.runtime.type.Number(1);
	public static final ru.fentetec.platform.core.runtime.type.Number act_call_trn_mtd = new ru.fentetec.platform.core.runtime.type.Number(2);
	public static final ru.fentetec.platform.core.runtime.type.Number act_finish = new ru.fentetec.platform.core.runtime.type.Number(3);

	@SuppressWarnings("unused")
	public static final ru.fentetec.platform.core.runtime.type.Number loop_null = new ru.fentetec.platform.core.runtime.type.Number(0);
	public static final ru.fentetec.platform.core.runtime.type.Number loop_s = new ru.fentetec.platform.core.runtime.type.Number(1);
	public static final ru.fentetec.platform.core.runtime.type.Number loop_m = new ru.fentetec.platform.core.runtime.type.Number(2);
	public static final ru.fentetec.platform.core.runtime.type.Number loop_sm = new ru.fentetec.platform.core.runtime.type.Number(3);

	/**
	 * Returns the lowest-position transition leaving initialStateId whose position is strictly
	 * greater than position. For example, positions 10, 20 and 30 with position 10 give 20. A null
	 * final state or method name matches any value. Returns null for an unknown class, no
	 * transitions or no match.
	 */
	private MetaTransition findTransition(Varchar2 classId, ru.fentetec.platform.core.runtime.type.Number position, Varchar2 initialStateId, Varchar2 finalStateId, Varchar2 transitionMethodShortName) {
		MetaTransition transition = null;
		final MetaClass cls = MetamodelDataAccess.getInstance().getClassById(classId.getValue());
		if (cls != null) {
			final List<MetaTransition> transitions = cls.getTransitions();
			if (transitions != null) {
				transition = transitions.stream()
						.filter(t -> t.getInitialState() != null && t.getInitialState().getStateId().equals(initialStateId.getValue()))
						.filter(t -> t.getPosition() > position.getIntValue())
						.filter(t -> (finalStateId == null) || (t.getFinalState() != null) && Objects.equals(finalStateId.getValue(), t.getFinalState().getStateId()))
						.filter(t -> (transitionMethodShortName == null) || Objects.equals(transitionMethodShortName.getValue(), t.getTransitionMethodShortName()))
						.sorted(Comparator.comparingInt(MetaTransition::getPosition))
						.findFirst()
						.orElse(null);
			}
		}
		return transition;
	}

	public void pass$state(final pass_state_context_t ctx) {
		{
			// A true RESULT from the state validity check means the object cannot leave its state.
			// The stack entry is unwound before the error is raised.
			if (ctx.ACTIVITY.eq(act_chk_valid_sn).booleanValue()) {
				{
					if (ctx.RESULT.booleanValue()) {
						unwind_change_state_error(ctx.STACK_IDX);
						Packages.message()
								.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CANT_LEAVE_STATE"), ctx.OBJ_ID, ctx.STATE_NAME, null, null, null, null, null,
										null, null, ctx.ERROR);
					}
					// The loop type follows which targets were given: neither gives loop_null,
					// only a final state gives loop_s, only a method gives loop_m, and both give
					// loop_sm.
					if (ctx.METHOD.isNull_booleanValue()) {
						if (ctx.FSTATE_ID.isNull_booleanValue()) {
							ctx.LOOP_TYPE.assign(loop_null);
						} else {
							ctx.LOOP_TYPE.assign(loop_s);
						}
					} else {
						// The "<NULL>" marker is cleared only after the branch above has already
						// chosen a method-based loop type, so matching still runs as loop_m or
						// loop_sm but with a null method.
						if (ctx.METHOD.eq("<NULL>").booleanValue()) {
							ctx.METHOD.assign(Null.toVarchar2());
						}
						if (ctx.FSTATE_ID.isNull_booleanValue()) {
							ctx.LOOP_TYPE.assign(loop_m);
						} else {
							ctx.LOOP_TYPE.assign(loop_sm);
						}
					}

					ctx.ACTIVITY.assign(act_call_trn_chk);
					// loop_iter picks the next candidate transition. A non-null METH_SNAME means
					// its check method must run first, so the context is saved at STACK_IDX and
					// control returns to pass_state, which calls call_check and comes back here.
					loop_iter(ctx);

					if (!ctx.METH_SNAME.isNull_booleanValue()) {
						change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
						return;
					}

					// No candidate needs a check, so RESULT is reset and this same call goes on
					// into the act_call_trn_chk block.
					ctx.RESULT.assign(false);
				}
			}
			if (ctx.ACTIVITY.eq(act_call_trn_chk).booleanValue()) {
				{
					// Inside this loop, a true RESULT means the last candidate's check rejected
					// it, so the next candidate is tried. A false RESULT means it passed, and only
					// the access check remains.
					do {
						if (ctx.RESULT.booleanValue()) {
							loop_iter(ctx);
							if (!ctx.METH_SNAME.isNull_booleanValue()) {
								change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
								return;
							}
							ctx.RESULT.assign(false);
						} else {
							if (ctx.CHK_ACCESS.booleanValue()) {// контроль перехода по правам
								// Only the exact answer "1" grants access. Any other answer marks
								// TRN_ACCESS false and moves on to the next candidate.
								if (security.trn_accessible(ctx.CLASS_ID, ctx.TRANS_ID, usr()).eq("1").booleanValue()) {
									ctx.ACTIVITY.assign(act_call_trn_mtd);
									// With a transition method set, return so pass_state calls it
									// through call_check with FALSE. Without one, fall through to
									// the act_call_trn_mtd block with RESULT still false.
									if (!ctx.METHOD.isNull_booleanValue()) {
										change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
										return;
									}
									break;
								}

								ctx.TRN_ACCESS.assign(false);
								loop_iter(ctx);

								if (!ctx.METH_SNAME.isNull_booleanValue()) {
									change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
									return;
								}

							} else { // разрешаем вызов метода перехода без контроля прав
								ctx.ACTIVITY.assign(act_call_trn_mtd);
								if (!ctx.METHOD.isNull_booleanValue()) {
									change_state_stack.get(ctx.STACK_IDX, true).assign(ctx);
									return;
								}
								break;
							}
						}
					} while (true);

				}
			}
			if (ctx.ACTIVITY.eq(act_call_trn_mtd).booleanValue()) {
				{
					if (ctx.RESULT.booleanValue()) {
						unwind_change_state_error(ctx.STACK_IDX);
						Packages.message()
								.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("CANT_CHANGE_STATE"), ctx.OBJ_ID, ctx.STATE_NAME,
										standard.nvl(Packages.lib().state_name(ctx.FSTATE_ID, ctx.CLASS_ID), ctx.FSTATE_ID), null, null, null, null, null, null,
										ctx.ERROR);
					}
					// The final result is read from to_change_state for this stack index before
					// that index is unwound, so keep this order.
					ctx.RESULT.assign(to_change_state.get(ctx.STACK_IDX));
					unwind_change_state_error(ctx.STACK_IDX);
					ctx.ACTIVITY.assign(act_finish);
				}
			}
		}

	}

	/**
	 * Drives pass$state until ACTIVITY leaves the three call steps. The transition method step
	 * calls call_check with FALSE, and both check steps call it with TRUE. Null arguments become a
	 * null state, a null method and no access control.
	 */
	public ru.fentetec.platform.core.runtime.type.Boolean pass_state(final ChangeObjInfo obj, Varchar2 _p_new_state, Varchar2 _p_method_name, ru.fentetec.platform.core.runtime.type.Boolean _p_access) {

		final Varchar2 p_new_state = _p_new_state != null ? _p_new_state : new Varchar2(Null.toVarchar2());
		final Varchar2 p_method_name = _p_method_name != null ? _p_method_name : new Varchar2(Null.toVarchar2());
		final ru.fentetec.platform.core.runtime.type.Boolean p_access = _p_access != null ? _p_access : new ru.fentetec.platform.core.runtime.type.Boolean(false);

		final pass_state_context_t ctx = new pass_state_context_t();

		init_pass_state_ctx(ctx, obj, p_new_state, p_method_name, p_access);

		do {
			if (ctx.ACTIVITY.eq(act_call_trn_mtd).booleanValue()) {
				{
					ctx.RESULT.assign(call_check(obj, ctx, ru.fentetec.platform.core.runtime.type.Boolean.FALSE));
				}
			} else if (ctx.ACTIVITY.in(new ru.fentetec.platform.core.runtime.type.Number[]{act_chk_valid_sn, act_call_trn_chk}).booleanValue()) {
				{
					ctx.RESULT.assign(call_check(obj, ctx, ru.fentetec.platform.core.runtime.type.Boolean.TRUE));
				}
			} else {
				if (ctx.RESULT.booleanValue()) {
					Packages.valmgr().check_readonly();
					if (valmgr.hasLogTriggerFlagDisabled()) {
						Packages.valmgr().setDatabaseTriggerFlag(obj.getClassId().getValue(), false);
					}
					// The new state id is set only after the read-only check has passed, and only
					// on success.
					obj.setStateId(ctx.FSTATE_ID);
					return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
				} else {
					return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
				}
			}
			pass$state(ctx);
		} while (true);
	}

	@Deprecated
	public static void set_object_state(Varchar2 p_object_id, Varchar2 p_state, Varchar2 p_class) {
		throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
	}

	public static void set_object_state(Varchar2 p_object_id, Varchar2 p_state) {
		set_object_state(p_object_id, p_state, Null.toVarchar2());
	}

	@Deprecated
	public static void set_object_collection(Varchar2 p_object_id, ru.fentetec.platform.core.runtime.type.Number p_collect, Varchar2 p_class) {
		throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
	}

	public static void set_object_collection(Varchar2 p_object_id, ru.fentetec.platform.core.runtime.type.Number p_collect) {
		set_object_collection(p_object_id, p_collect, Null.toVarchar2());
	}

	@Deprecated
	public static void write2log(Varchar2 p_object_id, Varchar2 p_class) {
		throw new RuntimeException("\u041c\u0435\u0442\u043e\u0434 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
	}

	public static void write2log(Varchar2 p_object_id) {
		write2log(p_object_id, Null.toVarchar2());
	}

	/**
	 * Does nothing for a null id. Otherwise it calls the static write2log(Ref) of the object's
	 * storage class by reflection, and any failure comes back wrapped in CoreRuntimeException.
	 */
	public static void write2log(Ref ref) {
		if (!ref.getId().isNull_booleanValue()) {
			Varchar2 v_attr = new Varchar2("WRITE2LOG");
			Varchar2 v_object_id = new Varchar2(ref.getId());
			Varchar2 v_class = get_class(v_object_id, ref.getClassId(), v_attr);
			try {
				storage_mgr.getDbClass(v_class.getValue()).getMethod("write2log", Ref.class).invoke(null, ref);
			} catch (Exception e) {
				throw new CoreRuntimeException(e);
			}
		}
	}

	public static void write2log(RefWithStringId ref) {
		if (!ref.getId().isNull_booleanValue()) {
			Varchar2 v_attr = new Varchar2("WRITE2LOG");
			Varchar2 v_object_id = new Varchar2(ref.getId());
			Varchar2 v_class = get_class(v_object_id, ref.getClassId(), v_attr);
			try {
				storage_mgr.getDbClass(v_class.getValue()).getMethod("write2log", RefWithStringId.class).invoke(null, ref);
			} catch (Exception e) {
				throw new CoreRuntimeException(e);
			}
		}
	}

	/**
	 * A null value becomes "is null" and gets no bind. An attribute whose table cannot be resolved
	 * makes the result null. A second or third attribute in the first table adds a condition on
	 * a1; one in another table is joined by ID. For example, attributes in T1 and T2 give "select
	 * a1.ID from T1 a1, T2 a2 where a1.C1=:VAL1 and a2.ID=a1.ID and a2.C2=:VAL2".
	 */
	public static Varchar2 locate_object(
            final Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2, Varchar2 p_value2,
            Varchar2 p_qual3, Varchar2 p_value3, final ru.fentetec.platform.core.runtime.type.Boolean p_exact) {
		ru.fentetec.platform.core.runtime.type.Number v_cursor = new ru.fentetec.platform.core.runtime.type.Number();
		Varchar2 v_object = new Varchar2();
		Varchar2 v_tab1 = new Varchar2();
		Varchar2 v_tab2 = new Varchar2();
		Varchar2 v_tab3 = new Varchar2();
		Varchar2 v_column = new Varchar2();
		Varchar2 v_str = new Varchar2();
		lib lib_pkg1 = Packages.lib();
		SqlPackage dbmsSql = Context.getPackage(SqlPackage.class);
		try {
			lib_pkg1.attr_column(p_class_id, p_qual1, v_tab1, v_column);
			if (v_tab1.isNull_booleanValue()) {
				return Null.toVarchar2();
			}
			if (p_value1.isNull_booleanValue()) {
				v_str.assign(" is null");
			} else {
				v_str.assign("=:VAL1");
			}

			Varchar2 v_select = new Varchar2("select a1.ID from ").concat(v_tab1).concat(" a1");
			Varchar2 v_where = new Varchar2(lf$).concat("where a1.").concat(v_column).concat(v_str);
			if (!p_qual2.isNull_booleanValue()) {
				lib_pkg1.attr_column(p_class_id, p_qual2, v_tab2, v_column);
				if (p_value2.isNull_booleanValue()) {
					v_str.assign(v_column.concat(" is null"));
				} else {
					v_str.assign(v_column.concat("=:VAL2"));
				}
				if (v_tab2.isNull_booleanValue()) {
					return Null.toVarchar2();
				}
				if (v_tab2.eq(v_tab1).booleanValue()) {
					v_where.assign(v_where.concat(lf$).concat(" and a1.").concat(v_str));
				} else {
					v_select.assign(v_select.concat(", ").concat(v_tab2).concat(" a2"));
					v_where.assign(v_where.concat(lf$).concat(" and a2.ID=a1.ID and a2.").concat(v_str));
				}
			}
			if (!p_qual3.isNull_booleanValue()) {
				lib_pkg1.attr_column(p_class_id, p_qual3, v_tab3, v_column);
				if (p_value3.isNull_booleanValue()) {
					v_str.assign(v_column.concat(" is null"));
				} else {
					v_str.assign(v_column.concat("=:VAL3"));
				}
				if (v_tab3.isNull_booleanValue()) {
					return Null.toVarchar2();
				}
				if (v_tab3.eq(v_tab1).booleanValue()) {
					v_where.assign(v_where.concat(lf$).concat(" and a1.").concat(v_str));
				} else if (v_tab3.eq(v_tab2).booleanValue()) {
					v_where.assign(v_where.concat(lf$).concat(" and a2.").concat(v_str));
				} else {
					v_select.assign(v_select.concat(", ").concat(v_tab3).concat(" a3"));
					v_where.assign(v_where.concat(lf$).concat(" and a3.ID=a1.ID and a3.").concat(v_str));
				}
			}
			v_cursor = dbmsSql.open_cursor();
			if (!dbmsSql.is_open(v_cursor).booleanValue()) {
				Packages.message()
						.error(ru.fentetec.platform.core.packages.constant.exec_error, new Varchar2("BAD_CURSOR"), new Varchar2("locate_object"));
			}
			dbmsSql.parse(v_cursor, v_select.concat(v_where), SqlPackage.NATIVE);
			// The found ID is read into a column of at most 128 characters.
			dbmsSql.define_column(v_cursor, new ru.fentetec.platform.core.runtime.type.Number(1), v_object, new ru.fentetec.platform.core.runtime.type.Number(128));
			if (!p_value1.isNull_booleanValue()) {
				dbmsSql.bind_variable(v_cursor, new Varchar2(":VAL1"), p_value1);
			}
			if (!p_value2.isNull_booleanValue()) {
				dbmsSql.bind_variable(v_cursor, new Varchar2(":VAL2"), p_value2);
			}
			if (!p_value3.isNull_booleanValue()) {
				dbmsSql.bind_variable(v_cursor, new Varchar2(":VAL3"), p_value3);
			}
			dbmsSql.execute_and_fetch(v_cursor, p_exact);
			dbmsSql.column_value(v_cursor, new ru.fentetec.platform.core.runtime.type.Number(1), v_object);
			dbmsSql.close_cursor(v_cursor);
			return v_object;
		} catch (CoreRuntimeException e) {
			if (dbmsSql.is_open(v_cursor).booleanValue()) {
				dbmsSql.close_cursor(v_cursor);
			}
			// Error code 100 and TOO_MANY_ROWS are turned into the package's no_data_found and
			// too_many_rows. The cursor is closed first whenever it is still open.
			if (e.getErrorCode() == 100) {
				throw new ru.fentetec.platform.core.packages.rtl.no_data_found();
			} else if (e.getErrorCode() == CoreRuntimeException.TOO_MANY_ROWS) {
				throw new ru.fentetec.platform.core.packages.rtl.too_many_rows();
			} else {
				throw new CoreRuntimeException(e);
			}
		}
	}

	@SuppressWarnings("unused")
	public static Varchar2 locate_object(
            Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2,
            Varchar2 p_value2, Varchar2 p_qual3, Varchar2 p_value3) {
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, p_value2, p_qual3, p_value3, ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}

	@SuppressWarnings("unused")
	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2, Varchar2 p_value2, Varchar2 p_qual3) {
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, p_value2, p_qual3, Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}

	@SuppressWarnings("unused")
	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2, Varchar2 p_value2) {
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, p_value2, Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}

	@SuppressWarnings("unused")
	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1, Varchar2 p_qual2) {
		return locate_object(p_class_id, p_qual1, p_value1, p_qual2, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}

	/**
	 * The shorter overloads pass null for the missing pairs and TRUE for p_exact.
	 */
	public static Varchar2 locate_object(Varchar2 p_class_id, Varchar2 p_qual1, Varchar2 p_value1) {
		return locate_object(p_class_id, p_qual1, p_value1, Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
	}

	public static void execute_sql(Varchar2 p_sql_block, Varchar2 comment, ru.fentetec.platform.core.runtime.type.Boolean silent) {
		// The static verbose and pipe_name are copied into storage_utils on every call, so changes
		// to them take effect on the next execution.
		storage_utils.verbose = verbose;
		storage_utils.pipe_name = pipe_name;
		storage_utils.execute_sql(p_sql_block, comment, silent);
	}

	public static ru.fentetec.platform.core.runtime.type.Number execute_sql(
			Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2,
			Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4, Varchar2 p_var5, Varchar2 p_value5) {
		SqlPackage sql = Context.getPackage(SqlPackage.class);
		sql.check_sql(p_sql_block);
		ru.fentetec.platform.core.runtime.type.Number v_cursor = sql.open_cursor();
		// When only the first variable is given, its value is bound to position 1 whatever its
		// name.
		final boolean bindByPosition = p_var2.isNull_booleanValue() && p_var3.isNull_booleanValue() && p_var4.isNull_booleanValue() && p_var5.isNull_booleanValue();
		try {
			if (!sql.is_open(v_cursor).booleanValue()) {
				// Returns 1 when no cursor could be opened and 0 after a successful execution.
				// Failures close the cursor and are rethrown as they are.
				return new ru.fentetec.platform.core.runtime.type.Number(1);
			}
			sql.parse(v_cursor, p_sql_block, SqlPackage.NATIVE);

			if (!p_var1.isNull_booleanValue()) {
				if (bindByPosition) {
					sql.bind_variable(v_cursor, 1, p_value1);
				} else {
					sql.bind_variable(v_cursor, p_var1, p_value1);
				}
			}
			if (!p_var2.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var2, p_value2);
			}
			if (!p_var3.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var3, p_value3);
			}
			if (!p_var4.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var4, p_value4);
			}
			if (!p_var5.isNull_booleanValue()) {
				sql.bind_variable(v_cursor, p_var5, p_value5);
			}
			sql.execute(v_cursor);
			sql.close_cursor(v_cursor);
		} catch (CoreRuntimeException e) {
			if (sql.is_open(v_cursor).booleanValue()) {
				sql.close_cursor(v_cursor);
			}
			throw e;
		}
        return new ru.fentetec.platform.core.runtime.type.Number(0);
	}

	@SuppressWarnings("unused")
	public static ru.fentetec.platform.core.runtime.type.Number execute_sql(
            Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2, Varchar2 p_var3,
            Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4, Varchar2 p_var5) {
		return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, p_value4, p_var5, Null.toVarchar2());
	}

	public static ru.fentetec.platform.core.runtime.type.Number execute_sql(
			Varchar2 p_sql_block, Varchar2 p_var1, Varchar2 p_value1, Varchar2 p_var2, Varchar2 p_value2,
			Varchar2 p_var3, Varchar2 p_value3, Varchar2 p_var4, Varchar2 p_value4) {
		return execute_sql(p_sql_block, p_var1, p_value1, p_var2, p_value2, p_var3, p_value3, p_var4, p_value4, Null.toVarchar2(), Null.toVarchar2());
	}

}
