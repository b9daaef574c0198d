package ru.fentetec.platform.hibernate.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.ScrollableResults;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.sql.internal.NativeQueryImpl;

import ru.fentetec.platform.core.dao.hibernate.HibernateConnection;
import ru.fentetec.platform.core.dao.sql.DMLReturningStatement;

/**
 * Кастомная реализация {@link NativeQueryImpl}, в логике которого переопределен метод {@link #executeUpdate()}.
 * <p>
 * {@link DMLReturningHibernateQueryImpl} позволяет с помощью специального оборачивателя
 * {@link ru.fentetec.platform.hibernate.DMLReturningQuery} зарегестрировать выходные параметры в формате
 * JDBC и после обработки запроса получить выходные данные, заполненные в {@link ScrollableResults}
 */
public class DMLReturningHibernateQueryImpl extends NativeQueryImpl {

    /**
     * Maps a 1-based return position to a java.sql.Types code; DMLReturningQueryImpl fills it, and
     * registerReturnParameters reads it.
     */
    Map<Integer, Integer> returnParameterTypes = new HashMap<>();
    ScrollableResults<?> returnResults = null;
    private DMLReturningStatement ps = null;

    /**
     * Конструктор
     *
     * @param sql     sql
     * @param session Hibernate-сессия
     */
    DMLReturningHibernateQueryImpl(String sql, SessionImplementor session) {
        super(sql, session);
    }

    /**
     * Логика переопределена для того, чтобы заполнить {@link #returnResults} с помощью вызова
     * {@link NativeQueryImpl#scroll()}
     *
     * @return количество затронутых строк
     */
    @Override
    public int executeUpdate() throws HibernateException {
        // The wrapper check is done once, so the reset and the eviction below apply to the same
        // session either both or neither.
        boolean isWrapper = getSession() instanceof SessionWrapper;
        try {
            if (isWrapper) {
                ((SessionWrapper)getSession()).resetIfLimitExceeded();
            }
            // Hibernate prepares the scroll() statement through HibernateConnection, which passes it
            // to DMLReturningQueryPreparerService before binding and running it; that sets ps.
            HibernateConnection conn = getSession().getJdbcCoordinator().getLogicalConnection()
                    .getPhysicalConnection().unwrap(HibernateConnection.class);
            conn.setPreparingQuery(this);
            try {
                returnResults = scroll();
            } finally {
                conn.setPreparingQuery(null);
            }
            return ps.getReturnRowsCount();
        } catch (SQLException e) {
            throw new HibernateException(e);
        } finally {
            if (isWrapper) {
                ((SessionWrapper)getSession()).evictExpiredEntities();
            }
        }
    }

    /**
     * Регистрирует выходные параметры запроса. Вызывается из {@link HibernateConnection} после
     * {@link java.sql.Connection#prepareStatement(String, int, int)}, до привязки параметров и выполнения.
     *
     * @param ps {@link DMLReturningStatement}. Предполагается, что возвращенный ресурс фреймворком был кастован
     *           корректно
     */
    public void registerReturnParameters(PreparedStatement ps) throws SQLException {
        this.ps = ps.unwrap(DMLReturningStatement.class);
        // Return parameters come after the ordinary bind parameters. For example, 5 parameter
        // markers with 2 returns shift by 3, so return position 1 becomes JDBC index 4.
        int shiftPosition = ps.getParameterMetaData().getParameterCount() - returnParameterTypes.size();
        for (Map.Entry<Integer, Integer> returnParam : returnParameterTypes.entrySet()) {
            this.ps.registerReturnParameter(returnParam.getKey() + shiftPosition, returnParam.getValue());
        }
    }
}
