/*
 * Base class for the packages in ru.fentetec.platform.core.packages. It keeps the
 * CorePackageProvider given at construction and exposes one protected accessor per sibling
 * package, each forwarding to the provider on every call with no caching. Packages therefore reach
 * one another through the shared provider rather than holding references to each other.
 * initialize() overrides the Package hook with a no-op that subclasses may replace.
 */
package ru.fentetec.platform.core.packages.util;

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
import ru.fentetec.platform.core.packages.utils;
import ru.fentetec.platform.core.runtime.type.Package;

@SuppressWarnings("java:S119")
public class CorePackage extends Package {

    private static final long serialVersionUID = 8033463529299357554L;

    /**
     * Marked transient, so this field is not written when the package is serialized. A
     * deserialized instance holds null here, and the forwarding accessors below then fail with
     * NullPointerException.
     */
    protected transient CorePackageProvider packageProvider;

    public CorePackage(CorePackageProvider packageProvider) {
        // There is no null check, so a null provider is accepted and only shows up when an
        // accessor is first called.
        this.packageProvider = packageProvider;
    }

    protected rtl.Interface rtl() {
        return packageProvider.rtl();
    }

    protected utils.Interface utils() {
        return packageProvider.utils();
    }

    /**
     * rtl, utils and stdio are returned as their nested Interface types, while the other accessors
     * return the concrete package classes.
     */
    protected stdio.Interface stdio() {
        return packageProvider.stdio();
    }

    protected lib lib() {
        return packageProvider.lib();
    }

    protected class_mgr class_mgr() {
        return packageProvider.class_mgr();
    }

    protected class_utils class_utils() {
        return packageProvider.class_utils();
    }

    protected method_mgr method_mgr() {
        return packageProvider.method_mgr();
    }

    protected secadmin secadmin() {
        return packageProvider.secadmin();
    }

    protected storage_utils storage_utils() {
        return packageProvider.storage_utils();
    }

    protected data_views data_views() {
        return packageProvider.data_views();
    }

    protected executor executor() {
        return packageProvider.executor();
    }

    protected inst_info inst_info() {
        return packageProvider.inst_info();
    }

    protected message message() {
        return packageProvider.message();
    }

    protected method method() {
        return packageProvider.method();
    }

    protected opt_mgr opt_mgr() {
        return packageProvider.opt_mgr();
    }

    protected storage_mgr storage_mgr() {
        return packageProvider.storage_mgr();
    }

    protected dict_mgr dict_mgr() {
        return packageProvider.dict_mgr();
    }

    @Override
    public void initialize() {
        // default empty implementation
    }

}
