/*
 * Static helpers that run a named query with string parameters, or load an entity by class and id
 * through a DAO.
 */
package ru.fentetec.platform.core.container.dao;

import java.io.Serializable;
import java.util.List;

import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.Query;

/**
 * Утилиты для работы с {@link DAO}
 */
public class DAOUtils {

    public static <T> List<T> getElements(DAO dao, String queryName, boolean cacheable, String... params) {
        Query query = dao.getNamedQuery(queryName);
        // params - пары имя параметра / значение
        if (params != null && params.length > 0) {
            // params alternates names and values, e.g. ("a","1","b","2") sets a=1 and then b=2, so
            // its length must be even.
            int i = 0;
            do {
                query.setString(params[i++], params[i++]);
            } while (i < params.length);
        }
        query.setCacheable(cacheable);
        return query.list();
    }

    public static <T> T getById(DAO dao, Class<T> c, Serializable id) {
        return getById(dao, c, id, LockMode.NONE);
    }

    public static <T> T getById(DAO dao, Class<T> c, Serializable id, LockMode lockMode) {
        // A null DAO gives null instead of a lookup; the result is cast to c.
        if (dao == null) {
            return null;
        }
        return c.cast(dao.get(c, id, lockMode));
    }

    private DAOUtils() {
    }
}
