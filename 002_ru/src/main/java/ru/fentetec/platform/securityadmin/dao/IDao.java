package ru.fentetec.platform.securityadmin.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import ru.fentetec.platform.securityadmin.OracleUadminDaoFactory;

/**
 * Gives access to the DAOs of a security administration component.
 */
public interface IDao {

    IUadmDao getUadmDao();

    IMetadataDao getMetadataDao();

    /**
     * The user administration DAO that fits the connection, bound to it. Factories registered as
     * services (IUadmDao.UadminDaoFactory) are asked first, in their order, then the Oracle
     * factory; the first whose test accepts the connection supplies the DAO. When none accepts it,
     * the plain UadmDao is used.
     */
    static IUadmDao createUadmDao(Connection connection) {
        List<IUadmDao.UadminDaoFactory> factories = new ArrayList<>();
        // ServiceLoader gives the registered factories in class path order, and an earlier factory
        // wins over a later one.
        for (IUadmDao.UadminDaoFactory factory : ServiceLoader.load(IUadmDao.UadminDaoFactory.class)) {
            factories.add(factory);
        }
        // A new Oracle factory per call: the factory keeps the DAO it made, and a DAO holds one
        // connection.
        factories.add(new OracleUadminDaoFactory());

        IUadmDao dao = null;
        for (IUadmDao.UadminDaoFactory factory : factories) {
            if (factory.test(connection)) {
                dao = factory.get();
                // The first accepting factory supplies the DAO, and later factories are not asked.
                break;
            }
        }
        if (dao == null) {
            dao = new UadmDao();
        }
        // Bound here for every source of the DAO, so factories need not bind the connection
        // themselves.
        dao.setConnection(connection);
        return dao;
    }
}
