/*
 * Declares batching on a PreparedStatement: a suitability check, setting a batch size, and sending
 * the batch for an int result.
 */
package ru.fentetec.platform.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface BatchingBatchService {

    boolean isSuitableFor(PreparedStatement ps) throws SQLException;

    void setExecuteBatch(PreparedStatement ps, int batchSize) throws SQLException;

    int sendBatch(PreparedStatement ps) throws SQLException;



}
