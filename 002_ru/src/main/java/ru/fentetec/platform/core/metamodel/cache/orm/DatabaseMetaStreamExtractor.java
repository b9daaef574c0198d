/*
 * Runs one SQL query over a JDBC connection and turns each result row into a key/value entry. Each
 * entry is either streamed into an Ignite data streamer or collected in a HashMap. Subclasses
 * supply extract(), which reads the row the cursor points at through the typed getters. The shared
 * rs field ties them together, so the getters only mean something while an extractAll loop is
 * running.
 */
package ru.fentetec.platform.core.metamodel.cache.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.ignite.IgniteDataStreamer;

public abstract class DatabaseMetaStreamExtractor<K, V> implements MetaStreamExtractor<ResultSet, K, V> {

    /**
     * Fetch-size hint for the driver: rows are requested in batches of up to 100000 per round
     * trip.
     */
    private static final int FETCH_SIZE = 100000;

    private Connection connection;

    private String sql;

    private ResultSet rs;

    protected DatabaseMetaStreamExtractor(Connection connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    @Override
    public Iterator<ResultSet> inputIterator() {
        return null;
    }

    @Override
    public void extractAll(IgniteDataStreamer<K, V> stmr) throws Exception {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setFetchSize(FETCH_SIZE);;
            // rs must be assigned before the loop, because extract() reads the current row through
            // the getters and they all use this field.
            rs = ps.executeQuery();
            while (rs.next()) {
                Map.Entry<K, V> t = extract();
                stmr.addData(t.getKey(), t.getValue());
            }
        }
        finally {
            // Close failures are swallowed so they cannot replace an exception thrown while
            // reading.
            try {
                rs.close();
            }
            catch (Throwable ignored) {}
            try {
                ps.close();
            }
            catch (Throwable ignored) {}
        }
    }

    @Override
    public Map<K, V> extractAll() throws Exception {
        Map<K, V> result = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setFetchSize(FETCH_SIZE);;
            rs = ps.executeQuery();
            while (rs.next()) {
                Map.Entry<K, V> t = extract();
                // A row whose key equals an earlier one overwrites it, so the map keeps the last
                // row.
                result.put(t.getKey(), t.getValue());
            }
        }
        finally {
            try {
                rs.close();
            }
            catch (Throwable ignored) {}
        }
        return result;
    }

    @Override
    public Map.Entry<K, V> extract(ResultSet rs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getString(String fieldName) throws Exception {
        return rs.getString(fieldName);
    }

    @Override
    public Long getLong(String fieldName) throws Exception {
        // Read as a BigDecimal so that SQL NULL stays null instead of becoming 0 as with
        // ResultSet.getLong. Any fraction is dropped: 12.7 gives 12.
        BigDecimal v = rs.getBigDecimal(fieldName);
        return v == null? null: v.longValue();
    }

    @Override
    public Date getDate(String fieldName) throws Exception {
        return rs.getTimestamp(fieldName);
    }

    @Override
    public byte[] getBytes(String fieldName) throws Exception {
        return rs.getBytes(fieldName);
    }

}
