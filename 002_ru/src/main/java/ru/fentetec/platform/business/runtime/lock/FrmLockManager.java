/*
 * Entry point for object locking. get hands out a no-op stub when the current operation's DAO is
 * read-only and the real manager otherwise, and getService caches one initialized FrmLockService
 * per database. request_lock and relock accept either one object id or a comma-separated list and
 * send each id through the subclass's req_lock. They collect the returned texts, where a null
 * result means no lock error. lock_text turns a stored FrmLock into the message describing who
 * holds it.
 */
package ru.fentetec.platform.business.runtime.lock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.StringTokenizer;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.exception.LockObjectException;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public abstract class FrmLockManager {
	
	/**
	 * Date mask for lock_text: hours on a 24-hour clock, minutes, seconds, then
	 * day/month/two-digit year.
	 */
	private static final String DAT_FORMAT = "HH24:MI:SS DD/MM/YY";
	
	private static FrmLockManager instance = new FrmLockManagerImpl();
	private static FrmLockManager stub = new FrmLockManagerStub();
	/**
	 * A synchronized map runs computeIfAbsent under its lock, so a slow service lookup for one
	 * database holds back lookups for the others.
	 */
	private static Map<Database, FrmLockService> serviceMap = Collections.synchronizedMap(new HashMap<>());
	
	public static FrmLockManager get() {
		return OperationContext.get().getDAO().isReadOnly()? stub : instance;
	}
	
	public static FrmLockService getService(Database db) {
		return serviceMap.computeIfAbsent(db, FrmLockManager::lookupService);
	}

	private static FrmLockService lookupService(Database db) throws ServiceConfigurationError {
		return ServiceUtils.lookup(FrmLockService.class, svc -> svc.initialize(db), true);
	}
	
	protected Object getObject(Varchar2 p_object, Varchar2 p_class){
	    Object obj = valmgr.getObject(p_object, p_class);
	    // Callers can rely on a non-null result; an unresolved id fails here with
	    // IllegalArgumentException.
	    if (obj == null){
	    	throw new IllegalArgumentException("Couldn't init object by id");
	    }
	    return obj;
	}
	
	public abstract void checkLock(Database db, Varchar2 p_object, Varchar2 p_class);
	protected abstract Varchar2 req_lock(Database db, Varchar2 p_object, Varchar2 p_class, Varchar2 p_info, boolean checkClass);

    private Varchar2 requestLock(Database db, Varchar2 obj_id_, Varchar2 class_, Varchar2 info_, boolean checkCls) {
        if (obj_id_.isNull_booleanValue()) {
            return Null.toVarchar2();
        } else {
            return req_lock(db, obj_id_, class_, info_, checkCls);
        }
    }
    
    private Varchar2 requestLocks(Database db, Varchar2 objs_, Varchar2 class_, Varchar2 info_, boolean checkCls) {
        String id = "";
        Varchar2 s = new Varchar2();
        Varchar2 r = new Varchar2();

        // StringTokenizer skips empty tokens, so "a,,b" requests locks for "a" and "b" only, and
        // every id is requested even after the message text is full.
        StringTokenizer t = new StringTokenizer(objs_.getValue(), ",");
        while (t.hasMoreTokens()) {
            id = t.nextToken();
            s.assign(req_lock(db, new Varchar2(id), class_, info_, checkCls));
            // Messages are appended with a five-character "...\n\n" suffix while the current
            // length plus the new message length stays below 9996; nvl covers the empty start.
            // Example: at 9000 characters a 990-character message gives 9990, so it is added and
            // the text becomes 9995; a later 100-character one is then skipped, though shorter
            // ones may still fit.
            if (!s.isNull_booleanValue() && (standard.nvl(r.length(), new ru.fentetec.platform.core.runtime.type.Number(0)).add(s.length())).lt(9996).booleanValue()){
            	r.assign(r.concat(s).concat("...\n\n"));
            }
        }
        return r;
    }

	public void relock(Database db, Varchar2 obj, Varchar2 cls, ru.fentetec.platform.core.runtime.type.Boolean v_self, ru.fentetec.platform.core.runtime.type.Boolean chk, Varchar2 info, boolean checkCls) {
        Varchar2 obj_  = obj != null ? obj : new Varchar2(Null.toVarchar2());
        Varchar2 cls_  = cls != null ? cls : new Varchar2(Null.toVarchar2());
        ru.fentetec.platform.core.runtime.type.Boolean chk_  = chk != null ? chk : new ru.fentetec.platform.core.runtime.type.Boolean(Null.toBoolean());
        Varchar2 info_ = info != null ? info : new Varchar2(Null.toVarchar2());
        Varchar2 s = new Varchar2();
        // A comma anywhere in obj selects the multi-id path; otherwise a single lock is requested,
        // and a null id makes no request.
        if (obj_.instr(",").gt(0).booleanValue()) {
            s.assign(requestLocks(db, obj_, cls_, info_, checkCls));
        } else {
            s.assign(requestLock(db, obj_, cls_, info_, checkCls));
        }
        // Only an explicit true chk turns collected lock messages into a LockObjectException;
        // otherwise they are dropped.
        if (!chk_.isNull_booleanValue() && chk_.booleanValue() && !s.isNull_booleanValue()) {
            throw new LockObjectException(Packages.message().info_error_number().getIntValue(), s.getValue()); 
        }
	}
	
    public Varchar2 request_lock(Database db, Varchar2 p_object, Varchar2 p_class) {
        return request_lock(db, p_object, p_class, Null.toVarchar2());
    }

    public Varchar2 request_lock(Database db, Varchar2 _p_object, Varchar2 _p_class, Varchar2 _p_info) {
        Varchar2 p_object = _p_object != null ? _p_object : new Varchar2(Null.toVarchar2());
        Varchar2 p_class  = _p_class != null ? _p_class : new Varchar2(Null.toVarchar2());
        Varchar2 p_info   = _p_info  != null ? _p_info   : new Varchar2(Null.toVarchar2());

        Varchar2 v_req = new Varchar2();
 
        if (p_object.isNull_booleanValue()) {
            return Null.toVarchar2();
        } else {
            // Unlike relock, this path never asks req_lock to re-derive the class from the object.
            if (p_object.instr(",").eq(0).booleanValue()) {
                v_req.assign(requestLock(db, p_object, p_class, p_info, false));
            } else {
                v_req.assign(requestLocks(db, p_object, p_class, p_info, false));
            }
            return v_req;
        }
    }

	public Varchar2 lock_text(FrmLock lock) {
		rtl.users_info v_user = new rtl.users_info();
	    // The lock must carry user, object, class and time values; the user id and optional
	    // session id go into users_info, which init_user then completes.
	    v_user.ID.assign(lock.getUserID().longValue());
	    if (lock.getUserSID() != null){
	    	v_user.SID.assign(lock.getUserSID().longValue());
	    }
	    Packages.rtl().init_user(v_user);
	    Varchar2 p1 = new Varchar2(lock.getObjectID().concat(" - ").concat(lock.getClassID()));
	    Varchar2 p2 = standard.to_char(lock.getTime(), new Varchar2(DAT_FORMAT)).concat(" (").concat(lock.getInfo()).concat(")");
	    Varchar2 p3 = v_user.ORA_USER.concat(" - ").concat(v_user.OS_USER);
	    Varchar2 p4 = v_user.USERNAME;
	    // Line feeds in the user's info text become " - ", and the user id is appended.
	    Varchar2 p5 = standard.replace(v_user.INFO, ru.fentetec.platform.business.runtime.core.rtl.lf$, new Varchar2(" - ")).concat(" - ").concat(v_user.ID);
	    return Packages.message().gettext(constant.lock_error, new Varchar2("BLOCK"), p1, p2, p3, p4, p5, null, null, null, null);
	}
}
