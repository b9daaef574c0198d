package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.util.ToString;

/**
 * Системная настройка (строка таблицы настроек). Names are kept as given; callers upper-case and
 * trim them before lookup. Identity is the name.
 */
public class Setting extends StandardCoreObject implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;

  private String value;

  private String description;

  /**
   * The name doubles as the id, so renaming a setting changes its identity.
   */
  @Override
  public Object getId() {
    return name;
  }

  /**
   * @return Наименование настройки.
   */
  @ToString
  public String getName() {
    return name;
  }

  /**
   * Stored as given; no upper-casing or trimming happens here.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return Значение настройки; null when the setting has no value.
   */
  @ToString
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * @return Описание настройки.
   */
  @ToString
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
