/*
 * Exposes DBMS_LOCK: lock-mode constants and maxwait taken from LockPackage, sleep carried out by
 * LockPackage, and release, request and allocate_unique forwarded to ora_dbms_lock. request comes
 * in two families, one keyed by numeric id and one by lockhandle string. The four-argument form of
 * each replaces any null with a default: x_mode, maxwait and Boolean.FALSE. Shorter overloads pass
 * null, so omitting an argument and passing null explicitly behave the same.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.business.runtime.LockPackage;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_lock;

public class dbms_lock extends Package {
  private static final long serialVersionUID = 3316912293978524633L;
  /**
   * These fields hold the same Number objects as LockPackage, so values compare equal across both
   * classes.
   */
  public static final Number nl_mode = LockPackage.nl_mode;
  public static final Number ss_mode = LockPackage.ss_mode;
  public static final Number sx_mode = LockPackage.sx_mode;
  public static final Number s_mode = LockPackage.s_mode;
  public static final Number ssx_mode = LockPackage.ssx_mode;
  public static final Number x_mode = LockPackage.x_mode;
  public static final Number maxwait = LockPackage.maxwait;

  /**
   * Handled by LockPackage rather than the Oracle proxy.
   */
  public static void sleep(Number seconds) {
    LockPackage.sleep(seconds);
  }

  public Number release(Number id) {
    return ora_dbms_lock.release(id);
  }

  public Number release(Varchar2 lockhandle) {
    return ora_dbms_lock.release(lockhandle);
  }

  /**
   * Nulls are resolved before the proxy call. For example, request(id, s_mode) becomes request(id,
   * s_mode, null, null), which sends s_mode, maxwait and FALSE.
   */
  public Number request(Number id, Number _lockmode, Number _timeout, Boolean _release_on_commit) {
    Number lockmode = _lockmode != null ? _lockmode : x_mode;
    Number timeout = _timeout != null ? _timeout : maxwait;
    Boolean release_on_commit = _release_on_commit != null ? _release_on_commit : Boolean.FALSE;
    return ora_dbms_lock.request(id, lockmode, timeout, release_on_commit);
  }

  public Number request(Number id, Number lockmode, Number timeout) {
    return request(id, lockmode, timeout, null);
  }

  public Number request(Number id, Number lockmode) {
    return request(id, lockmode, null, null);
  }

  public Number request(Number id) {
    return request(id, null, null, null);
  }

  /**
   * Same defaulting rules as the id form; only the proxy overload differs.
   */
  public Number request(Varchar2 lockhandle, Number _lockmode, Number _timeout, Boolean _release_on_commit) {
    Number lockmode = _lockmode != null ? _lockmode : x_mode;
    Number timeout = _timeout != null ? _timeout : maxwait;
    Boolean release_on_commit = _release_on_commit != null ? _release_on_commit : Boolean.FALSE;
    return ora_dbms_lock.request(lockhandle, lockmode, timeout, release_on_commit);
  }

  public Number request(Varchar2 lockhandle, Number lockmode, Number timeout) {
    return request(lockhandle, lockmode, timeout, null);
  }

  public Number request(Varchar2 lockhandle, Number lockmode) {
    return request(lockhandle, lockmode, null, null);
  }

  public Number request(Varchar2 lockhandle) {
    return request(lockhandle, null, null, null);
  }

  @Override
  public final void initialize() {
  }

  public void allocate_unique(Varchar2 lockname, Varchar2 lockhandle) {
    // The default expiration is 864000 seconds, which is 864000 / 86400 = 10 days.
    allocate_unique(lockname, lockhandle, new Number(864000));
  }

  public void allocate_unique(Varchar2 lockname, Varchar2 lockhandle, Number expiration_secs) {
    ora_dbms_lock.allocate_unique(lockname, lockhandle, expiration_secs);
  }

}
