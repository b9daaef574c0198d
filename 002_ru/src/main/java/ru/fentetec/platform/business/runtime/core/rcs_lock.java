/*
 * Named lock requests and releases forwarded to a Service found through ServiceUtils.lookup, with
 * the lock-mode constants and maxwait taken from LockPackage. The shorter request overloads fill
 * in defaults: mode x_mode, timeout zero, release_on_commit FALSE, p_skip_4 FALSE, and an empty
 * prefix. sleep hands the wait to LockPackage. request_timeout carries the key
 * core.rcs_lock.request_timeout with code -20991.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.LockPackage;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class rcs_lock extends Package {
    private static final long serialVersionUID = -9148566064201535608L;

    /**
     * Looked up eagerly when rcs_lock is initialised, not through a holder, so the implementation
     * must be available at class load.
     */
    static final Service SERVICE = ServiceUtils.lookup(Service.class);

    /**
     * Instance fields that point at the shared LockPackage values, so callers can reach the modes
     * through a package instance.
     */
    public final Number nl_mode = LockPackage.nl_mode;
    public final Number ss_mode = LockPackage.ss_mode;
    public final Number sx_mode = LockPackage.sx_mode;
    public final Number s_mode = LockPackage.s_mode;
    public final Number ssx_mode = LockPackage.ssx_mode;
    public final Number x_mode = LockPackage.x_mode;
    public final Number maxwait = LockPackage.maxwait;

    @Override
    public void initialize() {
    }

    /**
     * Runtime exception with the key core.rcs_lock.request_timeout and code -20991; the second
     * constructor chains a cause.
     */
    public static final class request_timeout extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;
        public request_timeout() {
            super("core.rcs_lock.request_timeout", -20991);
        }

        public request_timeout(Exception e) {
            super("core.rcs_lock.request_timeout", -20991, e);
        }
    }

    public interface Service {
        void request(Varchar2 lock_name, Number lock_mode, Number timeout, Boolean release_on_commit, Boolean p_skip_4,
                     Varchar2 p_prefix);

        void release(Varchar2 lock_name, Boolean p_skip_4);
    }

    public void request(Varchar2 lock_name, Number lock_mode, Number timeout, Boolean release_on_commit,
                        Boolean p_skip_4, Varchar2 p_prefix) {
        SERVICE.request(lock_name, lock_mode, timeout, release_on_commit, p_skip_4, p_prefix);
    }

    public void request(Varchar2 lock_name, Number lock_mode, Number timeout, Boolean release_on_commit,
                        Boolean p_skip_4) {
        // A prefix that is absent becomes an empty Varchar2 rather than null.
        request(lock_name, lock_mode, timeout, release_on_commit, p_skip_4, new Varchar2());
    }

    public void request(Varchar2 lock_name, Number lock_mode, Number timeout, Boolean release_on_commit) {
        request(lock_name, lock_mode, timeout, release_on_commit, Boolean.FALSE, new Varchar2());
    }

    public void request(Varchar2 lock_name, Number lock_mode, Number timeout) {
        request(lock_name, lock_mode, timeout, Boolean.FALSE, Boolean.FALSE, new Varchar2());
    }

    public void request(Varchar2 lock_name, Number lock_mode) {
        // A timeout of zero is passed as is; how zero is interpreted is up to the service.
        request(lock_name, lock_mode, Number.ZERO(), Boolean.FALSE, Boolean.FALSE, new Varchar2());
    }

    public void request(Varchar2 lock_name) {
        // With only a name, the lock is requested in x_mode with every other default applied.
        request(lock_name, x_mode, Number.ZERO(), Boolean.FALSE, Boolean.FALSE, new Varchar2());
    }

    public void release(Varchar2 lock_name, Boolean p_skip_4) {
        SERVICE.release(lock_name, p_skip_4);
    }

    public void release(Varchar2 lock_name) {
        // Defaults p_skip_4 to FALSE, the same default the request overloads use.
        release(lock_name, Boolean.FALSE);
    }

    public void sleep(Number seconds) {
        LockPackage.sleep(seconds);
    }
}
