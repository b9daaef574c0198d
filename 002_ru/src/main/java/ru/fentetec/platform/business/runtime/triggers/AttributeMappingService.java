/*
 * Static facade that forwards each call to one Service chosen during class initialization. When
 * GlobalSettings enables attribute mapping, the implementation comes from ServiceUtils.lookup.
 * Otherwise an inline one is used that does nothing, reports version 0.0 and reports no mapped
 * columns.
 */
package ru.fentetec.platform.business.runtime.triggers;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class AttributeMappingService {
    public interface Service {
        void enable();
        void disable();
        String getVersion();
        boolean hasMappedColumns(String updatedColumns);
    }

    /**
     * Set once in the static block, before any static method can run; the settings flag is read
     * only then, so changing it later does not affect this class.
     */
    static Service INSTANCE;

    static {
        if (GlobalSettings.get().getEnableAttributeMappingService()) {
            INSTANCE = ServiceUtils.lookup(Service.class);
        } else {
            INSTANCE = new Service() {
                @Override
                public void enable() {}

                @Override
                public void disable() {}

                @Override
                public String getVersion() {
                    return "0.0";
                }
                
                @Override
                public boolean hasMappedColumns(String updatedColumns) {
                    return false;
                }

            };
        }
    }

    public static void enable() {
        INSTANCE.enable();
    }

    public static void disable() {
        INSTANCE.disable();
    }

    public static String getVersion() {
        return INSTANCE.getVersion();
    }

    public static boolean hasMappedColumns(String updatedColumns) {
        return INSTANCE.hasMappedColumns(updatedColumns);
    }

}
