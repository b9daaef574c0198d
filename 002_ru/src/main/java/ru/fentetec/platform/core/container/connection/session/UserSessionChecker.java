/*
 * Runs one daemon thread that regularly collects, for every database from CDAContainer, the
 * session ids its SessionService reports for this host, and publishes them as a snapshot.
 * checkAndStart must run first; until it creates the instance, checkSessionExists answers true.
 * After that, checkSessionExists looks up an AppAdm's session id in the latest snapshot, and
 * recent logons, missing entries and refresh errors all resolve to true. The snapshot and its
 * error flag are swapped under the write lock and read under the read lock.
 */
package ru.fentetec.platform.core.container.connection.session;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.fentetec.platform.core.container.ContainerBootstrap;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.connection.AppAdm;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Проверка сессий всех активных баз данных.
 * Каждые N секунд (настройка контейнера session.check.interval) список сессий обновляется.
 */
public class UserSessionChecker extends Thread {
	private static final ILogger LOG = Logger.getLogger(UserSessionChecker.class);
	private static String SessionCheckerInterval = "session.check.interval";

	private static UserSessionChecker instance;
    private static String hostName;
    private static long interval;

	/**
	 * Имеется сессия в ORACLE? (без ошибок анализа данных)
	 * @param adm AppAdm
	 * @return false, если сессии нет
	 */
	public static boolean checkSessionExists(AppAdm adm) {
		// With no checker running, sessions cannot be verified, so each one is reported as
		// existing.
		if (instance == null) {
			return true; 
		}
		if (adm.getSessionLogonTime() != null) {
			long logonTime = adm.getSessionLogonTime();
			// A non-positive logon time, or a logon younger than interval seconds plus 3 s, counts
			// as existing because the snapshot may predate it; e.g. with interval 60, a logon 62
			// 000 ms ago is under 63 000 and is accepted without a lookup.
			if (logonTime <= 0 || 
				(System.currentTimeMillis()-logonTime) < interval*1000+3000)
				return true;
		}
		return instance.checkSession(adm);
	}

	/**
	 * Активация
	 */
	public static synchronized void checkAndStart() {
		if (instance != null) {
			return; 
		}
	    // This local shadows the static field, which only the constructor assigns; a missing or
	    // unparsable setting gives 0 and disables the checker.
	    long interval = getSetting(SessionCheckerInterval, 0L);
		if (interval == 0) {
			if (LOG.isInfoEnabled())
				LOG.info("User session checker is disabled");
			return;
		}
		if (LOG.isInfoEnabled())
			LOG.info("User session checker is enabled with interval = " + interval + " sec.");


		if (!GlobalSettings.get().getEnableMigrationService()){
			if (LOG.isInfoEnabled()) {
				LOG.info("User session checker is disabled. EnableMigrationService is not set.");
			}
			return;
		}
		if (!GlobalSettings.get().getEnableLightSessions()){
			if (LOG.isInfoEnabled()) {
				LOG.info("User session checker is disabled. Light session is disabled.");
			}
			return;
		}
		hostName = ContainerBootstrap.getFullHostName();
		if (hostName == null || hostName.isEmpty()) {
			if (LOG.isInfoEnabled())
				LOG.info("User session checker is disabled. Host name is null.");
			return;
		}
        // Reached only with a non-zero interval, both global flags on and a non-empty host name;
        // daemon status keeps the endless loop from holding the JVM open.
        instance = new UserSessionChecker(interval);
        instance.setDaemon(true);
        instance.setName(UserSessionChecker.class.getSimpleName());
        instance.start();
	}
	
	/**
	 * Any parse failure falls back to defaultValue without logging.
	 */
	private static long getSetting(String key, long defaultValue) {
		long value = defaultValue; 
		try {
			// Получить число из настройки контейнера
			String param = GlobalSettings.get().getContainerSetting(key);
			if (param != null && param.length() > 0)
				value = Long.parseLong(param);
		}
		catch(Exception e) {
		}
		return value;
	}
	
	/**
	 * Конструктор
	 */
	public UserSessionChecker(long interval) {
		UserSessionChecker.interval = interval;
	}

	
	@Override // Thread
	public void run() {
		try {
			LOG.info("Session checker thread started...");
			// Each refresh and sleep failure is printed and the loop goes on, so a Throwable from
			// these calls never ends the thread.
			while(true) {
				try {
				    updateSessions();
				}
				catch(Throwable e) {
					e.printStackTrace();
				}
				try {
					sleepThread(interval*1000);
				}
				catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}
		finally {
			LOG.info("Session checker thread is stopped");
		}
	}

    /**
     * Waits on a private monitor that nothing notifies, so it returns after the timeout or on an
     * interrupt, which is swallowed.
     */
    private void sleepThread(long timeout) {
        try {
            Object obj = new Object();
            synchronized (obj) {
                obj.wait(timeout);
            }
        } catch (InterruptedException e) { }
    }

	private boolean checkSession(AppAdm adm) {
		Integer sessionId = adm.getSessionId();
		SessionService sessionService = adm.getSessionService();
		try {
			// Null or zero ids are not looked up and count as existing.
			if (sessionId == null || sessionId == 0)
				return true;
            sessionsLock.readLock().lock();
			try {
				// After a failed refresh, or with no entry for this service id, control falls
				// through to return true.
				if (!error && sessions.containsKey(sessionService.getId())) {
					if (!LOG.isTraceEnabled())
						return sessions.get(sessionService.getId()).contains(sessionId);
					
					// Логирование, в случае утечки сессий...
					boolean flag = sessions.get(sessionService.getId()).contains(sessionId);
					if (!flag) {
						LOG.trace("User session " + sessionId + " has been removed");
					}
					return flag;
				}
			} finally {
                sessionsLock.readLock().unlock();
			}
		}
		catch(Exception e) {
			LOG.error(e);
		}
		return true;
	}

	/**
	 * Latest snapshot, keyed by SessionService.getId() and replaced as a whole by updateSessions.
	 */
	private Map<String, Set<Integer>> sessions = new HashMap<>();
	private boolean error;
    private ReentrantReadWriteLock sessionsLock = new ReentrantReadWriteLock();

	private void updateSessions() {
        // Filled locally so readers keep the previous full snapshot until the swap; after a
        // failure the partial map is published with error set, which makes checkSession answer
        // true.
        Map<String, Set<Integer>> sessions = new HashMap<>();
		boolean error = false;
		try {
            CDAContainer.get().getAllDatabases().forEach(db -> {
				SessionService ss = AppAdm.getSessionService(db);
                sessions.put(ss.getId(), ss.getAllSessionIds(hostName));
            });
		}
		catch(Exception e) {
			LOG.error(e);
			error = true;
		}
        sessionsLock.writeLock().lock();
        try {
            this.sessions = sessions;
            this.error = error;
        } finally {
            sessionsLock.writeLock().unlock();
        }
	}
}
