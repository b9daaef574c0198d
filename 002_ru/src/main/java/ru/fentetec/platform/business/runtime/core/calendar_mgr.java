/*
 * Keeps named calendars and answers date checks against them. Calendar records come from a Service
 * implementation looked up at run time and are cached per calendar name in CacheManager under this
 * class. The cached record is copied into the caller's calendar_rec_t. The record's check_date
 * then tries, in order: explicit exception values, the compiled rules in calendar_rules, and
 * parsing of the RULE text. Refreshing, editing or deleting a calendar clears the cached records.
 */
package ru.fentetec.platform.business.runtime.core;

import java.sql.Timestamp;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.EventManager;
import ru.fentetec.platform.business.runtime.calendar.CalendarRulesDataAccess;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.cachemanager.Cache;
import ru.fentetec.platform.cachemanager.CacheManager;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.ProcedureBlock;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.packages.rtl.invalid_package_state;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class calendar_mgr extends Package {
	private static final long serialVersionUID = 3361956781787315956L;

	/**
	 * Nested holder class: by Java class-initialization rules, the Service lookup runs only when
	 * INSTANCE is first read, not when calendar_mgr loads.
	 */
	private static class ServiceHolder {

		static final Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	/**
	 * Calendar status codes: status_str_to_num maps status strings onto these, and check_date
	 * compares STATUS against st_valid and st_invalid.
	 */
	public static final Number st_not_compiled = new Number(1);
	public static final Number st_valid = new Number(2);
	public static final Number st_invalid = new Number(3);

	public static final class calendar_rec_t {
		public Number ID;
		public Boolean HAS_EXCEPTIONS;
		public Number STATUS;
		public Varchar2 NAME;
		public Varchar2 RULE;
		/**
		 * Exception marks keyed by the day's Timestamp; check_date returns "0" for a mark equal to
		 * "-" and "1" for any other mark.
		 */
		public Cache<Timestamp, Varchar2> values = new Cache<Timestamp, Varchar2>();

		/**
		 * assign(null) builds null-valued field objects; the other constructor needs this, because
		 * it calls assign on those fields.
		 */
		public calendar_rec_t() {
			assign(null);
		}

		public calendar_rec_t(Number _ID, Boolean _HAS_EXCEPTIONS, Number _STATUS, Varchar2 _NAME, Varchar2 _RULE) {
			assign(null);
			ID.assign(_ID);
			HAS_EXCEPTIONS.assign(_HAS_EXCEPTIONS);
			STATUS.assign(_STATUS);
			NAME.assign(_NAME);
			RULE.assign(_RULE);

			// NAME must already be set here, since upd_value loads the exception values by NAME.
			upd_value();
		}

		/**
		 * A non-null source copies its values into the existing field objects and merges its
		 * exception marks with putAll, so existing marks stay unless overwritten; null replaces
		 * every field with a fresh null value and empties the marks.
		 */
		public final void assign(calendar_rec_t other) {
			if (other != null) {
				ID.assign(other.ID);
				HAS_EXCEPTIONS.assign(other.HAS_EXCEPTIONS);
				STATUS.assign(other.STATUS);
				NAME.assign(other.NAME);
				RULE.assign(other.RULE);
				values.putAll(other.values);
			} else {
				ID = Null.toNumber();
				HAS_EXCEPTIONS = Null.toBoolean();
				STATUS = Null.toNumber();
				NAME = Null.toVarchar2();
				RULE = Null.toVarchar2();
				values.clear();
			}
		}

		public final void upd_value() {
			// The values field is replaced by the cache the service returns for NAME, not merged
			// with earlier marks.
			values = ServiceHolder.INSTANCE.getValues(NAME);
		}

		/**
		 * RULEONLY equal to "0" lets exception marks decide first; any other value checks only the
		 * status and rule. For example, a mark "-" stored for the day gives "0" without touching
		 * the rules.
		 */
		public Varchar2 check_date(Date _D, Varchar2 RULEONLY) {
			Varchar2 RES = new Varchar2(1);

			// Truncating the date makes the mark lookup and rule checks work on the whole day, so
			// any time of day finds the same key.
			Date TD = new Date(standard.trunc(_D));

			// Explicit exception dates take precedence over the rule
			if (RULEONLY.eq("0").booleanValue()) {
				if (HAS_EXCEPTIONS.booleanValue()) {
					if (values.containsKey(TD.getValue())) {
						RES.assign(values.get(TD.getValue()));
						if (RES.eq("-").booleanValue()) {
							return new Varchar2("0");
						} else {
							return new Varchar2("1");
						}
					}
				}
			}

			// With a valid status the compiled rules are asked first; a null answer falls through
			// to the RULE text below.
			if (STATUS.eq(st_valid).booleanValue()) {
				try {
					RES.assign(calendar_rules.check_date(ID, TD));
					if (Boolean.not(RES.isNull()).booleanValue()) {
						return RES;
					}
				} catch (CoreRuntimeException e) {
					Context.pushException(e);
					try {
						// Only invalid_package_state, matched by class or by error code, is
						// swallowed so the RULE text is used instead; other errors are rethrown,
						// and finally pops the pushed exception in both cases.
						if (!((e instanceof invalid_package_state) || (e.equalsByCode(new invalid_package_state())))) {
							throw e;
						}
					} finally {
						Context.popException(e);
					}
				}
			} else if (STATUS.eq(st_invalid).booleanValue()) {
				throw new CoreRuntimeException("PARSER_ERROR", -6550);
			}

			// A calendar with no rule text answers "0" for every day not settled above.
			if (RULE.isNull_booleanValue()) {
				return new Varchar2("0");
			}

			// parseRule writes its answer into RES in place rather than returning it.
			ServiceHolder.INSTANCE.parseRule(RULE, TD, RES);

			return RES;
		}
	}

	public static final Number check_rule(Varchar2 p_rule, Varchar2 braise) {
		return ServiceHolder.INSTANCE.checkRule(p_rule, braise);
	}

	public static Number check_rule(Varchar2 rule) {
		// Passing null as braise leaves the service's handling of that option to its own default.
		return check_rule(rule, null);
	}

	/**
	 * A null or empty name raises NoDataFoundException. Otherwise the record is loaded into the
	 * cache if absent and copied into p_info through assign, so p_info's marks are merged rather
	 * than replaced.
	 */
	public final void get_info(Varchar2 p_calendar_name, calendar_rec_t p_info) {
		if ((p_calendar_name == null) || (p_calendar_name.isNull_booleanValue())) {
			throw new NoDataFoundException();
		}

		// When the Java rule check is switched off, pending events are processed before the record
		// is read.
		if (!GlobalSettings.get().getEnableJavaCalendarCheckDate()) {
			new EventManager().processEvents(false);
		}

		if (!CacheManager.containsKeyCache(getClass(), p_calendar_name)) {
			upd_cache(p_calendar_name);
		}

		p_info.assign((calendar_rec_t) CacheManager.getCacheItem(getClass(), p_calendar_name));

	}

	/**
	 * Any string other than the three known statuses, and null or empty input, maps to a null
	 * Number.
	 */
	public static final Number status_str_to_num(Varchar2 p_status) {
		if ((p_status == null) || (p_status.isNull_booleanValue())) {
			return Null.toNumber();
		} else if (p_status.eq("NOT COMPILED").booleanValue()) {
			return st_not_compiled;
		} else if (p_status.eq("VALID").booleanValue()) {
			return st_valid;
		} else if (p_status.eq("INVALID").booleanValue()) {
			return st_invalid;
		}

		return Null.toNumber();
	}

	/**
	 * On NoDataFoundException the stale cache entry is removed. The exception is rethrown only
	 * when there was no entry to remove.
	 */
	private final void upd_cache(Varchar2 p_calendar_name) {
		try {
			calendar_rec_t calendar = ServiceHolder.INSTANCE.getCalendar(p_calendar_name);
			calendar.upd_value();
			CacheManager.putCacheItem(getClass(), p_calendar_name, calendar);
		} catch (NoDataFoundException e) {
			if (CacheManager.removeCacheItem(getClass(), p_calendar_name) == null) {
				throw e;
			}
		}
	}

	public static void set_exception(Varchar2 p_calendar_name, Date p_date, Varchar2 p_type) {
		ServiceHolder.INSTANCE.setException(p_calendar_name, p_date, p_type);
	}

	/**
	 * Queries the rules data access directly instead of the Service, and turns its boolean into
	 * "1" or "0".
	 */
	public Varchar2 has_value(Varchar2 p_calendar_name, Date p_value, Varchar2 p_type) {
		if (CalendarRulesDataAccess.getInstance().hasValue(p_calendar_name.getValue(), 
				p_value.getValue(), p_type.getValue())) {
			return new Varchar2("1");
		} else {
			return new Varchar2("0");
		}		
	}

	public static void insert_value(Varchar2 p_calendar_name, Date p_value, Varchar2 p_type) {
		ServiceHolder.INSTANCE.insertValue(p_calendar_name, p_value, p_type);
	}

	/**
	 * A null or empty name clears every cached record; otherwise only an already cached name is
	 * reloaded, so uncached names are not fetched here.
	 */
	public final void update_cache(final Varchar2 p_calendar_name) {
		if ((p_calendar_name == null) || (p_calendar_name.isNull_booleanValue())) {
			CacheManager.clearCache(getClass());
		} else if (CacheManager.containsKeyCache(getClass(), p_calendar_name)) {
			upd_cache(p_calendar_name);
		}

		try {
			final Varchar2 funcName = new Varchar2();
			// If a function named Z$RUNTIME_CALENDAR.UPDATE_CACHE is found, it is called with the
			// calendar name inside a DAO for the method's owner class. Its failures are ignored,
			// and lookup failures are only printed.
			final MetaMethod method = MethodAdapter.getMethodByFunctionName(
					"Z$RUNTIME_CALENDAR.UPDATE_CACHE", funcName);
			if (method != null) {
				OperationContext.get().doWithDAO(new ProcedureBlock() {

					@Override
					public void invoke() {
						Class<?>[] classes = new Class[] { p_calendar_name.getClass() };
						Object[] params = new Object[] { p_calendar_name };
						try {
							MethodAdapter.invokeMethod(method, funcName.upper()
									.getValue(), classes, params);
						} catch (Exception ignore) {
						}
					}
				}, DataSourceService.getClassDAO(method.getOwnerClass()
						.getId()));
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	public static Varchar2 check_date(calendar_rec_t CALENDAR, Date D,
			Varchar2 RULEONLY) {
		return CALENDAR.check_date(D, RULEONLY);
	}

	public void create_calendar(Varchar2 p_calendar_name, Varchar2 p_rule,
			Varchar2 p_description) {
		ServiceHolder.INSTANCE.createCalendar(p_calendar_name, p_rule,
				p_description);
	}

	public void edit_calendar(Varchar2 p_calendar_name, Varchar2 p_rule,
			Varchar2 p_description) {
		// The cache is cleared only when the service reports that the rule changed.
		boolean rule_changed = ServiceHolder.INSTANCE.editCalendar(p_calendar_name, p_rule, p_description);
		if (rule_changed) {
			CacheManager.clearCache(calendar_mgr.class);
		}
	}

	public void delete_calendar(Varchar2 p_calendar_name) {
		ServiceHolder.INSTANCE.deleteCalendar(p_calendar_name);
		// The whole cache is cleared, not just the deleted calendar's entry.
		CacheManager.clearCache(calendar_mgr.class);
	}

	public Varchar2 get_dates(Varchar2 p_calendar_name, Date p_date,
			Number p_period) {
		return ServiceHolder.INSTANCE.getDates(p_calendar_name, p_date,
				p_period);
	}

	public static void build_calendar_rules_body() {
		ServiceHolder.INSTANCE.buildCalendarRulesBody();
	}

	@Override
	public void initialize() {
	}

	/**
	 * Found through ServiceUtils.lookup. getCalendar declares NoDataFoundException for a name with
	 * no calendar, which upd_cache relies on.
	 */
	public interface Service {

		Number checkRule(Varchar2 rule, Varchar2 braise);

		void getInfo(Varchar2 calendar_name, calendar_rec_t info);

		void setException(Varchar2 calendar_name, Date date, Varchar2 excp);

		Varchar2 hasValue(Varchar2 calendar_name, Date value, Varchar2 exclude_type);

		void insertValue(Varchar2 calendar_name, Date value, Varchar2 excp);

		Cache<Timestamp, Varchar2> getValues(Varchar2 calendar_name);

		void parseRule(Varchar2 rule, Date date, Varchar2 result);

		calendar_rec_t getCalendar(Varchar2 p_calendar_name) throws NoDataFoundException;

		void createCalendar(Varchar2 calendar_name, Varchar2 rule, Varchar2 description);

		boolean editCalendar(Varchar2 calendar_name, Varchar2 rule,
				Varchar2 description);

		void deleteCalendar(Varchar2 calendar_name);

		Varchar2 getDates(Varchar2 calendar_name, Date date, Number period);

		void buildCalendarRulesBody();
	}
}
