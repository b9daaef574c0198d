/*
 * Creates one instance of each security administration component and wires them into a single
 * graph. The constructor gives secadmin and rules the shared audit logger, gives rules the
 * secadmin and object rights, and gives the user group deployer the rules and secadmin. DAOs are
 * pushed in later through setUadmDao and setMetadataDao, which pass them to secadmin, the audit
 * logger and object rights; rules reaches them through secadmin.
 */
package ru.fentetec.platform.securityadmin;

import ru.fentetec.platform.securityadmin.dao.IMetadataDao;
import ru.fentetec.platform.securityadmin.dao.IUadmDao;
import ru.fentetec.platform.securityadmin.license.OptionManager;

public class SecurityadminAdapter implements ISecurityadminAdapter {
    private final AuditLogger auditLogger = new AuditLogger();
    private final Secadmin secadmin = new Secadmin();
    private final IRules rules = new Rules();
    private final ObjectRights objectRights = new ObjectRights();

    private final IUserGroupDeployer userGroupDeployer = new UserGroupDeployer();

    public SecurityadminAdapter() {
        secadmin.setLogger(auditLogger);
        rules.setAuditLogger(auditLogger);
        rules.setSecadmin(secadmin);
        rules.setObjectRights(objectRights);
        getUserGroupDeployer().setRules(rules);
        getUserGroupDeployer().setSecadmin(secadmin);
    }

    @Override
    public ISecadmin getSecadmin() {
        return secadmin;
    }

    @Override
    public IRules getRules() {
        return rules;
    }

    public IAuditLogger getAuditLogger() {
        return auditLogger;
    }

    public ObjectRights getObjectRights() {
        return objectRights;
    }

    @Override
    public IUserGroupDeployer getUserGroupDeployer() {
        return userGroupDeployer;
    }

    public void setCurrentUser(String currentuser) {
        secadmin.setCurrentUser(currentuser);
        auditLogger.setCurrentUser(currentuser);
    }

    /**
     * Needed before rule rebuilds, since ObjectRights.init rejects a missing DAO.
     */
    @Override
    public void setUadmDao(IUadmDao uadmDao) {
        secadmin.setUadmDao(uadmDao);
        auditLogger.setUadmDao(uadmDao);
        objectRights.setUadmDao(uadmDao);
    }

    @Override
    public void setMetadataDao(IMetadataDao metadataDao) {
        secadmin.setMetadataDao(metadataDao);
        auditLogger.setMetadataDao(metadataDao);
        objectRights.setMetadataDao(metadataDao);
    }

    @Override
    public OptionManager getOptionManager() {
        return null;
    }
}
