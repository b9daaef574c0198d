package ru.fentetec.platform.securityadmin.model;

import ru.fentetec.platform.core.container.security.orm.UserProperty;
import ru.fentetec.platform.securityadmin.Messages;

/**
 * Readable names of the user properties and roles (UserProperty) for the audit log.
 */
public final class UserPropertyTexts {

    private UserPropertyTexts() {
    }

    /**
     * Readable name of a property that is not a role; a name without a text of its own is shown
     * as it is.
     */
    public static String getReadableName(String name) {
        UserProperty property = UserProperty.valueOfName(name);
        if (property == null) {
            return name;
        }
        switch (property) {
            case _2L_LOCK:
                return Messages.Secadmin_LogProp2lLock;
            case ALLOBJECTS:
                return Messages.Secadmin_LogPropAllObjects;
            case AUTH_DOMAIN:
                return Messages.Secadmin_LogPropAuthDomain;
            case BCR_KEY:
                return Messages.Secadmin_LogPropBcrKey;
            case CONTEXT:
                return Messages.Secadmin_LogPropContext;
            case PERSONAL_DATA:
                return Messages.Secadmin_LogPropPersonalData;
            case OREPORT:
                return Messages.Secadmin_LogPropOReport;
            case PROFILE:
                return Messages.Secadmin_LogPropProfile;
            case RIGHTS_ONLY:
                return Messages.Secadmin_LogPropRightsOnly;
            case SENIOR:
                return Messages.Secadmin_LogPropSenior;
            case SESSION:
                return Messages.Secadmin_LogPropSession;
            case SYSPRM:
                return Messages.Secadmin_LogPropSysprm;
            case SYSUSER:
                return Messages.Secadmin_LogPropSysuser;
            case VIEWPRINTLOCK:
                return Messages.Secadmin_LogPropViewPrintLock;
            // Role constants such as ADMIN also fall here, so they come back unchanged. Roles are
            // meant for getReadableRole.
            default:
                return name;
        }
    }

    /**
     * Readable name of a role with its value. The value of UADMIN chooses the kind of
     * administrator (READ_ONLY, SYNC_GROUPS, INFO_SECURITY_ADMIN, TECHNOLOGIST); texts that take
     * the value get it as their argument. A name that is not a role is shown as it is.
     */
    public static String getReadableRole(String name, String value) {
        UserProperty property = UserProperty.valueOfName(name);
        if (property == null) {
            return name;
        }
        String text;
        switch (property) {
            case ADMIN:
                text = Messages.Secadmin_LogRoleAdmin;
                break;
            case INIT_SESSION:
                text = Messages.Secadmin_LogRoleInitSession;
                break;
            case LOCK:
                text = Messages.Secadmin_LogRoleLock1;
                break;
            case OPEN_SESSION:
                text = Messages.Secadmin_LogRoleOpenSession;
                break;
            case PDADMIN:
                text = Messages.Secadmin_LogRolePdadmin;
                break;
            case PICKER:
                text = Messages.Secadmin_LogRolePicker;
                break;
            case REVISOR:
                text = Messages.Secadmin_LogRoleRevisor1;
                break;
            case UPICKER:
                text = Messages.Secadmin_LogRoleUpicker;
                break;
            case UADMIN:
                text = uadminText(value);
                break;
            // Non-role properties end here and come back unchanged, without the value.
            default:
                return name;
        }
        // Every text is a String.format pattern, and a null value is passed as "". A text with no
        // placeholder ignores the argument. A '%' that is not a valid format specifier makes
        // format throw.
        return String.format(text, value == null ? "" : value);
    }

    /**
     * Compares the value, ignoring case, with the names of four properties. A null value or any
     * other value gives the generic UADMIN text, since equalsIgnoreCase(null) is false.
     */
    private static String uadminText(String value) {
        if (UserProperty.READ_ONLY.name.equalsIgnoreCase(value)) {
            return Messages.Secadmin_LogRoleUadminReadOnly;
        }
        if (UserProperty.SYNC_GROUPS.name.equalsIgnoreCase(value)) {
            return Messages.Secadmin_LogRoleUadminSyncGrp1;
        }
        if (UserProperty.INFO_SECURITY_ADMIN.name.equalsIgnoreCase(value)) {
            return Messages.Secadmin_LogRoleUadminInfoSecadm;
        }
        if (UserProperty.TECHNOLOGIST.name.equalsIgnoreCase(value)) {
            return Messages.Secadmin_LogRoleUadminTechnolog;
        }
        return Messages.Secadmin_LogRoleUadmin;
    }
}
