/*
 * Removes a user group's stored object rules that no longer appear in its deployed definition.
 * Each stored rule is compared with the definition's rules case-insensitively on class, attribute,
 * value and access group, and with an equal attribute level. A rule that has no match goes to
 * IRules.changeRule in REMOVE mode, which also writes the audit entry.
 */
package ru.fentetec.platform.securityadmin;

import com.google.common.base.Strings;

import java.util.Collection;

import ru.fentetec.platform.core.model.MetaObjectRule;
import ru.fentetec.platform.core.model.MetaUsergroup;
import ru.fentetec.platform.securityadmin.dao.IDao;

public class UserGroupDeployer extends AbstractUserGroupDeployer {
    @Override
    protected void removeIfExistObjectRules(MetaUsergroup metaUsergroup) throws SecadminException {
        String groupname = metaUsergroup.getGroupId();
        Collection<MetaObjectRule> objectRules = ((IDao) secadmin).getUadmDao().getMetaObjectRules(groupname);
        for (MetaObjectRule rule : objectRules) {
            String classId = Strings.nullToEmpty(rule.getClassId());
            String attrId = Strings.nullToEmpty(rule.getAttributeId());
            String attrValue = Strings.nullToEmpty(rule.getAttributeValue());
            String accessGroup = Strings.nullToEmpty(rule.getAccessGroup());

            // Null fields of the stored rule are compared as empty strings. A stored rule whose
            // level is null never matches, and changeRule then returns without removing it.
            boolean noChanges = metaUsergroup.getObjectRules().stream()
                    .noneMatch(x -> classId.equalsIgnoreCase(x.getClassId()) &&
                            attrId.equalsIgnoreCase(x.getAttributeId()) &&
                            attrValue.equalsIgnoreCase(x.getAttributeValue()) &&
                            accessGroup.equalsIgnoreCase(x.getAccessGroup()) &&
                            rule.getAttributeLevel() != null && rule.getAttributeLevel().equals(x.getAttributeLevel()));

            if (noChanges) {
                rules.changeRule(classId, groupname, attrId, attrValue, rule.getAttributeLevel(), accessGroup, ChangeModeEnum.REMOVE);
            }
        }
    }
}
