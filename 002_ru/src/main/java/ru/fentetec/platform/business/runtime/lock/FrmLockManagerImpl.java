/*
 * Implements locking against the per-database FrmLockService. req_lock resolves the object's
 * class, reads its sn and su through getSn, and asks the service to record a lock for the current
 * user, returning null on success or a message text. checkLock reads the same values, then
 * chk_lock compares the object with the stored lock. It reports through message().err when the
 * lock is missing, held by another user, or the object changed since locking.
 */
package ru.fentetec.platform.business.runtime.lock;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.message;
import ru.fentetec.platform.business.runtime.core.rtlobj;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.ObjectLockManager;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;

public class FrmLockManagerImpl extends FrmLockManager{

    /**
     * Returns its results through the mutable p_objscn and p_einfo arguments; the context is
     * flushed before the object is loaded, and objects that are not BaseObject leave both
     * arguments untouched. Example: sn 42 and su 7 give einfo "42,7;", and a null sn gives "1,7;".
     */
    private void getSn(Varchar2 p_object, Varchar2 p_class, Number p_objscn, Varchar2 p_einfo) {
        Number su = Null.toNumber();
        OperationContext.get().flush();
        Object obj = this.getObject(p_object, p_class);
        if (obj != null && obj instanceof BaseObject) {
            try {
                p_objscn.assign(((BaseObject) obj).getSn());
                su.assign(((BaseObject) obj).getSu());
                p_einfo.assign(new Varchar2(standard.nvl(p_objscn, new Number(1))).concat(",").concat(su).concat(";"));
            } catch (Exception e) {
                // Any failure reading sn or su is reported as the object not being found.
                BaseObject.throwObjectNotFound(p_class == null ? null : p_class.getValue(),p_object);
            }
        }
    }
	
    @Override
    public void checkLock(Database db, Varchar2 _p_object, Varchar2 _p_class) {
    	Varchar2 p_object = _p_object != null ? _p_object : Null.toVarchar2();  
    	Varchar2 p_class  = _p_class  != null ? _p_class : Null.toVarchar2();  
    	// A null object id skips the check; a null class is taken from the loaded object, then
    	// from rtlobj.get_class, and IllegalArgumentException follows only when get_class throws.
    	if (p_object.isNull_booleanValue()){
            return;
        }
        if (p_class.isNull_booleanValue()) {
            try {
                 BaseObject obj = (BaseObject)valmgr.getObject(p_object,p_class);
                 p_class.assign(obj.getClassId());
            } catch (CoreRuntimeException e) {
                p_class.assign(Null.toVarchar2());
            }
            try {
                if (p_class.isNull_booleanValue()) {
                	p_class.assign(rtlobj.get_class(p_object));
                }
            } catch (CoreRuntimeException e) {
                throw new IllegalArgumentException("classId must be initialized!");
            }
        }
        Number n = Null.toNumber();
        Varchar2 r = Null.toVarchar2();
        getSn(p_object, p_class, n, r);
        chk_lock(db, p_object, p_class, n, r);
    }
   
