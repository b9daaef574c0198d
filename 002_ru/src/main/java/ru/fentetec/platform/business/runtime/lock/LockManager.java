/*
 * Caches one LockService per Database and creates it on first request through a ServiceUtils
 * lookup that calls initialize with that database. The no-argument getService uses the database of
 * the current operation context.
 */
package ru.fentetec.platform.business.runtime.lock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class LockManager
{

    private static Map<Database, LockService> serviceMap = Collections
            .synchronizedMap(new HashMap<Database, LockService>());

    public static LockService getService()
    {
        return getService(OperationContext.get().getCurrentDatabase());
    }

    public static LockService getService(Database database)
    {
        // On a synchronized map, computeIfAbsent holds the map lock while the lookup runs, so one
        // database gets one service even under concurrent first calls.
        return serviceMap.computeIfAbsent(database, LockManager::lookupService);
    }

    /**
     * A ServiceConfigurationError here propagates out of getService, and computeIfAbsent then
     * stores no entry, so the next call tries the lookup again.
     */
    private static LockService lookupService(Database database)
            throws ServiceConfigurationError
    {
        return ServiceUtils.lookup(LockService.class, service -> service.initialize(database), true);
    }
}
