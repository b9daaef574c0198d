/*
 * Holds a plain JDBC Statement and tracks temporary Blob and Clob values bound to it, so they can
 * be freed. TemporaryLobMap keys LOBs by parameter index. Outside a batch, binding a new LOB at an
 * index frees the ones stored there before. Inside a batch, LOBs pile up until the next non-batch
 * bind or until close. close shuts the statement first and then frees every tracked LOB in both
 * maps.
 */
package ru.fentetec.platform.core.oracle.runtime.sql;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.fentetec.platform.core.dao.sql.AbstractStatementWrapper;

public class OracleStatementWrapper implements AbstractStatementWrapper {

    /**
     * A local functional interface is used because Blob::free and Clob::free throw SQLException,
     * which java.util.function.Consumer.accept cannot.
     */
    @FunctionalInterface
    private static interface Consumer<T> {
        void accept(T lob) throws SQLException;
    }

    protected static class TemporaryLobMap<LOB> {

        Consumer<LOB> freeConsumer;

        /**
         * Keyed by the parameter index as a string; each list holds every LOB bound at that index
         * that has not yet been freed.
         */
        HashMap<String, List<LOB>> lobCacheMap;

        public TemporaryLobMap(Consumer<LOB> consumer) {
            freeConsumer = consumer;
            lobCacheMap = new HashMap<>();
        }

        public void put(int key, LOB value, boolean isBatch) {
            put(String.valueOf(key), value, isBatch);
        }

        /**
         * For example, binding Blob A and then Blob B at index 1 outside a batch frees A and keeps
         * only B; in batch mode the list becomes [A, B].
         */
        public void put(String key, LOB value, boolean isBatch) {
            if (isBatch) {
                lobCacheMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            } else {

                List<LOB> lobCache = new ArrayList<>();
                lobCache.add(value);
                List<LOB> lobCacheToFree = lobCacheMap.put(key, lobCache);
                clearCache(lobCacheToFree);
            }
        }

        /**
         * The loop sits inside the try, so the first SQLException stops freeing the rest of that
         * list, and the exception is discarded.
         */
        void clearCache(List<LOB> lobCacheToFree) {
            if (lobCacheToFree != null) {
                try {
                    for (LOB lob : lobCacheToFree) {
                        freeConsumer.accept(lob);
                    }
                } catch (SQLException e) {
                }
            }
        }

        public void clear() {
            for (List<LOB> lobCacheToFree : lobCacheMap.values()) {
                clearCache(lobCacheToFree);
            }
            // Emptying the map after freeing keeps a second clear from calling free on the same
            // LOBs again.
            lobCacheMap.clear();
        }
    }

    private Statement statement;

    protected TemporaryLobMap<Blob> temporaryBlobs = new TemporaryLobMap<Blob>(Blob::free);
    protected TemporaryLobMap<Clob> temporaryClobs = new TemporaryLobMap<Clob>(Clob::free);

    public OracleStatementWrapper(Statement statement) {
        this.statement = statement;
    }

    @Override
    public Statement getWrappedStatement() {
        return statement;
    }

    @Override
    public void close() throws SQLException {
        // The statement is closed before any LOB is freed; if close throws, both maps keep their
        // LOBs.
        statement.close();
        temporaryBlobs.clear();
        temporaryClobs.clear();
    }
}
