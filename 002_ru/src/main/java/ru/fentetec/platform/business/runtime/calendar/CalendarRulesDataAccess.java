package ru.fentetec.platform.business.runtime.calendar;

import java.util.Date;
import java.util.List;

import ru.fentetec.platform.core.runtime.exception.DataAccessException;
import ru.fentetec.platform.core.container.orm.CalendarValue;
import ru.fentetec.platform.core.container.orm.Calendars;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Интерфейс для получения данных об элементах календаря.
 */
public interface CalendarRulesDataAccess {
  /**
   * The implementation is looked up once, when the interface is first initialized; every later
   * call to getInstance returns that same object.
   */
  CalendarRulesDataAccess INSTANCE = ServiceUtils.lookup(CalendarRulesDataAccess.class);

	/**
	 * Вернуть имплементацию доступа к данным календаря
	 * @return исполнитель
	 */
	 static CalendarRulesDataAccess getInstance() {
	 	return INSTANCE;
	 }
	/**
	 * Получить список календарей.
	 * @return список календарей
	 */
	List<Calendars> getCalendars();

	/**
	 * Получить данные календарей.
	 * @return наборы дат
	 */
	List<CalendarValue> getCalendarValue();

	/**
	 * Получить признак высокого значения.
	 * @param calendarUID код
	 * @param date дата
	 * @param id  срез.
	 * @return true if высокое значение
	 */
	boolean hasValue(String calendarUID, Date date, String id);

	/**
	 * May fail with DataAccessException; callers must handle it.
	 */
	void registerNotificationListeners() throws DataAccessException;

	/**
	 * Counterpart of registerNotificationListeners; may also fail with DataAccessException.
	 */
	void unregisterNotificationListeners() throws DataAccessException;
}
