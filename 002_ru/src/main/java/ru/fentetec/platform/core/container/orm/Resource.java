/*
 * ORM object for a named string resource within a profile, with a value and a description.
 * Equality and hash code are built from profile and name only. A change to value or description
 * therefore does not affect either of them.
 */
package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Класс ресурса.
 * 
 */
public class Resource extends CoreObject implements Serializable {

  private static final long serialVersionUID = 6618295744082521472L;

  /**
   * Профиль ресурса по умолчанию.
   */
  public static final String DEFAULT_PROFILE = "DEFAULT";

  /**
   * Профиль ресурса.
   */
  private String profile;

  /**
   * Наименование.
   */
  private String name;

  /**
   * Значение.
   */
  private String value;

  /**
   * Описание.
   */
  private String description;

  /**
   * @return Профиль ресурса.
   */
  @ToString
  public String getProfile() {
    return profile;
  }

  /**
   * Устанавливает профиль ресурса.
   */
  public void setProfile(String profile) {
    // Accepts any string or null without checks; DEFAULT_PROFILE holds the name of the default
    // profile.
    this.profile = profile;
  }

  /**
   * @return Наименование ресурса.
   */
  @ToString
  public String getName() {
    return name;
  }

  /**
   * Устанавливает наименование ресурса.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return Значение ресурса.
   */
  @ToString
  public String getValue() {
    return value;
  }

  /**
   * Устанавливает значение ресурса.
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * @return Описание ресурса.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Устанавливает описание ресурса.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Resource) {
      Resource other = (Resource) obj;
      // Value and description are left out here, in the same way as in hashCode, so equal objects
      // get the same hash.
      return CoreObjectUtils.compositeEquals(profile, name, other.profile, other.name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return CoreObjectUtils.compositeHashCode(profile, name);
  }
}
