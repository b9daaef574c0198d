/*
 * Gives each test thread its own logged-in platform session and removes it again. The static block
 * boots the container once per class loader. initialize() first takes credentials from the thread
 * or the settings file, then installs a fresh map backend, establishes the operation and session
 * contexts and logs in; the thread is marked initialized only once login succeeds. deinitialize()
 * logs out and revokes the operation context. All state sits in ThreadLocals, so a thread must
 * call initialize before it uses the session and deinitialize afterwards.
 */
package ru.fentetec.platform.business.runtime.test.framework;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import junit.framework.Assert;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.core.cache_mgr;
import ru.fentetec.platform.business.runtime.core.executor;
import ru.fentetec.platform.configuration.Configurator;
import ru.fentetec.platform.core.container.ContainerBootstrap;
import ru.fentetec.platform.core.container.ContextBackend;
import ru.fentetec.platform.core.container.MapBackend;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class DB {

	/**
	 * Per-thread state. On a thread that has never called initialize each of these reads null, and
	 * the check in initialize treats a null flag as not initialized.
	 */
	private static ThreadLocal<ContextBackend> backend = new ThreadLocal<ContextBackend>();
	private static ThreadLocal<String> user = new ThreadLocal<String>();
	private static ThreadLocal<String> password = new ThreadLocal<String>();
	private static ThreadLocal<Boolean> initialized = new ThreadLocal<Boolean>();
	
	static final String SETTINGS_FILE_NAME = "junit-settings.xml";
	private static final String TEST_USER_PROPERTY = "test.user";
	private static final String TEST_PASS_PROPERTY = "test.password";

	static {
		try {
			// Only the thread that loads the class gets false here; every other thread starts with
			// null.
			initialized.set(false);
			ContainerBootstrap.initalizeContainer();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed bootstrap aborts class initialization, so every later use of DB on that
			// class loader fails too. What did start (the metamodel cache node) is stopped, so
			// its threads do not keep the JVM alive.
			ContainerBootstrap.shutdownContainer();
			throw new CoreRuntimeException(e);
		}		
	}
	
	private DB(){}
	
	/**
	 * Exits with status 1 if initialize throws; after a successful login and logout it exits with
	 * 0.
	 */
	public static void main(String[] args){
		try {
			initialize();
		} catch(Throwable e){
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		} finally {
			deinitialize();
		}
		System.exit(0);
	}
	
	public static void initialize() {
		// On a thread that is already initialized, login is skipped, but the cache is still
		// cleared below.
		if (initialized.get() == null || !initialized.get()) {
			// Credentials already set on the thread, for example by initialize(String, String),
			// win over the settings file; with no file they stay null and are passed to login as
			// null.
			if (user.get() == null) {
				Properties props = Configurator.getPropertySettings(SETTINGS_FILE_NAME);
				if (props != null) {
					user.set(props.getProperty(TEST_USER_PROPERTY));
				}
			}
			if (password.get() == null) {
				Properties props = Configurator.getPropertySettings(SETTINGS_FILE_NAME);
				if (props != null) {
					password.set(props.getProperty(TEST_PASS_PROPERTY));
				}
			}
			
			// Each initialization gets a new backend, so session state from an earlier login on
			// this thread is not reused.
			backend.set(new MapBackend());
	
			try {
				initializeContext();
				try {
					SessionContext.get().login(user.get(), password.get(), ContainerBootstrap.getFullHostName(), false, false);
				} catch (Exception e) {
					deinitializeContext();
					throw e;
				}
				// The flag is set before the post-login steps, so an exception from them leaves it
				// true while initialize throws CoreRuntimeException.
				initialized.set(true);
				Context.synchronizeUserContext();
				executor.get_debug_text();
			} catch (Exception e) {
				e.printStackTrace();
				throw new CoreRuntimeException(e);
			}
		}
		// Runs on every call, whether or not login happened on this call.
		cache_mgr.cache_clear(new Varchar2(""));
	}

	public static void initialize(String user, String password) {
		// An active session is logged out first; otherwise the flag check in initialize() would
		// skip logging in with the new credentials.
		if (Boolean.TRUE.equals(initialized.get())) {
			deinitialize();
		}
		DB.user.set(user);
		DB.password.set(password);
		initialize();
	}

	public static void deinitialize() {
		// The flag is cleared first, so a failing logout still leaves the thread uninitialized,
		// and the finally block revokes the operation context in either case.
		initialized.set(false);
		try {
			SessionContext.get().logout();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CoreRuntimeException(e);
		} finally {
			deinitializeContext();
		}
	}

	/**
	 * The session context is bound to this thread's backend, which is null on a thread that has
	 * not run initialize.
	 */
	public static void initializeContext() {
		OperationContext.establish(TestDAO.get());
		SessionContext.establishLocal(backend.get());
	}
	
	/**
	 * Only the operation context is revoked here; the session context is left alone.
	 */
	public static void deinitializeContext() {
		OperationContext.revoke();
	}
	
	public static void callStoredProcedure(String pocedure) {
		// The text is inserted unchanged, so "pkg.proc(1)" becomes "begin pkg.proc(1); end;".
		String sql = "begin " + pocedure + "; end;";
		PreparedStatement ps = null;
		try {
			ps = OperationContext.get().getCurrentConnection().prepareStatement(sql);
			ps.executeUpdate();
		} catch (SQLException e) {
			// SQL errors become a JUnit failure rather than an exception for the caller; the
			// statement is closed either way.
			Assert.fail(e.getMessage());
		} finally {
			StatementTools.closeStatement(ps);
		}
	}

	public static void callStoredProcedure(Varchar2 pocedure) {
		callStoredProcedure(pocedure.getValue());
	}

}
