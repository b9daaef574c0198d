/*
 * Supplies the core packages to the runtime through one provider, which the rtl, stdio and utils
 * wrappers in this package also receive in their constructors. The generic get and the named
 * getters from class_mgr onward look packages up through Context.getPackage. rtl, utils and stdio
 * instead build a new wrapper object, and that wrapper forwards each call back into the
 * runtime.core classes. Because no getter caches anything, the context controls which instance
 * comes back for a looked-up package.
 */
package ru.fentetec.platform.business.runtime.core.util;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.core.packages.class_mgr;
import ru.fentetec.platform.core.packages.class_utils;
import ru.fentetec.platform.core.packages.data_views;
import ru.fentetec.platform.core.packages.dict_mgr;
import ru.fentetec.platform.core.packages.executor;
import ru.fentetec.platform.core.packages.inst_info;
import ru.fentetec.platform.core.packages.lib;
import ru.fentetec.platform.core.packages.message;
import ru.fentetec.platform.core.packages.method;
import ru.fentetec.platform.core.packages.method_mgr;
import ru.fentetec.platform.core.packages.opt_mgr;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.packages.secadmin;
import ru.fentetec.platform.core.packages.stdio;
import ru.fentetec.platform.core.packages.storage_mgr;
import ru.fentetec.platform.core.packages.storage_utils;
import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.packages.utils;

/**
 * Maps core package interfaces to their runtime implementations; each named getter resolves a
 * concrete class from ru.fentetec.platform.business.runtime.core through Context.getPackage.
 */
public class CorePackageProviderImpl implements CorePackageProvider {

    /**
     * Hands the caller's class token straight to Context.getPackage, so the type asked for is the
     * lookup key. Nothing here checks or converts the result.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends CorePackage> T get(Class<T> packageClass) {
        return Context.getPackage(packageClass);
    }
    
    /**
     * A new rtlImpl is built on every call, with no caching. Its constructor in turn creates
     * another CorePackageProviderImpl, so two objects are allocated per call. The same holds for
     * utils() and stdio() below.
     */
    @Override
    public rtl.Interface rtl() {
        return new rtlImpl();
    }

    @Override
    public utils.Interface utils() {
        return new utilsImpl();
    }

    @Override
    public stdio.Interface stdio() {
        return new stdioImpl();
    }

    /**
     * From here to the end, each getter's lookup key is the class of the same name in
     * ru.fentetec.platform.business.runtime.core, not the interface type named in its return. To
     * repoint one of these getters, change its class literal.
     */
    @Override
    public class_mgr class_mgr() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.class_mgr.class);
    }

    @Override
    public class_utils class_utils() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.class_utils.class);
    }

    @Override
    public data_views data_views() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.data_views.class);
    }

    @Override
    public dict_mgr dict_mgr() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.dict_mgr.class);
    }

    @Override
    public executor executor() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.executor.class);
    }

    @Override
    public inst_info inst_info() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.inst_info.class);
    }

    @Override
    public lib lib() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.lib.class);
    }

    @Override
    public message message() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.message.class);
    }

    @Override
    public method method() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.method.class);
    }

    @Override
    public method_mgr method_mgr() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.method_mgr.class);
    }

    @Override
    public opt_mgr opt_mgr() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.opt_mgr.class);
    }

    @Override
    public secadmin secadmin() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.secadmin.class);
    }

    @Override
    public storage_mgr storage_mgr() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.storage_mgr.class);
    }

    @Override
    public storage_utils storage_utils() {
        return Context.getPackage(ru.fentetec.platform.business.runtime.core.storage_utils.class);
    }
}
