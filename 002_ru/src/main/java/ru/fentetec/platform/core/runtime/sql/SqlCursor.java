/*
 * Runs one SQL statement at a time on a given connection, in the manner of a cursor. prepare
 * creates a scrollable, read-only statement, and the set methods bind its parameters. open then
 * runs the statement either as a query or as an update. fetch or fetchExactlyOne moves to a row,
 * and the get methods copy that row's columns into platform wrappers. found, notFound and rowCount
 * report the outcome in platform types. JDBC errors come back as CoreRuntimeException.
 */
package ru.fentetec.platform.core.runtime.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.TooManyRowsException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.Statement;

public class SqlCursor {

    /**
     * Subclasses supply only getConnection. Each get call builds a new cursor on whatever
     * connection getConnection returns at that moment.
     */
    public abstract static class AbstractCursorProvider implements Provider {

        @Override
        public SqlCursor get() {
            return new SqlCursor(getConnection());
        }

        @Override
        public <T extends SqlCursor> T get(Class<T> cursorClass) {
            try {
                // The cursor class must declare a constructor that takes exactly a Connection. Any
                // failure, such as no such constructor or a constructor that throws, is wrapped in
                // an unchecked RuntimeException.
                return cursorClass.getDeclaredConstructor(Connection.class).newInstance(getConnection());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public interface Provider {

        SqlCursor get();

        <T extends SqlCursor> T get(Class<T> cursorClass);

        Connection getConnection();
    }

    /**
     * Null before prepare and after close; protected, so subclasses can work with the statement
     * directly.
     */
    protected PreparedStatement ps;
    /**
     * Non-null only from open(true) until close; isOpen and found() both depend on it.
     */
    private ResultSet rs;
    /**
     * For a query, this counts the rows fetched so far; for an update, it holds the number of rows
     * the update affected.
     */
    private int rowCount;
    /**
     * Result of the latest fetch. prepare, open and close do not reset it, which is why found()
     * also checks rs.
     */
    boolean found = false;

    private Connection connection;
    /**
     * Starts as true; it can be read through isCloseConnection and changed with setCloseConnection
     * or, for one call, with close(boolean).
     */
    private boolean closeConnection = true;

    public SqlCursor(Connection connection) {
        this.connection = connection;
    }

    /**
     * Создание подготовленного выражения.
     *
     * @param sql SQL предложение.
     */
    public void prepare(String sql) {
        // Closing first releases any statement from an earlier prepare, so a cursor can be reused.
        // The result is scrollable so that fetchExactlyOne can see whether a second row follows.
        close();
        try {
            this.ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    /**
     * Инициализация открытия курсора.
     *
     * @param query - Возвращает ли выражение строки (query = true) или изменяет их (query = false)?
     */
    public void open(boolean query) {
        // prepare must have run first, because ps is used here without a null check. Parameters
        // are bound before this call.
        try {
            if (query) {
                this.rs = ps.executeQuery();
                // A query starts counting at zero so that fetch can add one per row. An update
                // stores its affected-row count instead and leaves rs unchanged.
                this.rowCount = 0;
            } else {
                this.rowCount = ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    /**
     * Завершение работы с курсором.
     */
    public void close() {
        try {
            if (ps != null) {
                // Under JDBC, closing the statement also closes its result set. The finally block
                // clears both references even when close throws, so isOpen then reports false.
                ps.close();
            }
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        } finally {
            rs = null;
            ps = null;
        }
    }

    /**
     * The flag is set only for the length of this close and then put back, so a later close() sees
     * the earlier value.
     */
    public void close(boolean closeConnection) {
        boolean closeConn = this.closeConnection;
        this.closeConnection = closeConnection;
        close();
        this.closeConnection = closeConn;
    }

    /**
     * Проверяет, открыт ли курсор.
     *
     * @return ИСТИНА, если курсор открыт, в противоположном случае - ЛОЖЬ.
     */
    public Boolean isOpen() {
        return Boolean.valueOf(this.rs != null);
    }

    /**
     * Функция для выборки единственной строки результата выполнения запроса.
     */
    public void fetchExactlyOne() {
        try {
            // Needs a query opened with open(true). With exactly one row, next moves onto it and
            // isLast is true, so found becomes true and rowCount becomes 1.
            if (rs.next()) {
                // A second row fails the fetch with TOO_MANY_ROWS, as a single-row select does.
                if (!rs.isLast()) {
                    throw new TooManyRowsException();
                }
                this.found = true;
                this.rowCount = 1;
            } else {
                // No row at all raises CoreRuntimeException built with code 100, and found keeps
                // its earlier value.
                throw new CoreRuntimeException(100);
            }
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    /**
     * Функция для выборки очередной строки результата выполнения запроса
     *
     * @return ИСТИНА, если выборка удачна, и ЛОЖЬ, если очередная строка не выбрана (например, при завершении курсора).
     */
    public boolean fetch() {
        try {
            // Each successful next adds one, so after three rows have been fetched, rowCount()
            // returns 3. A failed next sets found to false and leaves the count as it was.
            this.found = rs.next();
            if (found) {
                rowCount++;
            }
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
        return this.found;
    }

    public Boolean found() {
        // An open result set is also required, so a leftover found flag is not reported after
        // close or after an update run.
        return Boolean.valueOf(this.rs != null && this.found);
    }

    public Boolean notFound() {
        // Built from found(), so it also applies when no result set is open.
        return Boolean.not(found());
    }

    public Number rowCount() {
        // A new Number is made on each call. For a query it counts the rows fetched so far, not
        // the size of the result.
        return new Number(this.rowCount);
    }


    public void getVarchar2(int columnIndex, Varchar2 v) {
        try {
            // Reads from the current row, so a fetch that returned true must come first; SQL NULL
            // gives null to assign.
            v.assign(rs.getString(columnIndex));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getVarchar2(String columnName, Varchar2 v) {
        try {
            v.assign(rs.getString(columnName));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getRaw(int columnIndex, Raw n) {
        try {
            n.assign(rs.getBytes(columnIndex));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getRaw(String columnName, Raw n) {
        try {
            n.assign(rs.getBytes(columnName));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getClob(int columnIndex, Clob c) {
        try {
            c.assign(rs.getClob(columnIndex));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getClob(String columnName, Clob c) {
        try {
            c.assign(rs.getClob(columnName));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getBlob(int columnIndex, Blob b) {
        try {
            b.assign(rs.getBlob(columnIndex));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getBlob(String columnName, Blob b) {
        try {
            b.assign(rs.getBlob(columnName));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getBoolean(int columnIndex, Boolean B) {
        try {
            // getBoolean returns false for SQL NULL, so wasNull must be checked right away to
            // assign Boolean.NULL instead of false.
            boolean b = rs.getBoolean(columnIndex);
            if (rs.wasNull()) {
                B.assign(Boolean.NULL);
            } else {
                B.assign(Boolean.valueOf(b));
            }
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getBoolean(String columnName, Boolean B) {
        try {
            // Same NULL check as the index form, this time by column name.
            boolean b = rs.getBoolean(columnName);
            if (rs.wasNull()) {
                B.assign(Boolean.NULL);
            } else {
                B.assign(Boolean.valueOf(b));
            }
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getDate(int columnIndex, Date d) {
        try {
            // The value is read as a Timestamp so the time of day survives.
            d.assign(rs.getTimestamp(columnIndex));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getDate(String columnName, Date d) {
        try {
            d.assign(rs.getTimestamp(columnName));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getNumber(int columnIndex, Number n) {
        try {
            // BigDecimal keeps the column's exact value and scale; it is null on SQL NULL.
            n.assign(rs.getBigDecimal(columnIndex));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void getNumber(String columnName, Number n) {
        try {
            n.assign(rs.getBigDecimal(columnName));
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    public void setRaw(int columnIndex, Raw x) {
        // Binding is left to Statement.set, and the overload is chosen by the wrapper's static
        // type. ps must already be prepared, and the values are bound before open.
        Statement.set(ps, columnIndex, x);
    }

    public void setBlob(int columnIndex, Blob x) {
        Statement.set(ps, columnIndex, x);
    }

    public void setClob(int columnIndex, Clob x) {
        Statement.set(ps, columnIndex, x);
    }

    public void setBoolean(int columnIndex, Boolean x) {
        Statement.set(ps, columnIndex, x);
    }

    public void setDate(int columnIndex, Date x) {
        Statement.set(ps, columnIndex, x);
    }

    public void setNumber(int columnIndex, Number x) {
        Statement.set(ps, columnIndex, x);
    }

    public void setVarchar2(int columnIndex, Varchar2 x) {
        Statement.set(ps, columnIndex, x);
    }

    /**
     * Changes the flag for good, unlike close(boolean), which puts it back after one close.
     */
    public void setCloseConnection(boolean closeConnection) {
        this.closeConnection = closeConnection;
    }

    public boolean isCloseConnection() {
        return closeConnection;
    }
}
