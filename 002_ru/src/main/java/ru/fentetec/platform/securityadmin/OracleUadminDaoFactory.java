package ru.fentetec.platform.securityadmin;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

import ru.fentetec.platform.securityadmin.dao.IUadmDao;
import ru.fentetec.platform.securityadmin.dao.OracleUadmDao;

/**
 * Фабрика uadminDao для Oracle
 */
public class OracleUadminDaoFactory implements IUadmDao.UadminDaoFactory{
    private IUadmDao uadmDao;

    /**
     * Заданный connection подходит для Oracle
     *
     * @param connection проверяемый connection
     * @return результат тестирования
     */
    @Override
    public boolean test(Connection connection) {
        try {
            // Only connections that wrap an Oracle connection are accepted; a failing check counts
            // as not Oracle.
            if (!connection.isWrapperFor(OracleConnection.class)) {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Возвращает соответствующий (для заданного connection) uadminDao
     *
     * @return соответствующий uadminDao
     */
    @Override
    public IUadmDao get() {
        // One instance is created lazily and reused for every connection this factory serves.
        if (uadmDao == null) {
            uadmDao = new OracleUadmDao();
        }
        return uadmDao;
    }
}
