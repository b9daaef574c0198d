package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;
import java.util.Objects;

import ru.fentetec.platform.core.container.util.ToString;

/**
 * Календарь: its numeric id, name and rule (a PL/SQL condition on :d deciding whether a date is
 * a working day). equals and hashCode cover all three fields, because CalendarRulesFactory
 * rebuilds the compiled rules only when the hash of the calendars changes: a changed rule must
 * change the hash.
 */
public class Calendars extends CoreObject implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long uniqueId;

  private String name;

  private String rule;

  /**
   * @return Идентификатор календаря.
   */
  @ToString
  public Long getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(Long uniqueId) {
    this.uniqueId = uniqueId;
  }

  /**
   * @return Наименование календаря.
   */
  @ToString
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return Правило календаря.
   */
  @ToString
  public String getRule() {
    return rule;
  }

  public void setRule(String rule) {
    this.rule = rule;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Calendars) {
      Calendars other = (Calendars) obj;
      // Objects.equals treats two nulls as equal, so two calendars with no fields set are equal. A
      // null or foreign argument gives false.
      return Objects.equals(uniqueId, other.uniqueId) && Objects.equals(name, other.name)
          && Objects.equals(rule, other.rule);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Must hash the same three fields that equals compares, or equal calendars could land in
    // different buckets.
    return Objects.hash(uniqueId, name, rule);
  }
}
