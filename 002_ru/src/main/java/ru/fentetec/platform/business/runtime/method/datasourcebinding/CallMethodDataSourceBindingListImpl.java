/*
 * Finds a database alias for a method id by loading all CallMethodDataSourceBindingElement records
 * through a cacheable query. It matches the method's owner class id and short name, ignoring case.
 * A BusinessObjectNotFoundException evicts the query cache region and the lookup is retried once;
 * a second failure gives null. If the query fails with another exception before any successful
 * load, the lookup is switched off for this instance and returns null from then on.
 */
package ru.fentetec.platform.business.runtime.method.datasourcebinding;

import java.util.List;

import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.dao.MethodDataSourceBinding;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.hibernate.Query;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class CallMethodDataSourceBindingListImpl implements MethodDataSourceBinding {

	/**
	 * Once notMapped is set, getAlias returns null without querying. started marks a successful
	 * load, after which query failures are only logged.
	 */
	private volatile boolean notMapped;
	private volatile boolean started;
	/**
	 * The same region name is used for the cached query and for eviction.
	 */
	private final String CACHE_REGION = CallMethodDataSourceBindingListImpl.class.getName();

	private static final ILogger logger = Logger.getLogger(MethodDataSourceBinding.class);

	@Override
	public String getMethodDataSourceAlias(String methodId) {
		try {
			String alias = getAlias(methodId);
			if (logger.isDebugEnabled()) {
				logger.debug("MethodDataSourceAlias id=" + methodId + " alias="
						+ alias);
			}
			return alias;
		} catch (BusinessObjectNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("queryCache object not found!!! cache region: "
						+ CACHE_REGION);
			}

			/* сброс кэша */
			BusinessDAO.get().getCurrentSession()
					.evictQueryCacheRegion(CACHE_REGION);
			try {
				return getAlias(methodId);
			} catch (BusinessObjectNotFoundException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("queryCache object not found second hint!!! cache region: "
							+ CACHE_REGION);
				}
				ex.printStackTrace();
				return null;
			}
		}
	}

	private String getAlias(String methodId) {
		if (notMapped) {
			return null;
		}
		final MetamodelDataAccess model = MetamodelDataAccess.getInstance();
		final MetaMethod mtd = model.getMethodById(methodId);
		
		if (mtd == null) {
			return null;
		}

		List<CallMethodDataSourceBindingElement> lst = null;
		final Query query;
		try {
			query = BusinessDAO
					.get()
					.createQuery(
							"from "
									+ "ru.fentetec.platform.business.runtime.method.datasourcebinding.CallMethodDataSourceBindingElement")
					.setCacheable(true).setCacheRegion(CACHE_REGION);
			lst = query.list();
			started = true;
		} catch(BusinessObjectNotFoundException e) {
			throw e;
		} catch (Exception e) {
			if (started) {
				// error occurred
				logger.error("MethodDataSourceBinding error " + e.getMessage());
			} else {
				// no binding mapping possible, switch the lookup off
				logger.warn("MethodDataSourceBinding is switched off because of " + e.getMessage());
				notMapped = true;
			}
		}

		try {
			if ((lst == null) || (notMapped)) {
				return null;
			}
			// The first matching element wins; no match, or any exception while matching, gives
			// null.
			for (CallMethodDataSourceBindingElement elem : lst) {
				if (mtd.getOwnerClass().getId().equalsIgnoreCase(elem.getClassId()) &&
					mtd.getShortName().equalsIgnoreCase(elem.getShortName()))
						return elem.getDbAlias();
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}
}
