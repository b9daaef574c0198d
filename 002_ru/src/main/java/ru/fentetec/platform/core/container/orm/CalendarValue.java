/*
 * ORM object for one dated entry of a calendar: the owning Calendars, a date and a type string.
 * Equality and hash code pass all three fields to CoreObjectUtils. Changing any of them after the
 * object is placed in a hash set or map can therefore move it to another bucket. toString is final
 * in CoreObject, and the getters marked @ToString feed into it.
 */
package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;
import java.util.Date;

import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Класс значения календаря.
 * 
 */
public class CalendarValue extends CoreObject implements Serializable {

  private static final long serialVersionUID = 1L;

  private Calendars calendars;

  /**
   * Defaults to the time of construction, so a new object has a date until setValue replaces it.
   */
  private Date value = new Date();
  
  private String type;

  /**
   * @return Календарь.
   */
  @ToString
  public Calendars getCalendars() {
    return calendars;
  }

  /**
   * Устанавливает календарь.
   * 
   * @param calendars Календарь.
   */
  public void setCalendars(Calendars calendars) {
    this.calendars = calendars;
  }

  /**
   * @return Наименование календаря.
   */
  @ToString
  public String getCalendarName() {
    // Dereferences calendars, so calling this before setCalendars throws NullPointerException.
    return calendars.getName();
  }
  
  /**
   * @return Дата значения.
   */
  @ToString
  public Date getValue() {
    return value;
  }

  /**
   * Устанавливает дату значения.
   * 
   * @param value Дата значения.
   */
  public void setValue(Date value) {
    this.value = value;
  }
  
  /**
   * @return Тип.
   */
  @ToString
  public String getType() {
    return type;
  }
  
  /**
   * Устанавливает тип.
   * 
   * @param type Тип.
   */
  public void setType(String type) {
    this.type = type;
  }

  /*
   * (non-Javadoc)
   * 
   * @see ru.fentetec.platform.core.container.orm.CoreObject#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof CalendarValue) {
      CalendarValue other = (CalendarValue) obj;
      return CoreObjectUtils
          .compositeEquals(this.calendars, this.value, this.type, other.calendars, other.value, other.type);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return CoreObjectUtils.compositeHashCode(calendars, value, type);
  }

}
