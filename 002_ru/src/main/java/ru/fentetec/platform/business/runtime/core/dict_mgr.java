/*
 * Overrides option_enabled so that the options ORM.ARC.PACK and ORM.ARC.2MCA are fetched from
 * opt_mgr once per dict_mgr instance and then cached in two fields. Any other option name, and a
 * null p_option, yields false without asking opt_mgr.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class dict_mgr extends ru.fentetec.platform.core.packages.dict_mgr {
    private static final long serialVersionUID = -1319123081798479891L;

    /**
     * Per-instance caches that start null and are filled on first use.
     */
    ru.fentetec.platform.core.runtime.type.Boolean arc_pack_enabled = new ru.fentetec.platform.core.runtime.type.Boolean();
    ru.fentetec.platform.core.runtime.type.Boolean arc_2mca_enabled = new ru.fentetec.platform.core.runtime.type.Boolean();

    public dict_mgr() {
        // <editor-fold defaultstate="collapsed" desc="Init">
        super(new CorePackageProviderImpl());
        // </editor-fold>
    }

	/**
	 * Always returns a new Boolean, so callers cannot change the cached values through the result.
	 */
	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean option_enabled( Varchar2 p_option ) {
    	ru.fentetec.platform.core.runtime.type.Boolean bRet = new ru.fentetec.platform.core.runtime.type.Boolean(false);
		if( null == p_option) {
			return bRet;
		}
	     
	    if( ("ORM.ARC.PACK").equals(p_option.getValue())) {
	    	if( arc_pack_enabled.isNull_booleanValue() ) {
	    		// nvl turns a null answer into false, so the cache becomes non-null and opt_mgr is
	    		// not asked again.
	    		arc_pack_enabled.assign(standard.nvl(Packages.opt_mgr().option_enabled( p_option ), new ru.fentetec.platform.core.runtime.type.Boolean(false)));
	       	}
	    		
	    	bRet.assign(arc_pack_enabled);
	    }
	    else if (("ORM.ARC.2MCA").equals(p_option.getValue())) {
	      	if( arc_2mca_enabled.isNull_booleanValue() ) {
	    		arc_2mca_enabled.assign(standard.nvl(Packages.opt_mgr().option_enabled( p_option ), new ru.fentetec.platform.core.runtime.type.Boolean(false)));
	       	}
	    		
	    	bRet.assign(arc_2mca_enabled);
	   }	     
	     
	   return bRet;
	}
}
