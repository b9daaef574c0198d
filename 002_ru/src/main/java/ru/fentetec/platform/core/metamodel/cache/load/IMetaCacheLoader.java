/*
 * Contract for creating, filling from JDBC, publishing SQL functions for, and destroying
 * per-scheme metamodel caches.
 */
package ru.fentetec.platform.core.metamodel.cache.load;

import java.sql.Connection;

public interface IMetaCacheLoader {

	void initialize(String scheme, boolean deserializeReference);

	void load(String scheme, Connection connection);

	void loadLocal(String scheme, Connection connection);

	void loadPublic();

	void clear(String scheme);
}