    private void chk_lock(Database db, Varchar2 p_object, Varchar2 p_class, Number p_objscn, Varchar2 p_einfo) {
        Varchar2 msg   = new Varchar2(); 
        rtl.users_info u_info = new rtl.users_info();

        FrmLock v_lock = getService(db).getLock(p_object, false);
        boolean locked = v_lock != null;
        Number i1 = Null.toNumber();
        Number i2 = Null.toNumber();

        Number p1 = Null.toNumber();
        Number p2 = Null.toNumber();
        Number l1 = Null.toNumber();
        Number l2 = Null.toNumber();
        
        // A lock that vanished before refresh, signalled as UnresolvableObjectException, is
        // treated as no lock.
        if (locked) {
        	try {
        		getService(db).refreshLock(v_lock);
        	} catch (RuntimeException e) {
				locked = HibernateExceptionHandleService.handle(e, HibernateException.UnresolvableObjectException, () -> false);
        	}
        }
        if (locked){
        	if(!Packages.rtl().get_user_info(u_info).booleanValue()){
        		throw new IllegalArgumentException("current user must be initialized!");
        	}
			// Another user's lock is reported with lock_text; for the current user's own lock, a
			// differing sn means the object changed after locking and leads to the checks below.
			if (!u_info.ID.eq(v_lock.getUserID().longValue()).booleanValue()) {
				msg.assign(lock_text(v_lock));
			} else if (!p_objscn.eq(v_lock.getObjectSCN().longValue()).booleanValue()) {
				if (p_einfo.isNull_booleanValue()) {
					msg.assign(Packages.message().get_text(constant.lock_error, new Varchar2("MODIFIED_SCN"), p_object,
							new Varchar2(p_objscn),
							new Varchar2(new Number(v_lock.getObjectSCN()))));
				} else {
					// einfo is a list of "sn,su;" entries, compared pairwise with the lock's einfo
					i1.assign(standard.instr(p_einfo, new Varchar2(";")));
					if (i1.gt(0).booleanValue()) {
						p1.assign(1);
						p2.assign(1);
						// Walks both einfo lists entry by entry: an entry passes when its sn
						// equals the lock's sn at the same position or its su equals the lock's
						// user id, and the walk ends with no message once p_einfo has no more
						// entries. Example: p_einfo "5,7;" against lock einfo "4,9;" with lock
						// user 9 gives t1 "5", t2 "4", t3 "7", t4 "9", so the lock is relabelled
						// with user 7 and reported; with su 9 the entry passes.
						while (i1.gt(0).booleanValue()) {
							i2.assign(standard.instr(new Varchar2(v_lock.getEinfo()), new Varchar2(";"), p2));
							if (i2.gt(0).booleanValue()) {
								l1.assign(standard.instr(p_einfo, new Varchar2(","), p1));
								l2.assign(standard.instr(new Varchar2(v_lock.getEinfo()), new Varchar2(","), p2));
								Varchar2 t1 = standard.substr(p_einfo, p1, l1.subtract(p1));
								Varchar2 t2 = standard.substr(new Varchar2(v_lock.getEinfo()), p2, l2.subtract(p2));
								Varchar2 t3 = standard.substr(p_einfo, l1.add(1), i1.subtract(l1).subtract(1));
								Varchar2 t4 = standard.to_char(new Varchar2(v_lock.getUserID()));
								if (t1.eq(t2).or(t3.eq(t4)).booleanValue()) {
									p2.assign(i2.add(1));
									p1.assign(i1.add(1));
									i1.assign(standard.instr(p_einfo, new Varchar2(";"), p1));
									continue;
								} else {
									// The mismatching su is put into the lock with its session id
									// cleared, so lock_text names that user.
									v_lock.setUserID(standard
											.substr(p_einfo, l1.add(1), i1.subtract(l1).subtract(1)).toNumber()
											.getLongValue());
									v_lock.setUserSID(null);
									msg.assign(lock_text(v_lock));
									break;
								}
							} else {
								// The lock's einfo ran out of entries before p_einfo did, so the
								// object counts as modified.
								msg.assign(Packages.message().get_text(constant.lock_error, new Varchar2("MODIFIED"),
										p_object, new Varchar2(p_objscn),
										new Varchar2(new Number(v_lock.getObjectSCN()))));
								break;
							}
						}
					} else {
						// Without any ";" the whole p_einfo is read as a user id and compared with
						// the lock's user.
						if (standard.to_char(new Varchar2(v_lock.getUserID())).ne(p_einfo).booleanValue()) {
							v_lock.setUserID(p_einfo.toNumber().getLongValue());
							v_lock.setUserSID(null);
							msg.assign(lock_text(v_lock));
						}
					}
				}
			}
		} else{
			// Having no stored lock at all is also reported as MODIFIED.
			msg.assign(Packages.message().get_text(constant.lock_error, new Varchar2("MODIFIED"), p_object));
		}
        if (!msg.isNull_booleanValue()){
        	Packages.message().err(Packages.message().info_error_number(), constant.lock_error,new Varchar2("CHECK_OBJECT"),msg,null,null,null,null,null,null,null,null);
        }
    }

