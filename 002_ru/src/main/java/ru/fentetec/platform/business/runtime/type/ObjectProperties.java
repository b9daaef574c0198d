/*
 * Accessors for per-entity metadata: version and table names, a cache setting, and trigger
 * presence and ignore flags.
 */
package ru.fentetec.platform.business.runtime.type;

public interface ObjectProperties {

    String getVersion$table();

    int getCached$();

    String getVersion$name();

    String getTable$name();

    boolean hasUpdateTriggers$();

    boolean hasInsertTriggers$();

    boolean hadDeleteTriggers$();

    boolean insertTriggersIgnored$();

    boolean updateTriggersIgnored$();

    boolean deleteTriggersIgnored$();

}
