/*
 * Bundles Hibernate helpers for the session factories returned by CommonConfiguration.getFactories
 * and for single sessions. The statistics routines walk that collection. Enable and disable switch
 * collection on each factory's Statistics, and clear resets its counters. The two printers write
 * totals, then per-entity and per-query figures, to the logger or to standard output. Both
 * printers skip a factory whose statistics are off, so enableStatistics must run before the work
 * being measured, and clearStatistics starts a fresh window. It also maps the platform lock mode
 * onto Hibernate's and reads the event listeners registered on a session's factory.
 */
package ru.fentetec.platform.hibernate.util;

import java.util.Collection;
import java.util.Iterator;

import org.hibernate.LockMode;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.QueryStatistics;
import org.hibernate.stat.Statistics;

import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Класс, содержащий полезные утилиты общего использования в рамках хибернейта.
 *
 */
public final class HibernateUtil {

	/**
	 * One logger shared by logInfo and by the logging statistics printer.
	 */
	private static final ILogger LOG = Logger.getLogger(HibernateUtil.class);

	/**
	 * Lets callers write an info line through this class's logger without obtaining their own.
	 */
	public static void logInfo(String msg) {
		LOG.info(msg);
	}

	/**
	 * Writes one factory's figures at info level: global counters first, then a block for each
	 * entity that had activity, then every recorded query with its timings.
	 */
	private static void outputStats(Statistics statistics) {
		// Both checks matter. With statistics off the counters do not move. With info disabled,
		// each of the many string concatenations below would be built only to be dropped.
		if (statistics.isStatisticsEnabled() && LOG.isInfoEnabled()) {
			LOG.info("!!!!!!!!!!!!!!!!!!!!!!!!!!Statistics!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			LOG.info("start time: " + statistics.getStartTime());
			LOG.info("sessions opened: " + statistics.getSessionOpenCount());
			LOG.info("sessions closed: " + statistics.getSessionCloseCount());
			LOG.info("transactions: " + statistics.getTransactionCount());
			LOG.info("successful transactions: " + statistics.getSuccessfulTransactionCount());
			LOG.info("optimistic lock failures: " + statistics.getOptimisticFailureCount());
			LOG.info("flushes: " + statistics.getFlushCount());
			LOG.info("connections obtained: " + statistics.getConnectCount());
			LOG.info("statements prepared: " + statistics.getPrepareStatementCount());
			LOG.info("statements closed: " + statistics.getCloseStatementCount());
			LOG.info("second level cache puts: " + statistics.getSecondLevelCachePutCount());
			LOG.info("second level cache hits: " + statistics.getSecondLevelCacheHitCount());
			LOG.info("second level cache misses: " + statistics.getSecondLevelCacheMissCount());
			LOG.info("entities loaded: " + statistics.getEntityLoadCount());
			LOG.info("entities updated: " + statistics.getEntityUpdateCount());
			LOG.info("entities inserted: " + statistics.getEntityInsertCount());
			LOG.info("entities deleted: " + statistics.getEntityDeleteCount());
			LOG.info("entities fetched (minimize this): " + statistics.getEntityFetchCount());
			LOG.info("collections loaded: " + statistics.getCollectionLoadCount());
			LOG.info("collections updated: " + statistics.getCollectionUpdateCount());
			LOG.info("collections removed: " + statistics.getCollectionRemoveCount());
			LOG.info("collections recreated: " + statistics.getCollectionRecreateCount());
			LOG.info("collections fetched (minimize this): " + statistics.getCollectionFetchCount());
			LOG.info("queries executed to database: " + statistics.getQueryExecutionCount());
			LOG.info("query cache puts: " + statistics.getQueryCachePutCount());
			LOG.info("query cache hits: " + statistics.getQueryCacheHitCount());
			LOG.info("query cache misses: " + statistics.getQueryCacheMissCount());
			LOG.info("max query time: " + statistics.getQueryExecutionMaxTime() + "ms");
			String[] entityNames = statistics.getEntityNames();
			for (int i = 0; i < entityNames.length; i++) {
				EntityStatistics entityStatistics = statistics.getEntityStatistics(entityNames[i]);
				// An entity is listed only when at least one of its five counters is positive. For
				// example, 3 loads and all else 0 prints the entity name, then "Delete: 0, Fetch:
				// 0, Insert: 0, Load: 3, Update: 0", then an empty line as a separator.
				if (entityStatistics.getDeleteCount() > 0 || entityStatistics.getFetchCount() > 0 || entityStatistics.getInsertCount() > 0
						|| entityStatistics.getLoadCount() > 0 || entityStatistics.getUpdateCount() > 0) {
					LOG.info(entityNames[i]);
					LOG.info("Delete: " + entityStatistics.getDeleteCount() + ", Fetch: " + entityStatistics.getFetchCount() + ", Insert: "
							+ entityStatistics.getInsertCount() + ", Load: " + entityStatistics.getLoadCount() + ", Update: "
							+ entityStatistics.getUpdateCount());
					LOG.info("");
				}
			}
			// Queries have no activity filter: every query string the statistics hold is printed,
			// with the query text as the heading line of its block.
			String[] queries = statistics.getQueries();
			for (int i = 0; i < queries.length; i++) {
				QueryStatistics queryStatistics = statistics.getQueryStatistics(queries[i]);
				LOG.info(queries[i]);
				LOG.info("AvgTime: " + queryStatistics.getExecutionAvgTime() + ", Count: " + queryStatistics.getExecutionCount() + ", MaxTime: "
						+ queryStatistics.getExecutionMaxTime() + ", MinTime: " + queryStatistics.getExecutionMinTime() + ", RowCount: "
						+ queryStatistics.getExecutionRowCount());
				LOG.info("");
			}
		}
	}

	/**
	 * Logs statistics for each factory in turn. A factory with statistics off contributes nothing,
	 * and an empty factory collection writes nothing at all.
	 */
	public static void outputStats() {
		Collection<SessionFactory> sessionFactories;
		Iterator<SessionFactory> iterator;
		sessionFactories = CommonConfiguration.getFactories();
		for (iterator = sessionFactories.iterator(); iterator.hasNext();) {
			outputStats(iterator.next().getStatistics());
		}
	}

	/**
	 * Same traversal as outputStats but through the standard-output printer, so it produces output
	 * even when info logging is turned off.
	 */
	public static void outputStats2() {
		Collection<SessionFactory> sessionFactories;
		Iterator<SessionFactory> iterator;
		sessionFactories = CommonConfiguration.getFactories();
		for (iterator = sessionFactories.iterator(); iterator.hasNext();) {
			outputStats2(iterator.next().getStatistics());
		}
	}

	/**
	 * Translates the platform lock mode into Hibernate's. A null argument fails with
	 * NullPointerException at the switch, as Java does for any switch on a null enum.
	 */
	public static LockMode getHibernateLockMode(ru.fentetec.platform.hibernate.LockMode lockMode) {
		switch (lockMode) {
			case NONE:
				return LockMode.NONE;
			case READ:
				return LockMode.READ;
			// UPGRADE becomes a pessimistic write lock taken in the database, while UPGRADE_NOWAIT
			// keeps its same-named Hibernate mode.
			case UPGRADE:
				return LockMode.PESSIMISTIC_WRITE;
			case UPGRADE_NOWAIT:
				return LockMode.UPGRADE_NOWAIT;
			// Any constant not listed above is rejected with an exception instead of falling back
			// to no lock.
			default:
				throw new IllegalArgumentException("LockMode");
		}
	}

	/**
	 * Mirror of the logging printer that writes to System.out, using empty println calls as
	 * separators. It checks only that statistics are enabled, not any log level.
	 */
	private static void outputStats2(Statistics statistics) {
		if (statistics.isStatisticsEnabled()) {
			System.out.println();
			System.out.println("start time: " + statistics.getStartTime());
			System.out.println("sessions opened: " + statistics.getSessionOpenCount());
			System.out.println("sessions closed: " + statistics.getSessionCloseCount());
			System.out.println("transactions: " + statistics.getTransactionCount());
			System.out.println("successful transactions: " + statistics.getSuccessfulTransactionCount());
			System.out.println("optimistic lock failures: " + statistics.getOptimisticFailureCount());
			System.out.println("flushes: " + statistics.getFlushCount());
			System.out.println("connections obtained: " + statistics.getConnectCount());
			System.out.println("statements prepared: " + statistics.getPrepareStatementCount());
			System.out.println("statements closed: " + statistics.getCloseStatementCount());
			System.out.println("second level cache puts: " + statistics.getSecondLevelCachePutCount());
			System.out.println("second level cache hits: " + statistics.getSecondLevelCacheHitCount());
			System.out.println("second level cache misses: " + statistics.getSecondLevelCacheMissCount());
			System.out.println("entities loaded: " + statistics.getEntityLoadCount());
			System.out.println("entities updated: " + statistics.getEntityUpdateCount());
			System.out.println("entities inserted: " + statistics.getEntityInsertCount());
			System.out.println("entities deleted: " + statistics.getEntityDeleteCount());
			System.out.println("entities fetched (minimize this): " + statistics.getEntityFetchCount());
			System.out.println("collections loaded: " + statistics.getCollectionLoadCount());
			System.out.println("collections updated: " + statistics.getCollectionUpdateCount());
			System.out.println("collections removed: " + statistics.getCollectionRemoveCount());
			System.out.println("collections recreated: " + statistics.getCollectionRecreateCount());
			System.out.println("collections fetched (minimize this): " + statistics.getCollectionFetchCount());
			System.out.println("queries executed to database: " + statistics.getQueryExecutionCount());
			System.out.println("query cache puts: " + statistics.getQueryCachePutCount());
			System.out.println("query cache hits: " + statistics.getQueryCacheHitCount());
			System.out.println("query cache misses: " + statistics.getQueryCacheMissCount());
			System.out.println("max query time: " + statistics.getQueryExecutionMaxTime() + "ms");
			String[] entityNames = statistics.getEntityNames();
			for (int i = 0; i < entityNames.length; i++) {
				EntityStatistics entityStatistics = statistics.getEntityStatistics(entityNames[i]);
				// Same activity filter as the logging variant: an entity whose five counters are
				// all zero is left out.
				if (entityStatistics.getDeleteCount() > 0 || entityStatistics.getFetchCount() > 0 || entityStatistics.getInsertCount() > 0
						|| entityStatistics.getLoadCount() > 0 || entityStatistics.getUpdateCount() > 0) {
					System.out.println(entityNames[i]);
					System.out.println("Delete: " + entityStatistics.getDeleteCount() + ", Fetch: " + entityStatistics.getFetchCount()
							+ ", Insert: " + entityStatistics.getInsertCount() + ", Load: " + entityStatistics.getLoadCount() + ", Update: "
							+ entityStatistics.getUpdateCount());
					System.out.println();
				}
			}
			String[] queries = statistics.getQueries();
			for (int i = 0; i < queries.length; i++) {
				QueryStatistics queryStatistics = statistics.getQueryStatistics(queries[i]);
				System.out.println(queries[i]);
				System.out.println("AvgTime: " + queryStatistics.getExecutionAvgTime() + ", Count: " + queryStatistics.getExecutionCount()
						+ ", MaxTime: " + queryStatistics.getExecutionMaxTime() + ", MinTime: " + queryStatistics.getExecutionMinTime()
						+ ", RowCount: " + queryStatistics.getExecutionRowCount());
				System.out.println();
			}
		}
	}

	/**
	 * Switches collection off on every factory. Both printers then skip those factories, so print
	 * the figures before calling this.
	 */
	public static void disableStatistics() {
		Collection<SessionFactory> sessionFactories;
		Iterator<SessionFactory> iterator;
		sessionFactories = CommonConfiguration.getFactories();
		for (iterator = sessionFactories.iterator(); iterator.hasNext();) {
			disableStatistics(iterator.next().getStatistics());
		}
	}

	private static void disableStatistics(Statistics statistics) {
		statistics.setStatisticsEnabled(false);
	}

	/**
	 * Switches collection on for every factory. It must precede the work to be measured, since the
	 * counters only move while collection is enabled.
	 */
	public static void enableStatistics() {
		Collection<SessionFactory> sessionFactories;
		Iterator<SessionFactory> iterator;
		sessionFactories = CommonConfiguration.getFactories();
		for (iterator = sessionFactories.iterator(); iterator.hasNext();) {
			enableStatistics(iterator.next().getStatistics());
		}
	}

	private static void enableStatistics(Statistics statistics) {
		statistics.setStatisticsEnabled(true);
	}

	/**
	 * Resets the counters on every factory, giving a fresh window for the next printout. The
	 * enabled flag itself is not touched here.
	 */
	public static void clearStatistics() {
		Collection<SessionFactory> sessionFactories;
		Iterator<SessionFactory> iterator;
		sessionFactories = CommonConfiguration.getFactories();
		for (iterator = sessionFactories.iterator(); iterator.hasNext();) {
			clearStatistics(iterator.next().getStatistics());
		}
	}

	private static void clearStatistics(Statistics statistics) {
		statistics.clear();
	}

	/**
	 * Returns the listeners registered for the given event type, in the group's own order. They
	 * come from the session's factory rather than the session, so every session of one factory
	 * sees the same set.
	 */
	public static <T> Iterable<T> listeners(EventType<T> type, SessionImplementor session) {
		return eventListenerGroup(type, session).listeners();
	}

	/**
	 * Goes from the session to its factory, then to the service registry, and asks the
	 * EventListenerRegistry service for the group of this event type.
	 */
	private static <T> EventListenerGroup<T> eventListenerGroup(EventType<T> type, SessionImplementor session) {
		return session.getFactory().getServiceRegistry().getService(EventListenerRegistry.class).getEventListenerGroup(type);
	}

}
