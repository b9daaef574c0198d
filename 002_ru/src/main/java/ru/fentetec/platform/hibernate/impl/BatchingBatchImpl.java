/*
 * Runs Hibernate JDBC batching for one batch key and relies on a pluggable BatchingBatchService to
 * configure and send each statement's batch. getBatchStatement prepares the statement and has the
 * service configure it. Each addToBatch call then runs executeUpdate at once, stores the key's
 * expectation and adds up any rows already reported. When batchSize entries have gathered, or when
 * Hibernate calls doExecuteBatch, performExecution has the service send each statement, and
 * checkRowCount compares the expected row count with the reported one. The counters, the
 * expectation array and the running row totals are instance state that is reset after every
 * execution, whether it succeeds or fails.
 */
package ru.fentetec.platform.hibernate.impl;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.hibernate.HibernateException;
import org.hibernate.StaleStateException;
import org.hibernate.engine.jdbc.batch.internal.AbstractBatchImpl;
import org.hibernate.engine.jdbc.batch.spi.BatchKey;
import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.internal.CoreMessageLogger;
import org.hibernate.jdbc.Expectation;
import org.hibernate.jdbc.Expectations;
import org.hibernate.jdbc.TooManyRowsAffectedException;
import org.jboss.logging.Logger;

import ru.fentetec.platform.hibernate.BatchingBatchService;

public class BatchingBatchImpl extends AbstractBatchImpl {

    private static final CoreMessageLogger LOG = Logger.getMessageLogger(CoreMessageLogger.class, BatchingBatchImpl.class.getName());

    /**
     * Filled once when the class loads, in ServiceLoader order, and shared by every instance;
     * setExecuteBatch and sendBatch each use the first entry whose isSuitableFor accepts the
     * statement.
     */
    private static final Collection<BatchingBatchService> services = new ArrayList<>();

    static {
        ServiceLoader.load(BatchingBatchService.class).forEach(services::add);
    }

    private final int batchSize;
    /**
     * Number of complete entries in the current batch, which is also the number of expectations
     * slots in use; it stays below batchSize because execution resets it to zero.
     */
    private int batchPosition;
    /**
     * Statements added so far for the current entry; the entry is complete when this reaches the
     * key's batched statement count.
     */
    private int statementPosition;
    private Expectation[] expectations;
    /**
     * Keyed by Expectation; entries with the same expectation object add up.
     */
    private Map<Expectation, Integer> updateResults;
    private String currentStatementSql;
    private PreparedStatement currentStatement;


    /**
     * Fails at construction for a key whose expectation cannot be batched; expectations gets one
     * slot per entry, up to batchSize.
     */
    public BatchingBatchImpl(BatchKey key, JdbcCoordinator jdbcCoordinator, int batchSize) {
        super(key, jdbcCoordinator);
        if (!key.getExpectation().canBeBatched() ) {
            throw new HibernateException("attempting to batch an operation which cannot be batched");
        }
        this.batchSize = batchSize;
        expectations = new Expectation[this.batchSize];
        updateResults = new HashMap<>();
    }

    /**
     * Keeps the SQL and the statement so that addToBatch can run it and name the SQL in converted
     * errors; a SQLException from the service setup is wrapped in HibernateException, while a
     * missing service surfaces as ServiceConfigurationError.
     */
    @Override
    public PreparedStatement getBatchStatement(String sql, boolean callable) {
        currentStatementSql = sql;
        currentStatement = super.getBatchStatement( sql, callable );
        try {
            setExecuteBatch(currentStatement);
        } catch (SQLException e) {
            throw new HibernateException(e);
        }
        return currentStatement;
    }

    @Override
    public void addToBatch() {
        try {
            if ( !getKey().getExpectation().canBeBatched() ) {
                throw new HibernateException( "Attempting to batch an operation which cannot be batched" );
            }
            // Runs the statement straight away instead of calling addBatch; a non-zero result
            // means rows were already reported, so it is added to updateResults for the later row
            // count check.
            int i = currentStatement.executeUpdate();
            if (i != 0) {
                updateResults.merge(getKey().getExpectation(), i, Integer::sum);
            }
            expectations[batchPosition] = getKey().getExpectation();
        } catch (SQLException e) {
            LOG.debugf( "SQLException escaped proxy", e );
            throw sqlExceptionHelper().convert(e, "could not perform addBatch", currentStatementSql);
        }
        // Reached only when the update succeeded, so a failed statement leaves both counters as
        // they were.
        statementPosition++;
        // Example with a batched statement count of 2 and a batchSize of 3: the sixth addToBatch
        // completes the third entry, triggers execution and leaves both counters at zero.
        if (statementPosition >= getKey().getBatchedStatementCount()){
            batchPosition++;

            if (batchPosition == batchSize) {
                notifyObserversImplicitExecution();
                performExecution();
                batchPosition = 0;
            }
            statementPosition = 0;
        }
    }

