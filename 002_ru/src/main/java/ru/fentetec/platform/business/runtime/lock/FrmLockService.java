/*
 * Declares a lock service bound to a Database through initialize, working on FrmLock records in
 * the platform's wrapper types. It sets a lock for a user with request and locked messages, a
 * sleep value, category and comment. It also reads one lock by message name or all locks of a user
 * at a date, refreshes a lock and deletes locks.
 */
package ru.fentetec.platform.business.runtime.lock;

import java.util.Collection;

import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public interface FrmLockService
{

    boolean initialize(Database database);

    ru.fentetec.platform.core.runtime.type.Boolean setLock(FrmLock lock, rtl.users_info user, Varchar2 messageRequest,
            Varchar2 messageLocked, ru.fentetec.platform.core.runtime.type.Number needSleep, Varchar2 lockCategory,
            Varchar2 comment);

    FrmLock getLock(Varchar2 messageName, boolean strict);
    
    Collection<FrmLock> getLocks(ru.fentetec.platform.core.runtime.type.Number userId, Date currentDate);

    void refreshLock(FrmLock lock);

    ru.fentetec.platform.core.runtime.type.Number deleteLock(Varchar2 origDir, ru.fentetec.platform.core.runtime.type.Number reason,
            ru.fentetec.platform.core.runtime.type.Boolean whatDo);
}
