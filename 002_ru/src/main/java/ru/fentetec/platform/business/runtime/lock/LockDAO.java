/*
 * Provides DAO instances for lock data, each carrying its own session factory and database type,
 * which the DAO base class obtains through the two overrides. Instances sit in a shared
 * synchronized map keyed by the id of the session service that AppAdm returns for a database. get
 * returns null when that key has no entry.
 */
package ru.fentetec.platform.business.runtime.lock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.core.container.connection.AppAdm;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.dao.DatabaseType;
import ru.fentetec.platform.core.dao.DatabaseUnit;
import ru.fentetec.platform.hibernate.SessionFactory;

public class LockDAO extends DAO
{

    /**
     * Package-visible and shared by all threads; the synchronized wrapper makes each single get or
     * put atomic.
     */
    static Map<String, LockDAO> daoMap = Collections.synchronizedMap(new HashMap<String, LockDAO>());

    public static LockDAO get(Database database)
    {
        return daoMap.get(getKey(database));
    }

    private SessionFactory sessionFactory;
    private DatabaseType databaseType;

    protected LockDAO(DatabaseUnit dbu, SessionFactory sessionFactory, DatabaseType databaseType)
    {
        super(dbu);
        this.sessionFactory = sessionFactory;
        this.databaseType = databaseType;
    }

    @Override
    protected SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    @Override
    public DatabaseType getCurrentDatabaseType()
    {
        return databaseType;
    }

    /**
     * Two Database objects whose session services report the same id resolve to the same DAO.
     */
    private static String getKey(Database database)
    {
        return AppAdm.getSessionService(database).getId();
    }
}
