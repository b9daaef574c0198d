/*
 * Holds one lock record: the locked object and its class, the locking user and session, the
 * object's sequence number at lock time, a timestamp and two info strings; assign copies all of
 * these between instances.
 */
package ru.fentetec.platform.business.runtime.lock;

import java.sql.Timestamp;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;

public class FrmLock extends StandardCoreObject {

	private static final long serialVersionUID = 1L;
	
	private String objectID;
	private String classID;
	private Long userID;
	private Long userSID;
	/**
	 * Compared by FrmLockManagerImpl.chk_lock with the object's current sn; a mismatch leads to
	 * the einfo comparison or to a MODIFIED_SCN message.
	 */
	private Long objectSCN;
	private Timestamp time;
	private String info;
	/**
	 * Holds "sn,su;" entries in the form FrmLockManagerImpl.getSn builds, such as "42,7;".
	 */
	private String einfo;
	
	@Override
	public Object getId() {
		// Identity comes from objectID alone, not from the user or class.
		return this.objectID;
	}
	
	public String getObjectID() {
		return objectID;
	}
	public void setObjectID(String objectID) {
		this.objectID = objectID;
	}
	public Long getUserID() {
		return userID;
	}
	public void setUserID(Long userID) {
		this.userID = userID;
	}
	public Long getUserSID() {
		return userSID;
	}
	public void setUserSID(Long userSID) {
		this.userSID = userSID;
	}
	public Long getObjectSCN() {
		return objectSCN;
	}
	public void setObjectSCN(Long objectSCN) {
		this.objectSCN = objectSCN;
	}
	public Timestamp getTime() {
		return time;
	}
	public void setTime(Timestamp time) {
		this.time = time;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public void setClassID(String classID) {
		this.classID = classID;
	}
	public String getClassID() {
		return classID;
	}
	public String getEinfo() {
		return einfo;
	}
	public void setEinfo(String einfo) {
		this.einfo = einfo;
	}
	
	/**
	 * Copies every field, or clears every field when otherObject is null; final so subclasses
	 * cannot change the copy.
	 */
	public final void assign(FrmLock otherObject) {
		if (otherObject == null) {
			this.objectID  = null;
			this.classID   = null;  
			this.userID    = null;  
            this.userSID   = null;  
            this.objectSCN = null;  
            this.time      = null;  
            this.info      = null;  
            this.einfo     = null;  
		} else {
			this.objectID = otherObject.objectID;
			this.classID  = otherObject.classID; 
			this.userID   = otherObject.userID ; 
            this.userSID   = otherObject.userSID  ;
            this.objectSCN = otherObject.objectSCN;
            this.time      = otherObject.time     ;
            this.info      = otherObject.info     ;
            this.einfo     = otherObject.einfo    ;
		}
	}
}
