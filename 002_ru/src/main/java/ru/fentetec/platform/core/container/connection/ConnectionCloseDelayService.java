/*
 * Parks used connections by id so they can be taken back within a delay, and closes them once the
 * delay runs out. Instances built with the same key share one background ConnectionHolders thread,
 * kept in a static map. putConnection detaches a connection from its transaction and parks it.
 * getConnection takes it back, checks it with getAutoCommit and reattaches it. The background
 * thread checks parked holders about once a second and starts a closer thread for each expired
 * one. Closers, putConnection and getConnection of one instance lock the same closeDelayMutex, so
 * a closer and a caller never both get one wrapper.
 */
package ru.fentetec.platform.core.container.connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import ru.fentetec.platform.core.container.connection.session.initialization.InitializationLevelMismatchException;
import ru.fentetec.platform.core.dao.datasource.FlyingConnection;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ConnectionCloseDelayService {
	@SuppressWarnings("all")
	private static final ILogger LOGGER = Logger.getLogger(ConnectionCloseDelayService.class);

	/**
	 * One ConnectionHolders thread per constructor key, shared by every service instance built
	 * with that key.
	 */
	private static final Map<String, ConnectionHolders> ALL_CONNECTION_HOLDERS = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Background thread plus the id-to-holder map; the map object is the lock for every map access
	 * and for the wait/notify handshake with run.
	 */
	private static class ConnectionHolders extends Thread {

		HashMap<Integer, ConnectionHolder> holders = new HashMap<>();

		/**
		 * Rejects a second holder for an id that is still parked. The notify in finally wakes run
		 * even when the put throws.
		 */
		public ConnectionHolder put(Integer key, ConnectionHolder value) {
			ConnectionHolder holder;
			synchronized (holders) {
				try {
					if (holders.get(key) != null) {
						throw new RuntimeException("Too many connections to close");
					}
					holder = holders.put(key, value);
				} finally {
					holders.notify();
				}
			}
			return holder;
		}

		public ConnectionHolder remove(Integer key) {
			synchronized (holders) {
				return holders.remove(key);
			}
		}

		/**
		 * Must be called while holding the holders lock, because wait needs that monitor; run does
		 * so.
		 */
		public void waitNotEmpty() throws InterruptedException {
			while (holders.isEmpty()) {
				holders.wait();
			}
		}

		/**
		 * Called from run under the holders lock, so a started closer blocks on its remove until
		 * the check ends. The closing flag keeps later ticks from starting a second closer for the
		 * same holder. A negative timeout never expires; timeout 20000 parked at T closes at the
		 * first tick after T+20000.
		 */
		public void check() {
			for (ConnectionHolder ch : holders.values()) {
				if (!ch.closing && ch.timeout >= 0 && System.currentTimeMillis() - ch.time >= ch.timeout) {
					ch.closing = true;
					ch.closeConnection();
				}
			}
		}

		/**
		 * Starts a closer for every parked holder whatever its timeout and waits for all of them;
		 * closers whose wrapper is already null do nothing.
		 */
		public void closeAll() {
			List<Thread> threads = new ArrayList<>();
			List<ConnectionHolder> parked;
			synchronized (holders) {
				parked = new ArrayList<>(holders.values());
			}
			for (ConnectionHolder ch : parked) {
				threads.add(ch.closeConnection());
			}
			for (Thread t : threads) {
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			// Sleeping outside the lock lets put and remove proceed between ticks. An interrupt
			// during the wait or the sleep ends the loop, and closeAll then closes what is left.
			while (!Thread.interrupted()) {
				synchronized (holders) {
					try {
						waitNotEmpty();
					} catch (InterruptedException e) {
						break;
					}
					check();
				}
				try {Thread.sleep(1000);} catch (InterruptedException e) {
					break;
				}
			}
			closeAll();
		}
	}

	/**
	 * One parked connection with its park time and delay. Whichever of a closer or getConnection
	 * first reaches cw under the mutex takes it and sets it to null.
	 */
	private static class ConnectionHolder {
		private final ConnectionHolders ownerHolders;
		private final Object mutex;
		private Integer id;
		private ConnectionWrapper cw;
		long timeout;
		long time = System.currentTimeMillis();
		boolean closing;
		ConnectionHolder(ConnectionHolders ownerHolders, Object mutex, Integer id, ConnectionWrapper connection, long timeout) {
			this.ownerHolders = ownerHolders;
			this.mutex = mutex;
			this.id = id;
			cw = connection;
			this.timeout = timeout;
		}

		/**
		 * Each call starts a new thread named after the id and returns it so closeAll can join it.
		 */
		Thread closeConnection() {
			Thread thread = new Thread(new ConnectionCloser());
			thread.setName(ConnectionCloser.class.getSimpleName() + id);
			thread.start();
			return thread;
		}

		private class ConnectionCloser implements Runnable {

			@Override
			public void run() {
				synchronized (mutex) {
					// A null wrapper means getConnection already took the connection back or an
					// earlier closer closed it, so the closer does nothing.
					if (cw != null) {
						ownerHolders.remove(id);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Closing connection (id=" + id + ")");
						}
						try {
							cw.closeWrappedConnection();
						} catch (InitializationLevelMismatchException e) {
							// If the session cannot be closed yet, it is parked again for the rest
							// of its own delay: with a delay of 30000 and 20000 already waited, it
							// stays 10000 more. A negative delay stays parked until shutdown. With no
							// delay left, it is parked with none, so the next check closes it.
							long t = cw.getCloseDelayTime();
							if (t < 0 || t > timeout) {
								ConnectionHolder ch = new ConnectionHolder(ownerHolders, mutex, id, cw, t < 0 ? t : t - timeout);
								ownerHolders.put(id, ch);
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Connection is kept in service (id=" + id + ")");
								}
							} else {
								ownerHolders.put(id, new ConnectionHolder(ownerHolders, mutex, id, cw, 0));
							}
						} catch (Throwable e) {
							LOGGER.error("Close connection error: " + e.getMessage(), e);
							ConnectionService.killConnection(cw);
						}
						// Cleared in every branch, so a later closer of this holder does nothing;
						// a re-parked wrapper now belongs only to the new holder.
						cw = null;
					}
				}
			}
		}

	}

	/**
	 * Shared with every holder this instance creates, so closing and taking back the same
	 * connection never overlap.
	 */
	private final Object closeDelayMutex = new Object();

	private final ConnectionHolders connectionHolders;

	/**
	 * The first instance for a key starts a daemon thread; later instances reuse it. The name
	 * suffix is the map size at creation, so the first thread ends in "-0".
	 */
	public ConnectionCloseDelayService(String key) {
		connectionHolders = ALL_CONNECTION_HOLDERS.computeIfAbsent(key, k -> {
			ConnectionHolders connectionHolders = new ConnectionHolders();
			connectionHolders.setName(ConnectionCloseDelayService.class.getSimpleName() + "-" + ALL_CONNECTION_HOLDERS.size());
			connectionHolders.setDaemon(true);
			connectionHolders.start();
			return connectionHolders;
		});
	}

	/**
	 * A null id or a zero timeout parks nothing and leaves the connection with the caller; a
	 * negative timeout parks it until shutdown. If the id is already parked, put throws after the
	 * connection was detached.
	 */
	public void putConnection(Integer id, ConnectionWrapper connection, long timeout) throws IllegalStateException, SystemException, SQLException {
		if (id != null && timeout != 0) {
			synchronized (closeDelayMutex) {
				connection.unwrap(FlyingConnection.class).detachFromTransaction();
				ConnectionHolder ch = new ConnectionHolder(connectionHolders, closeDelayMutex, id, connection, timeout);
				connectionHolders.put(id, ch);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Connection is added to service (id=" + id + ")");
				}
			}
		}
	}

	/**
	 * Returns null for a null id, an id not parked, a holder whose closer already took the
	 * wrapper, or a connection failing the getAutoCommit check, which is then killed.
	 */
	public ConnectionWrapper getConnection(Integer id) throws IllegalStateException, RollbackException, SystemException, SQLException {
		ConnectionWrapper conn = null;
		if (id != null) {
			synchronized (closeDelayMutex) {
				ConnectionHolder ch = connectionHolders.remove(id);
				if (ch != null) {
					conn = ch.cw;
					ch.cw = null;
					if (conn != null) {
						try {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Check connection by getAutoCommit()");
							}
							conn.getAutoCommit();
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Checked connection by getAutoCommit() successfully");
							}
							conn.unwrap(FlyingConnection.class).attachToTransaction();
						} catch (SQLException e) {
							LOGGER.error("Check connection by getAutoCommit() error: " + e.getMessage());
							ConnectionService.killConnection(conn);
							conn = null;
						}
					}
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Connection is removed from service (id=" + id + ")");
					}
				}
			}
		}
		return conn;
	}

	/**
	 * Interrupts and joins the threads one by one; each thread's closeAll waits for its own
	 * closers before the join returns.
	 */
	public static void shutdown() {
		for(ConnectionHolders ch : ALL_CONNECTION_HOLDERS.values()) {
			ch.interrupt();
			try {
				ch.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
