/*
 * Supplies a DAO; BusinessDAO.Provider returns the default business DAO.
 */
package ru.fentetec.platform.business.runtime.dao;

import ru.fentetec.platform.core.dao.DAO;

public interface IBusinessDAOProvider {
    DAO get();
}
