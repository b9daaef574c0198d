/*
 * Declares deploying a MetaUsergroup, and separately its subgroups, in ADD or REPLACEMENT mode,
 * using an ISecadmin and an IRules that are supplied through setters.
 */
package ru.fentetec.platform.securityadmin;

import ru.fentetec.platform.core.model.MetaUsergroup;

/**
 * Развертывание конфигурации групп
 *
 */
public interface IUserGroupDeployer {

    void setSecadmin(ISecadmin secadmin);

    void setRules(IRules rules);

    void deployGroup(MetaUsergroup group, DeployMode mode) throws SecadminException;

    void deploySubGroups(MetaUsergroup group, DeployMode mode) throws SecadminException;

    enum DeployMode {
        ADD,
        REPLACEMENT
    }
}
