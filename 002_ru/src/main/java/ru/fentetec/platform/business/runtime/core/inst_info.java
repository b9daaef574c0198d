/*
 * Reports installation details. Version strings are built from a Version object taken from a
 * looked-up service, and owner names come from GlobalSettings. Both owner() and gowner() return
 * the same database owner name. dbVersion and dbRelease return a null Number.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.Version;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class inst_info extends ru.fentetec.platform.core.packages.inst_info {

    public static interface Service {
	public Version getVersion();
    }

    private static class ServiceHolder {
	public final static Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    public inst_info() {
	// The parent package receives a CorePackageProviderImpl instance as its provider.
	super(new CorePackageProviderImpl());
    }

    private static final long serialVersionUID = -2554791840444381681L;

    public static Varchar2 get_version() {
	return new Varchar2(getVersion().getStringVersion());
    }

    @Override
    public Varchar2 owner() {
	return new Varchar2(GlobalSettings.get().getDbOwnerName());
    }

    @Override
    public Varchar2 gowner() {
	return new Varchar2(GlobalSettings.get().getDbOwnerName());
    }

    @Override
    public ru.fentetec.platform.core.runtime.type.Number dbVersion() {
	return Null.toNumber();
    }

    @Override
    public ru.fentetec.platform.core.runtime.type.Number dbRelease() {
	return Null.toNumber();
    }

    public static Varchar2 auditor() {
	return new Varchar2(GlobalSettings.get().getDbAuditorName());
    }

    public static Varchar2 version() {
	// This joins major and minor with a dot, so major 5 and minor 2 give "5.2". It asks the
	// service for the Version twice.
	return new Varchar2(getVersion().getMajor() + "." + getVersion().getMinor());
    }

    public static Varchar2 revision() {
	return new Varchar2(getVersion().getRevision());
    }

    public static Varchar2 build_no() {
	return new Varchar2(getVersion().getSequence());
    }

    /**
     * Every accessor above comes through here, so each call asks the service again rather than
     * keeping the Version.
     */
    public static Version getVersion() {
	return ServiceHolder.INSTANCE.getVersion();
    }
}
