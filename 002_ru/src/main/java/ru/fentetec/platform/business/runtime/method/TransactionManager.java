/*
 * Keeps per-session savepoint bookkeeping and controls long transactions. Savepoints are numbered
 * from 1 and set on the operation context under the name SYS<n>. The current number lives in
 * currentSavePoint; store copies it to the session's context backend under the "savepoint" key,
 * and restore reads it back. Commit and rollback are delegated to the business API's cache
 * manager. A long transaction opens with a fresh savepoint recorded on the session; stopping it
 * either drops that savepoint and commits, or rolls all changes back.
 */
package ru.fentetec.platform.business.runtime.method;

import ru.fentetec.platform.core.container.ContextBackend;
import ru.fentetec.platform.core.container.ContextItem;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class TransactionManager implements ContextItem {

	private ContextBackend backend;
	private Integer currentSavePoint;
	private final static String SAVEPOINT_KEY = "savepoint";
	private final static String SAVEPOINT_PREFIX = "SYS";
	private final static Integer FIRST_SAVEPOINT_ID = 1;
	private static final String INVALID_SAVEPOINT_MSG = "Указанный savepoint не существует";
	private static final String MUSTBESET_SAVEPOINT_MSG = "Savepoint должен быть указан";
	private static final String MSG_NOOPENEDTRANS = "Нет открытой транзакции.";
	/**
	 * Set by every change to currentSavePoint so that store writes to the backend; until it is
	 * set, store does nothing.
	 */
	private boolean mustStore;

	public final static class InvalidSavepoint extends CoreRuntimeException {

		private static final long serialVersionUID = 1L;

		public InvalidSavepoint() {
			super("TransactionManager.invalid_savepoint", -20701,
					INVALID_SAVEPOINT_MSG);
		}

	}

	public final static class SavepointMustBeSet extends CoreRuntimeException {

		private static final long serialVersionUID = 1L;

		public SavepointMustBeSet() {
			super("TransactionManager.savepoint_must_be_set", -20702,
					MUSTBESET_SAVEPOINT_MSG);
		}

	}

	public static TransactionManager get() {
		return SessionContext.get().getItem(TransactionManager.class);
	}

	public static void checkLongTransaction() throws CoreRuntimeException {
		if (!SessionContext.get().hasLongTransaction()) {
			throw new CoreRuntimeException(MSG_NOOPENEDTRANS);
		}
	}

	/**
	 * Does nothing when a long transaction is already open, so a nested start keeps the first
	 * savepoint.
	 */
	public static void startLongTransaction() throws IllegalStateException {
		SessionContext session = SessionContext.get();
		if (session.hasLongTransaction())
			return;
		session.beginLongTransaction();
		session.setSavePoint(TransactionManager.get().savePointSet());
	}

	public static void stopLongTransaction(boolean commit) {
		SessionContext session = SessionContext.get();
		if (!session.hasLongTransaction())
			return;

		// The long transaction is marked ended before committing or rolling back; platform errors
		// are printed and rethrown, and the savepoint counter is always reset.
		try {
			session.endLongTransaction();
			if (commit) {
				if (session.getSavePoint() != null) {
					TransactionManager.get().savePointDelete(
							session.getSavePoint());
				}
				TransactionManager.transactionCommit();
			} else {
				TransactionManager.get().changesRollback();
			}
		} catch (CoreRuntimeException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			session.setSavePoint(null);
			TransactionManager.cleanUp();
		}

	}

	public Integer getCurrentSavePoint() {
		return currentSavePoint;
	}

	/**
	 * null gives 1, otherwise one more: current 3 gives 4.
	 */
	private Integer getNextSavePoint() {
		Integer savePoint = this.currentSavePoint;
		if (savePoint == null) {
			savePoint = FIRST_SAVEPOINT_ID;
		} else {
			Integer oldSavePoint = savePoint;
			savePoint = savePoint + 1;
		}
		return savePoint;
	}

	/**
	 * null or 1 gives null, otherwise one less: current 3 gives 2.
	 */
	private Integer getPreviousSavePoint() {
		Integer savePoint = this.currentSavePoint;
		if (savePoint == null || savePoint <= FIRST_SAVEPOINT_ID) {
			savePoint = null;
		} else {
			Integer oldSavePoint = savePoint;
			savePoint = savePoint - 1;
		}
		return savePoint;
	}

	public Integer savePointSet() {
		Integer savePoint = getNextSavePoint();
		String savePointName = getSavePointName(savePoint);
		OperationContext.get().setSavePoint(savePointName);
		currentSavePoint = savePoint;
		mustStore = true;
		return savePoint;
	}

	/**
	 * A savepoint numbered at or below the current one is rolled back by name without changing the
	 * counter, so it can be rolled back to again. null rolls back all changes and resets the
	 * counter. A number above the current one, or any number while no savepoint is set, throws
	 * InvalidSavepoint.
	 */
	public void savePointRollback(Integer savePoint) {
		if (savePoint != null && currentSavePoint != null
				&& currentSavePoint >= savePoint) {
			String savePointName = getSavePointName(savePoint);
			OperationContext.get().rollbackSavePoint(savePointName);
			mustStore = true;
		} else {
			if (savePoint != null
					&& (currentSavePoint == null
					|| currentSavePoint < savePoint
					|| savePoint < FIRST_SAVEPOINT_ID)) {
				throw new InvalidSavepoint();
			}
			if (savePoint == null) {
				changesRollback();
			}

		}
	}

	/**
	 * Only the counter moves: deleting savepoint 2 while at 3 leaves the current number at 1, and
	 * deleting 1 leaves null. Nothing is sent to the operation context.
	 */
	public void savePointDelete(Integer savePoint) {
		if (savePoint != null
				&& (currentSavePoint == null
				|| currentSavePoint < savePoint || savePoint < FIRST_SAVEPOINT_ID)) {
			throw new InvalidSavepoint();
		}
		if (savePoint == null) {
			throw new SavepointMustBeSet();
		}

		this.currentSavePoint = savePoint;
		this.currentSavePoint = getPreviousSavePoint();
		mustStore = true;
	}

	/**
	 * Rolls back the cache, then resets the stored savepoint counter to null.
	 */
	public void changesRollback() {
		MethodUtils.BUSINESS_API.cache_mgr_cache_rollback(true,true);
		TransactionManager.cleanUp();
	}

	public static void transactionRollback() {
		MethodUtils.BUSINESS_API.cache_mgr_cache_rollback(false, true);
	}

	public static void transactionCommit() {
		MethodUtils.BUSINESS_API.cache_mgr_cache_commit(false, true);
	}

	public void restore(ContextBackend backend) {
		this.backend = backend;
		this.currentSavePoint = (Integer) backend.getAttribute(SAVEPOINT_KEY);
	}

	public void store() {
		if (!mustStore) {
			return;
		}
		backend.putAttribute(SAVEPOINT_KEY, this.currentSavePoint);
	}

	/**
	 * Does nothing when the session holds no TransactionManager; otherwise writes the null counter
	 * to the backend at once.
	 */
	private static void cleanUp() {
		TransactionManager manager = TransactionManager.get();
		if (manager == null) {
			return;
		}
		manager.currentSavePoint = null;
		manager.mustStore = true;
		manager.store();
	}

	/**
	 * For example, 3 becomes SYS3.
	 */
	private String getSavePointName(Integer savePoint) {
		return SAVEPOINT_PREFIX + savePoint.toString();
	}
}
