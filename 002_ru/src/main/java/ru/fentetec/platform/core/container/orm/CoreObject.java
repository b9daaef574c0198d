package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * Базовый класс для всех ORM-объектов.
 * 
 */
public abstract class CoreObject implements Serializable {

  private static final long serialVersionUID = 3040667098512013504L;

  /**
   * Возвращает строчное представление ORM-объекта.
   * 
   * @return Строчное представление ORM-объекта.
   */
  @Override
  public final String toString() {
    // Declared final so every ORM object is printed in the one format built by CoreObjectUtils.
    return CoreObjectUtils.toString(this);
  }

  /**
   * Сравнивает текущий объект с другим.
   * 
   * @param obj объект, с которым производится сравнение.
   * @return <code>true</code> если сравниваемый объект эквивалентен текущему,
   *         <code>false</code> в противном случае.
   */
  @Override
  public abstract boolean equals(Object obj);

  /**
   * Возвращает хэш-код объекта.
   * 
   * @return Хэш-код объекта
   */
  @Override
  public abstract int hashCode();
}
