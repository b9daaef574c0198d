/*
 * Resolves the data source alias for a view by matching its short name against binding elements
 * loaded by a cached query. getViewDataSourceAlias wraps getAlias. When getAlias throws
 * BusinessObjectNotFoundException, it evicts this class's query cache region and tries once more
 * before returning null. The two volatile flags are shared across calls, and a query failure
 * before any success switches the binding off for this instance.
 */
package ru.fentetec.platform.business.runtime.view.datasourcebinding;

import java.util.List;

import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.dao.ViewDataSourceBinding;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaView;
import ru.fentetec.platform.hibernate.Query;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class CallViewDataSourceBindingListImpl implements ViewDataSourceBinding {

    /**
     * Once true, getAlias returns null immediately; nothing in this class resets it.
     */
    private volatile boolean notMapped;
    /**
     * Set after the first successful query, so later query failures are only logged instead of
     * switching the binding off.
     */
    private volatile boolean started;

    /**
     * Cache region of the binding query, which is also the region evicted before the retry.
     */
    private final String CACHE_REGION = CallViewDataSourceBindingListImpl.class.getName();

    private static final ILogger logger = Logger.getLogger( ViewDataSourceBinding.class );

    @Override
    public String getViewDataSourceAlias( String viewId ) {
        try {
            String alias = getAlias( viewId );
            if ( logger.isDebugEnabled() ) {
                logger.debug( "ViewDataSourceAlias id=" + viewId + " alias=" + alias );
            }
            return alias;
        } catch ( BusinessObjectNotFoundException e ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug( "queryCache object not found!!! cache region: " + CACHE_REGION );
            }
            // Drops the cached query results so the retry reads the binding elements anew.
            BusinessDAO.get().getCurrentSession().evictQueryCacheRegion( CACHE_REGION );
            try {
                return getAlias( viewId );
            } catch ( BusinessObjectNotFoundException ex ) {
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "queryCache object not found second hint!!! cache region: " + CACHE_REGION );
                }
                // The second failure is printed and swallowed, so callers get null instead of an
                // exception.
                ex.printStackTrace();
                return null;
            }
        }
    }

    private String getAlias( String viewId ) {
        if ( notMapped ) {
            return null;
        }

        // Views unknown to the metamodel have no alias.
        MetaView view = MetamodelDataAccess.getInstance().getViewById( viewId );
        if ( view == null ) {
            return null;
        }

        List< CallViewDataSourceBindingElement > lst = null;
        Query q = null;
        try {
            q = BusinessDAO.get()
                    .createQuery( "from ru.fentetec.platform.business.runtime.view.datasourcebinding.CallViewDataSourceBindingElement" )
                    .setCacheable( true )
                    .setCacheRegion( CACHE_REGION );
            lst = q.list();

            started = true;

        } catch ( BusinessObjectNotFoundException e ) {
            // Rethrown so getViewDataSourceAlias can evict the cache and retry.
            throw e;
        } catch ( Exception e ) {
            if ( started ) {
                logger.error( "ViewDataSourceBinding error " + e.getMessage() );
            } else {
                logger.warn( "ViewDataSourceBinding is switched off because of " + e.getMessage() );
                notMapped = true;
            }
        }
        try {
            // lst is null when the query failed; the first element whose short name matches,
            // ignoring case, wins.
            if ( lst != null && !notMapped ) {
                for ( CallViewDataSourceBindingElement elem : lst ) {
                    if ( view.getShortName().equalsIgnoreCase( elem.getShortName() ) ) {
                        return elem.getDbAlias();
                    }
                }
            }
        } catch ( Exception e ) {
            // any lookup failure means no alias
        }
        return null;
    }
}
