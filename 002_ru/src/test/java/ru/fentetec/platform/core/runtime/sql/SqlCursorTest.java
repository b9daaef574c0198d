/*
 * Runs SqlCursor over an H2 query that yields two rows. fetchExactlyOne is expected to throw a
 * CoreRuntimeException whose error code is TOO_MANY_ROWS. The cursor is prepared and opened before
 * the fetch, and closed afterwards.
 */
package ru.fentetec.platform.core.runtime.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

class SqlCursorTest {

    @Test
    void singleRowFetchOfSeveralRowsRaisesTooManyRows() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sqlcursor")) {
            SqlCursor cursor = new SqlCursor(c);
            cursor.prepare("select x from (values (1), (2)) t(x)");
            cursor.open(true);
            CoreRuntimeException e = assertThrows(CoreRuntimeException.class, cursor::fetchExactlyOne);
            assertEquals(CoreRuntimeException.TOO_MANY_ROWS, e.getErrorCode());
            cursor.close();
        }
    }
}
