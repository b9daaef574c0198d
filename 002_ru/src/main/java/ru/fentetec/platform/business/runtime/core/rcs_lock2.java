/*
 * Exposes named-lock operations as a package object. Each request, release and autonomous variant
 * does one of two things. The full forms pass their arguments unchanged to SERVICE. The shorter
 * overloads fill in defaults and call a longer overload. Omitted arguments default as follows:
 * timeout to Number.ZERO(), release_on_commit and p_skip_4 to Boolean.FALSE, and the prefix to a
 * freshly constructed Varchar2. The one-argument forms also default the mode to x_mode. Lock state
 * lives behind the Service. This class only holds the mode constants taken from LockPackage and
 * delegates sleep there.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.LockPackage;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class rcs_lock2 extends Package {

    private static final long serialVersionUID = -6680813350474517327L;

    /**
     * Looked up during static initialisation of rcs_lock2 and shared by every instance. Unlike the
     * holder idiom in the other packages here, the lookup runs as soon as the class is
     * initialised, even if a caller only reads the mode constants.
     */
    static final Service SERVICE = ServiceUtils.lookup(Service.class);

    @Override
    public void initialize() {

    }

    /**
     * Runtime error with message key "core.rcs_lock2.request_timeout" and code -20991. Both
     * constructors use the same key and code, so handlers can match on either; the second
     * constructor also keeps the underlying exception as the cause.
     */
    public static final class request_timeout extends CoreRuntimeException {

        private static final long serialVersionUID = 1L;

        public request_timeout() {
            super("core.rcs_lock2.request_timeout", -20991);
        }

        public request_timeout(Exception e) {
            super("core.rcs_lock2.request_timeout", -20991, e);
        }

    }

    /**
     * These fields copy references to the LockPackage values, so callers holding an rcs_lock2
     * instance can pass x_mode and the other modes without naming LockPackage.
     */
    public final Number nl_mode = LockPackage.nl_mode;
    public final Number ss_mode = LockPackage.ss_mode;
    public final Number sx_mode = LockPackage.sx_mode;
    public final Number s_mode = LockPackage.s_mode;
    public final Number ssx_mode = LockPackage.ssx_mode;
    public final Number x_mode = LockPackage.x_mode;
    public final Number maxwait = LockPackage.maxwait;

    /**
     * The autonomous operations come in two forms, with and without p_status and p_handle, while
     * plain request and release have only the short form.
     */
    public interface Service {
        void release_autonomous(Varchar2 lock_name, Boolean p_skip_4, Number p_status, Varchar2 p_handle);

        void release_autonomous(Varchar2 lock_name, Boolean p_skip_4);

        void request_autonomous(Varchar2 lock_name, Number lock_mode, Number timeout, Boolean release_on_commit, Boolean p_skip_4, Varchar2 p_prefix,
                Number p_status, Varchar2 p_handle);

        void request_autonomous(Varchar2 lock_name, Number lock_mode, Number timeout, Boolean release_on_commit, Boolean p_skip_4, Varchar2 p_prefix);

        void release(Varchar2 lock_name, Boolean p_skip_4);

        void request(Varchar2 lock_name, Number lock_mode, Number timeout, Boolean release_on_commit, Boolean p_skip_4, Varchar2 p_prefix);
    }

    /**
     * All shorter request overloads end here; every argument reaches the Service unchanged.
     */
    public void request(Varchar2 lock_name,
            Number lock_mode,
            Number timeout,
            Boolean release_on_commit,
            Boolean p_skip_4,
            Varchar2 p_prefix) {
        SERVICE.request(lock_name, lock_mode, timeout, release_on_commit, p_skip_4, p_prefix);
    }

    public void request(Varchar2 lock_name,
            Number lock_mode,
            Number timeout,
            Boolean release_on_commit,
            Boolean p_skip_4) {
        // Each call builds a new Varchar2 for the omitted prefix rather than sharing one instance.
        request(lock_name, lock_mode, timeout, release_on_commit, p_skip_4, new Varchar2());

    }

    public void request(Varchar2 lock_name,
            Number lock_mode,
            Number timeout,
            Boolean release_on_commit) {
        request(lock_name, lock_mode, timeout, release_on_commit, Boolean.FALSE, new Varchar2());

    }

    public void request(Varchar2 lock_name,
            Number lock_mode,
            Number timeout) {
        request(lock_name, lock_mode, timeout, Boolean.FALSE, Boolean.FALSE, new Varchar2());

    }

    public void request(Varchar2 lock_name,
            Number lock_mode) {
        request(lock_name, lock_mode, Number.ZERO(), Boolean.FALSE, Boolean.FALSE, new Varchar2());

    }

    public void request(Varchar2 lock_name) {
        // For example, request(n) becomes request(n, x_mode, Number.ZERO(), FALSE, FALSE, new
        // Varchar2()), an exclusive-mode request with a zero timeout.
        request(lock_name, x_mode, Number.ZERO(), Boolean.FALSE, Boolean.FALSE, new Varchar2());

    }

    public void release(Varchar2 lock_name,
            Boolean p_skip_4) {
        SERVICE.release(lock_name, p_skip_4);
    }

    public void release(Varchar2 lock_name) {
        // The omitted p_skip_4 defaults to Boolean.FALSE, matching the request overloads.
        release(lock_name, Boolean.FALSE);

    }

    /**
     * This is the only path to the eight-argument Service method. The shorter autonomous overloads
     * stop at the six-argument form and never supply p_status or p_handle.
     */
    public void request_autonomous(Varchar2 lock_name,
            Number lock_mode,
            Number timeout,
            Boolean release_on_commit,
            Boolean p_skip_4,
            Varchar2 p_prefix,
            Number p_status,
            Varchar2 p_handle) {
        SERVICE.request_autonomous(lock_name, lock_mode, timeout, release_on_commit, p_skip_4, p_prefix, p_status, p_handle);
    }

    public void request_autonomous(Varchar2 lock_name,
            Number lock_mode,
            Number timeout,
            Boolean release_on_commit,
            Boolean p_skip_4,
            Varchar2 p_prefix) {
        // This form calls the six-argument Service method directly rather than the eight-argument
        // overload above.
        SERVICE.request_autonomous(lock_name, lock_mode, timeout, release_on_commit, p_skip_4, p_prefix);
    }

    public void request_autonomous(Varchar2 lock_name,
            Number lock_mode,
            Number timeout,
            Boolean release_on_commit,
            Boolean p_skip_4) {
        request_autonomous(lock_name, lock_mode, timeout, release_on_commit, p_skip_4, new Varchar2());
    }

    public void request_autonomous(Varchar2 lock_name,
            Number lock_mode,
            Number timeout,
            Boolean release_on_commit) {
        request_autonomous(lock_name, lock_mode, timeout, release_on_commit, Boolean.FALSE, new Varchar2());

    }

    public void request_autonomous(Varchar2 lock_name,
            Number lock_mode,
            Number timeout) {
        request_autonomous(lock_name, lock_mode, timeout, Boolean.FALSE, Boolean.FALSE, new Varchar2());
    }

    public void request_autonomous(Varchar2 lock_name,
            Number lock_mode) {
        request_autonomous(lock_name, lock_mode, Number.ZERO(), Boolean.FALSE, Boolean.FALSE, new Varchar2());
    }

    public void request_autonomous(Varchar2 lock_name) {

        // The same defaults as request(lock_name) apply: x_mode, zero timeout, both flags FALSE
        // and a new Varchar2 prefix.
        request_autonomous(lock_name, x_mode, Number.ZERO(), Boolean.FALSE, Boolean.FALSE, new Varchar2());
    }

    public void release_autonomous(Varchar2 lock_name,
            Boolean p_skip_4,
            Number p_status,
            Varchar2 p_handle) {
        // Passes p_status and p_handle through to the Service alongside the name and flag.
        SERVICE.release_autonomous(lock_name, p_skip_4, p_status, p_handle);
    }

    public void release_autonomous(Varchar2 lock_name,
            Boolean p_skip_4) {
        SERVICE.release_autonomous(lock_name, p_skip_4);
    }

    public void release_autonomous(Varchar2 lock_name) {
        // The omitted p_skip_4 defaults to Boolean.FALSE before reaching the two-argument Service
        // method.
        release_autonomous(lock_name, Boolean.FALSE);
    }

    public void sleep(Number seconds) {
        // Has no lock logic of its own; the waiting is done entirely by LockPackage.sleep.
        LockPackage.sleep(seconds);
    }
}
