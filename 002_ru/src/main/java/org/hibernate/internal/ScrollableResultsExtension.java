package org.hibernate.internal;

import org.hibernate.ScrollableResults;
import org.hibernate.query.spi.ScrollableResultsImplementor;

/**
 * Operations on scrollable results that the public ScrollableResults interface lacks or that
 * depend on its implementation.
 */
public final class ScrollableResultsExtension {

	/**
	 * Static helpers only; no instances.
	 */
	private ScrollableResultsExtension() {
	}

	/**
	 * Whether the results are closed. Results that do not expose their state are taken as open.
	 */
	public static boolean isClosed(ScrollableResults<?> results) {
		// Only the implementor interface exposes isClosed. Any other implementation is reported as
		// open.
		if (results instanceof ScrollableResultsImplementor) {
			return ((ScrollableResultsImplementor<?>) results).isClosed();
		}
		return false;
	}

	/**
	 * Sets the fetch size of the underlying JDBC results.
	 */
	public static void setFetchSize(ScrollableResults<?> results, int rows) {
		results.setFetchSize(rows);
	}
}
