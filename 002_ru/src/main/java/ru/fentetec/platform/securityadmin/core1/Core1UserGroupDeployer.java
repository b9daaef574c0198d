/*
 * Clears a user group's attribute rules for every class that appears in its object rules, sending
 * one REMOVE per class through the inherited rules object.
 */
package ru.fentetec.platform.securityadmin.core1;

import java.util.Set;
import java.util.stream.Collectors;

import ru.fentetec.platform.core.model.MetaObjectRule;
import ru.fentetec.platform.core.model.MetaUsergroup;
import ru.fentetec.platform.securityadmin.AbstractUserGroupDeployer;
import ru.fentetec.platform.securityadmin.ChangeModeEnum;
import ru.fentetec.platform.securityadmin.SecadminException;

/**
 * Реализация {@link AbstractUserGroupDeployer} для платфомы ядро.
 *
 */
public class Core1UserGroupDeployer extends AbstractUserGroupDeployer {

	@Override
	protected void removeIfExistObjectRules(MetaUsergroup metaUsergroup) throws SecadminException {
		String groupname = metaUsergroup.getGroupId();
		// Collecting into a Set means a class named by several object rules is removed only once;
		// a group with no object rules produces no calls.
		Set<String> classes = metaUsergroup.getObjectRules().stream()
				.map(MetaObjectRule::getClassId)
				.collect(Collectors.toSet());

		for (String classId : classes) {
			// Only the class and the group id are passed; every attribute argument is null.
			rules.changeRule(classId, groupname, null, null, null, null, ChangeModeEnum.REMOVE);
		}
	}
}
