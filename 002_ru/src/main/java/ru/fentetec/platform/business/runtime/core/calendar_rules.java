/*
 * Checks a date against the compiled rules of the calendar with the given id. A global setting
 * picks, on each call, between the Java rules from CalendarRulesFactory and a Service
 * implementation looked up at run time.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.calendar.CalendarRulesFactory;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class calendar_rules extends Package {
	private static final long serialVersionUID = 235733430752033926L;

	public interface Service {
		Varchar2 check_date(Number id, Date calendar_date);

	}

	/**
	 * The lookup runs only when INSTANCE is first read, which happens only on the branch that uses
	 * the service.
	 */
	private static class ServiceHolder {
		static final Service INSTANCE = ServiceUtils.lookup(Service.class);
	}

	public static Varchar2 check_date(Number id, Date calendar_date) {
		if (GlobalSettings.get().getEnableJavaCalendarCheckDate()) {
			return CalendarRulesFactory.getInstance().getCalendarRules()
					.CHECK_DATE(id, calendar_date);
		} else {
			return ServiceHolder.INSTANCE.check_date(id, calendar_date);
		}
	}
	
	
	@Override
	public void initialize() {
	}	
}