    protected void setExecuteBatch(PreparedStatement ps) throws SQLException {
        for (BatchingBatchService service : services) {
            if (service.isSuitableFor(ps)) {
                service.setExecuteBatch(ps, batchSize + 1);
                return;
            }
        }
        // ServiceConfigurationError is an Error, so none of the SQLException handlers in this
        // class convert it.
        throw new ServiceConfigurationError("No one service found");
    }

    protected int sendBatch(PreparedStatement ps) throws SQLException {
        for (BatchingBatchService service : services) {
            if (service.isSuitableFor(ps)) {
                return service.sendBatch(ps);
            }
        }
        throw new ServiceConfigurationError("No one service found");
    }

    @Override
    protected void doExecuteBatch() {
        if ( batchPosition == 0 ) {
            LOG.debug( "No batched statements to execute" );
        }
        else {
            LOG.debugf( "Executing batch size: %s", batchPosition );
            performExecution();
        }
    }

    /**
     * Sends every statement the parent holds and checks each result against all recorded
     * expectations; the finally block clears the immediate row counts and the batch position even
     * on failure, so the next batch starts with fresh counters.
     */
    private void performExecution() {
        try {
            for (Map.Entry<String, PreparedStatement> entry : getStatements().entrySet()) {
                try {
                    PreparedStatement statement = entry.getValue();
                    checkRowCount(sendBatch(statement));
                }
                catch (SQLException e) {
                    LOG.debug( "SQLException escaped proxy", e );
                    throw sqlExceptionHelper().convert(e, "could not perform addBatch", entry.getKey());
                }
            }
        }
        catch ( RuntimeException re ) {
            LOG.unableToExecuteBatch( re, re.getMessage() );
            throw re;
        } finally {
            updateResults.clear();
            batchPosition = 0;
        }
    }

    /**
     * Example: three entries each expect one row, and two rows were already reported by
     * executeUpdate and stored in updateResults; a sendBatch result of 1 gives a total of 3 and
     * passes, 0 gives StaleStateException, and 2 gives TooManyRowsAffectedException.
     */
    private void checkRowCount(int totalRowCount) throws SQLException, HibernateException {
        int expectedRowCount = 0;
        int updatedRowCount = 0;
        for (int i = 0; i < batchPosition; i++) {
            Expectation expectation = expectations[i];
            if (expectation instanceof Expectations.BasicExpectation) {
                try {
                    // ожидаемое число строк хранится в закрытом поле BasicExpectation
                    Field field = Expectations.BasicExpectation.class.getDeclaredField("expectedRowCount");
                    field.setAccessible(true);
                    int count = field.getInt(expectation);
                    expectedRowCount += count;
                } catch (Exception e) {
                    throw new HibernateException("Error accessing private field", e);
                }
            } else if (expectation == Expectations.NONE) {
                // Expectations.NONE adds nothing to the expected count, so rows reported for such
                // entries can only push the total above it.
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug( "Success of batch update cannot be verified" );
                }
            } else {
                throw new HibernateException("Unknown expectation type");
            }
        }
        // Each stored count is the sum of immediate counts for its expectation, added once.
        for (int count : updateResults.values()) {
            updatedRowCount += count;
        }
        int totalCount = totalRowCount + updatedRowCount;
        if (expectedRowCount > totalCount) {
            throw new StaleStateException("Unexpected row count: " + totalCount +
                    "; expected: " + expectedRowCount);
        }
        if (expectedRowCount < totalCount) {
            throw new TooManyRowsAffectedException("Unexpected row count: " + totalCount +
                    "; expected: " + expectedRowCount, expectedRowCount, totalCount);
        }
    }
}
