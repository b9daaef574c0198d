package ru.fentetec.platform.securityadmin.license;

import ru.fentetec.platform.core.container.dao.SystemOptions;

/**
 * Licensed options of the security administration. Whether an option is enabled is decided by the
 * installation's option check (SystemOptions); nothing here can switch an option on.
 */
public class OptionManager {

    /**
     * Whether the option is enabled. An option the check does not know, or answers with null
     * for, is not enabled.
     */
    public boolean isOptionEnabled(String optionName) {
        if (optionName == null) {
            return false;
        }
        Boolean enabled = SystemOptions.getInstance().checkOptionEnabled(optionName);
        // Boolean.TRUE.equals treats a null answer as false without unboxing it, which would
        // throw.
        return Boolean.TRUE.equals(enabled);
    }
}
