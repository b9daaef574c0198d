package ru.fentetec.platform.business.runtime.calendar;

import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Поиск календарного правила.
 */
public interface CalendarRules {
	/**
	 * Поиск календарного правила.
	 *
	 * @param id типа календаря
	 * @param date дата
	 * @return 1 Y (высокое), 0 N (низкое)
	 */
  Varchar2 CHECK_DATE(ru.fentetec.platform.core.runtime.type.Number id, Date date);
}