    private ru.fentetec.platform.core.runtime.type.Boolean req$lock(Database db, FrmLock p_lock, Varchar2 p_object, Varchar2 p_class, Number p_objscn, Varchar2 p_info, Varchar2 p_einfo) {
        rtl.users_info u_info = new rtl.users_info();
        if(!Packages.rtl().get_user_info(u_info).booleanValue()){
        	throw new IllegalArgumentException("current user must be initialized!");
        }
        
        // Fails with IllegalArgumentException when the current user is unknown; req_lock reads
        // p_lock after a false result and picks its message by whether objectSCN was set.
        return getService(db).setLock(p_lock, u_info, p_object, p_class, p_objscn, p_info, p_einfo);
    }

    @Override
    protected Varchar2 req_lock(Database db, Varchar2 p_object, Varchar2 p_class, Varchar2 p_info, boolean checkClass) {
        Number p_objscn = Null.toNumber();
        Varchar2 p_einfo = Null.toVarchar2();
        Varchar2 v_mes = Null.toVarchar2();

        // With checkClass the class is always re-derived from the object, falling back to
        // rtlobj.get_class when that fails; without it, only a null class is derived.
        if (checkClass) {
            try {
                BaseObject obj = (BaseObject)valmgr.getObject(p_object,p_class);
                p_class.assign(obj.getClassId());
            } catch (CoreRuntimeException e) {
                p_class.assign(Null.toVarchar2());
            }
        }
        try {
            if (p_class.isNull_booleanValue()){
            	p_class.assign(rtlobj.get_class(p_object));
            } 
            this.getSn(p_object, p_class, p_objscn, p_einfo);
        } catch (CoreRuntimeException e) {
            // Only errors carrying message.ERROR_NUMBER and not-found errors are absorbed;
            // p_objscn then stays null and the OBJECT_NOT_FOUND text is returned.
            if (e.getErrorCode() != message.ERROR_NUMBER.intValue() && !(e instanceof NoDataFoundException) && !(e instanceof BusinessObjectNotFoundException)) {
                throw e;
            }
        }
        
        if (p_objscn.isNull_booleanValue()){
            return Packages.message().get_text(constant.class_error, new Varchar2("OBJECT_NOT_FOUND"), p_object, p_class);
        } else if (p_objscn.lt(0).booleanValue()) {
            return Packages.message().get_text(constant.lock_error, new Varchar2("RESOURCE_BUSY"), p_object, p_class).concat(ru.fentetec.platform.business.runtime.core.rtl.lf$);
        }
        FrmLock v_lock = new FrmLock();
        if(this.req$lock(db, v_lock, p_object, p_class, p_objscn, p_info, p_einfo).booleanValue()){
        	ObjectLockManager lockManager = OperationContext.get().getObjectLockManager();
        	// After the lock record is stored, the object itself is also locked with
        	// UPGRADE_NOWAIT when form validation is running and form entity locking is enabled.
        	if(lockManager.isFormExecuteValdidate() && lockManager.isLockFormEntityEnabled()){
            	BaseObject baseObject = (BaseObject)this.getObject(p_object,p_class);
            	baseObject.lock$(LockMode.UPGRADE_NOWAIT);
            }
            return Null.toVarchar2();
        } else if(v_lock.getObjectSCN() == null){
            if (v_mes.isNull_booleanValue()){
            	return Packages.message().get_text(constant.lock_error, new Varchar2("RESOURCE_BUSY"), p_object, new Varchar2(GlobalSettings.get().getDbOwnerName().concat(".FRM_LOCKS")));
            }
            return v_mes;
        } else{
            return v_mes.concat(this.lock_text(v_lock));
        }
    }
}
