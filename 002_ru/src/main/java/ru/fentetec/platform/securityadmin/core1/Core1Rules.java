/*
 * Applies attribute rules, per-object rights and subject-class rights by turning each change into
 * calls on the uadm DAO, which it reaches through the injected secadmin object. Each change method
 * branches on ChangeModeEnum. ADD and REMOVE each map to DAO calls, and any other mode, including
 * null, does nothing. setSecadmin must run before any change method, because the DAO is looked up
 * through that object on every call.
 */
package ru.fentetec.platform.securityadmin.core1;

import java.util.function.Function;

import ru.fentetec.platform.securityadmin.ChangeModeEnum;
import ru.fentetec.platform.securityadmin.IAuditLogger;
import ru.fentetec.platform.securityadmin.IRules;
import ru.fentetec.platform.securityadmin.ISecadmin;
import ru.fentetec.platform.securityadmin.ObjectRights;
import ru.fentetec.platform.securityadmin.SecadminException;
import ru.fentetec.platform.securityadmin.dao.IDao;
import ru.fentetec.platform.securityadmin.dao.IUadmDao;

/**
 * Реализация {@link IRules} для платфомы ядро.
 * Реализует добавление/удаление прав
 *
 */
public class Core1Rules implements IRules {

	private ISecadmin secadmin;
	
	@Override
	public void setSecadmin(ISecadmin secadmin) {
		this.secadmin = secadmin;
	}

	@Override
	public void setAuditLogger(IAuditLogger auditLogger) {
		//	не поддерживается
	}

	@Override
	public void setObjectRights(ObjectRights objectRights) {
		//	не поддерживается
	}

	@Override
	public void changeRule(final String classId, final String subjectId, final String attributeId, final String attributeValue, final Integer attributeLevel, final String accessGroup,
			final ChangeModeEnum mode) throws SecadminException {
		if (mode == ChangeModeEnum.ADD) {
			getUadmDao().addRule(classId, subjectId, attributeId, attributeValue, attributeLevel, accessGroup);
		} else if (mode == ChangeModeEnum.REMOVE) {
			// On REMOVE only the class and subject are passed, so the DAO gets null attribute,
			// value, level and access group, and the removal is not narrowed by the attribute
			// arguments.
			getUadmDao().deleteRule(classId, subjectId, null, null, null, null);
		}
	}

	@Override
	public void changeObjectRight(final String subjectId, final String classId, final String objectId, final boolean isRejected, final ChangeModeEnum mode,
			final Function<String, String> classGetter) throws SecadminException {
		if (mode == ChangeModeEnum.ADD) {
			// isRejected true gives the sign "-", and false gives "+".
			String sign = isRejected ? "-" : "+";
			getUadmDao().setObjRights(objectId, subjectId, sign, " ", classId);
			// In both branches, the object-level write is followed by a second call with a null
			// object and the "*" sign for the same subject.
			getUadmDao().setObjRights(null, subjectId, "*", null, null);
		} else if (mode == ChangeModeEnum.REMOVE) {
			// REMOVE writes an empty sign for the same object, subject and class, where ADD writes
			// "+" or "-".
			getUadmDao().setObjRights(objectId, subjectId, "", " ", classId);
			getUadmDao().setObjRights(null, subjectId, "*", null, null);
		}
	}
	
	@Override
	public void setSubjClassRights(final String subjectId, final String classId, final ChangeModeEnum mode) throws SecadminException {
		if (mode == ChangeModeEnum.ADD) {
			getUadmDao().addObjectRights(subjectId, classId);
		} else if (mode == ChangeModeEnum.REMOVE) {
			getUadmDao().deleteObjectRights(subjectId, classId);
		}
	}

	private IUadmDao getUadmDao() {
		// A null secadmin, or one that does not implement IDao, fails at this cast.
		return ((IDao) secadmin).getUadmDao();
	}
}
