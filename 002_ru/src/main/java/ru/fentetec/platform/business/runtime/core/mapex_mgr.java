package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Менеджер триггеров, используемых в сервисе отложенного мапинга rmi
 */

public class mapex_mgr extends Package {

  private static final long serialVersionUID = 8365761368473372474L;

  /**
   * The shared prefix for every mapping trigger name.
   */
  private static final Varchar2 MAP_PREFIX = new Varchar2("MAP_");

  /**
   * Формирование названия триггера маппинга
   *
   * @param p_table - Название таблицы
   * @return название триггера маппинга
   */
  public Varchar2 map_trigger_name(Varchar2 p_table) {
    // Example: table "ACCOUNTS" gives the trigger name "MAP_ACCOUNTS".
    return MAP_PREFIX.concat(p_table);
  }

  @Override
  public void initialize() {
  }
}
