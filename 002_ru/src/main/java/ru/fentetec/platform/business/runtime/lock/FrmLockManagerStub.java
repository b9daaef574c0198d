/*
 * Read-only variant handed out by FrmLockManager.get: checking does nothing, and every lock
 * request returns null, which callers read as success, without touching any lock service.
 */
package ru.fentetec.platform.business.runtime.lock;

import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class FrmLockManagerStub extends FrmLockManager {

	@Override
	public void checkLock(Database db, Varchar2 p_object, Varchar2 p_class) {
	}

	@Override
	protected Varchar2 req_lock(Database db, Varchar2 p_object, Varchar2 p_class, Varchar2 p_info, boolean checkClass) {
        return Null.toVarchar2();
	}

}
