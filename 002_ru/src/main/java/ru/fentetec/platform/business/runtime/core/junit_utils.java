/*
 * Empties every cache registered with the singleton ehcache CacheManager, for use from JUnit
 * scripts.
 */
package ru.fentetec.platform.business.runtime.core;

import net.sf.ehcache.CacheManager;

/**
 * Утилиты для скриптов JUnit
 * **/
public class junit_utils extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 1L;

    @Override
    public void initialize() {
    }

    /**
     * Очистка всех кэшей
     * **/
    public void cache_clear() {
	@SuppressWarnings("deprecation")
	String[] cn = CacheManager.getInstance().getCacheNames();
	// Each cache's entries are removed, but the caches themselves stay registered.
	for (String n : cn) {
	    CacheManager.getInstance().getCache(n).removeAll();
	}
    }
}
