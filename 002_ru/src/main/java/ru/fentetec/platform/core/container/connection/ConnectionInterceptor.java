/*
 * Callbacks receiving the SQL text or savepoint name of connection and statement calls.
 * EmptyInstance ignores them all, Holder keeps the current interceptor, and Factory creates new
 * ones.
 */
package ru.fentetec.platform.core.container.connection;

public interface ConnectionInterceptor {

	void onConnectionPrepareCall(String sql);

	void onConnectionPrepareStatement(String sql);

	void onStatementAddBatch(String sql);

	void onStatementExecute(String sql);

	void onStatementExecuteQuery(String sql);

	void onStatementExecuteUpdate(String sql);

	void onSetSavepoint(String name);

	void onRollbackSavepoint(String name);

	/**
	 * No-op interceptor that ConnectionService installs when none is given.
	 */
	class EmptyInstance implements ConnectionInterceptor {

		@Override
		public void onConnectionPrepareCall(String sql) {
		}

		@Override
		public void onConnectionPrepareStatement(String sql) {
		}

		@Override
		public void onStatementAddBatch(String sql) {
		}

		@Override
		public void onStatementExecute(String sql) {
		}

		@Override
		public void onStatementExecuteQuery(String sql) {
		}

		@Override
		public void onStatementExecuteUpdate(String sql) {
		}

		@Override
		public void onSetSavepoint(String name) {}

		@Override
		public void onRollbackSavepoint(String name) {}
	}

	/**
	 * get returns null until set is first called; set rejects null, so once set, get never returns
	 * null.
	 */
	class Holder {

		private ConnectionInterceptor interceptor;

		public ConnectionInterceptor get() {
			return interceptor;
		}

		public void set(ConnectionInterceptor interceptor) {
			if (interceptor == null) {
				throw new NullPointerException();
			}

			this.interceptor = interceptor;
		}
	}

	interface Factory {

		ConnectionInterceptor create();

	}
}
