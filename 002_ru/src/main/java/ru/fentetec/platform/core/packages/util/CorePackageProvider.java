/*
 * Maps each core package to an instance. get looks a package up by its class, with the bound
 * limiting it to CorePackage subclasses and typing the result as the requested class. Each package
 * also has its own named method, and rtl, utils and stdio are typed by their nested Interface.
 * AbstractCorePackageProvider gives every named method a default that throws NotImplemented with
 * that package's class name but leaves get abstract, so a concrete provider implements get and
 * overrides only the packages it serves.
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
import ru.fentetec.platform.core.runtime.exception.NotImplemented;

public interface CorePackageProvider {

    <T extends CorePackage> T get(Class<T> clazz);

    /**
     * This returns the Interface view rather than an rtl instance, so an implementation can hand
     * out any object that implements it.
     */
    rtl.Interface rtl();

    /**
     * Because utils, rtl and stdio are typed by Interface, the object returned need not be a
     * CorePackage, which get's bound would otherwise require.
     */
    utils.Interface utils();

    stdio.Interface stdio();

    class_mgr class_mgr();

    class_utils class_utils();

    data_views data_views();

    dict_mgr dict_mgr();

    executor executor();

    inst_info inst_info();

    lib lib();

    message message();

    method method();

    method_mgr method_mgr();

    opt_mgr opt_mgr();

    secadmin secadmin();

    storage_mgr storage_mgr();

    storage_utils storage_utils();

    /**
     * The class implements every named accessor but not get, so a subclass still has to provide
     * get. Any accessor the subclass leaves alone throws NotImplemented.
     */
    @SuppressWarnings("java:S100")
    abstract class AbstractCorePackageProvider implements CorePackageProvider {

        @Override
        public rtl.Interface rtl() {
            // The message uses the package class name from rtl.class, not the provider's class, so
            // the exception names the package that was requested.
            throw new NotImplemented(rtl.class.getName());
        }

        @Override
        public utils.Interface utils() {
            throw new NotImplemented(utils.class.getName());
        }

        @Override
        public stdio.Interface stdio() {
            throw new NotImplemented(stdio.class.getName());
        }

        @Override
        public class_mgr class_mgr() {
            throw new NotImplemented(class_mgr.class.getName());
        }

        @Override
        public class_utils class_utils() {
            throw new NotImplemented(class_utils.class.getName());
        }

        @Override
        public data_views data_views() {
            throw new NotImplemented(data_views.class.getName());
        }

        @Override
        public dict_mgr dict_mgr() {
            throw new NotImplemented(dict_mgr.class.getName());
        }

        @Override
        public executor executor() {
            throw new NotImplemented(executor.class.getName());
        }

        @Override
        public inst_info inst_info() {
            throw new NotImplemented(inst_info.class.getName());
        }

        @Override
        public lib lib() {
            throw new NotImplemented(lib.class.getName());
        }

        @Override
        public message message() {
            throw new NotImplemented(message.class.getName());
        }

        @Override
        public method method() {
            throw new NotImplemented(method.class.getName());
        }

        @Override
        public method_mgr method_mgr() {
            throw new NotImplemented(method_mgr.class.getName());
        }

        @Override
        public opt_mgr opt_mgr() {
            throw new NotImplemented(opt_mgr.class.getName());
        }

        @Override
        public secadmin secadmin() {
            throw new NotImplemented(secadmin.class.getName());
        }

        @Override
        public storage_mgr storage_mgr() {
            throw new NotImplemented(storage_mgr.class.getName());
        }

        @Override
        public storage_utils storage_utils() {
            throw new NotImplemented(storage_utils.class.getName());
        }

    }

}
