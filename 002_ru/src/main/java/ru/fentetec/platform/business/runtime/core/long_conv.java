package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.RowId;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Реализация конвертации поля long в clob
 *
 */
public class long_conv extends Package {

  private static final long serialVersionUID = -5468093920099835356L;

  /**
   * Интерфейс для реализации сервиса для конвертации поля
   */
  public interface Service {

    void init_conversion(Varchar2 p_table, Varchar2 p_from_column, Varchar2 p_to_column, Varchar2 p_owner);

    void add_rowid(RowId p_rowid);

    void convert_rows();

  }

  /**
   * Инициализация сервис пакета conversion
   */
  private static class ServiceHolder {
    /**
     * The holder class looks up the service lazily, on first use of INSTANCE, and the JVM's
     * class-initialisation rules make that lookup run only once.
     */
    final static Service INSTANCE = ServiceUtils.lookup(Service.class);
  }

  @Override
  public void initialize() {
  }

  /**
   * Назначение блока, для которого производится конверсия
   *
   * @param p_table  имя таблицы
   * @param p_from_column  старый столбец типа long
   * @param p_to_column  новый столбец с типом clob
   */
  public void init_conversion(Varchar2 p_table, Varchar2 p_from_column, Varchar2 p_to_column) {
    // The overload without an owner passes a typed null owner, so the service always gets four
    // non-null arguments.
    ServiceHolder.INSTANCE.init_conversion(p_table, p_from_column, p_to_column, Null.toVarchar2());
  }

  /**
   * Назначение блока, для которого производится конверсия
   *
   * @param p_table  имя таблицы
   * @param p_from_column  старый столбец типа long
   * @param p_to_column  новый столбец с типом clob
   * @param p_owner  имя Oracle-пользователя, которому принадлежит таблица
   */
  public void init_conversion(Varchar2 p_table, Varchar2 p_from_column, Varchar2 p_to_column, Varchar2 p_owner) {
    ServiceHolder.INSTANCE.init_conversion(p_table, p_from_column, p_to_column, p_owner);
  }

  /**
   * Добавление rowid для конвертации исходного столбца.
     Используется для редактирования готового списка
   *
   * @param p_rowid
   *            rowid
   */
  public void add_rowid(RowId p_rowid) {
    // Rows are only collected here; conversion happens in convert_rows, so init_conversion should
    // come first and convert_rows last.
    ServiceHolder.INSTANCE.add_rowid(p_rowid);
  }

  /**
   * Конвертация исходного и целевого полей
   */
  public void convert_rows() {
    ServiceHolder.INSTANCE.convert_rows();
  }

}
