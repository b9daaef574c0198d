/*
 * Drives TypedRefCursor.fetch_bulk through an in-memory ScrollableResults over two rows and checks
 * that the fetched values go after what the table already holds.
 */
package ru.fentetec.platform.business.runtime.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.business.runtime.SqlPackage.varchar2_table;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.ScrollableResults;

class TypedRefCursorTest {

    @Test
    void bulkFetchAppendsAfterTheLastElement() {
        Iterator<String> rows = List.of("B", "C").iterator();
        // row is a one-slot buffer shared by the fake result set and load: next() stores the
        // following string in it, and load copies it into the fresh value.
        String[] row = new String[1];
        TypedRefCursor<Varchar2> cursor = new TypedRefCursor<Varchar2>() {
            protected Varchar2 createValue() { return new Varchar2(); }
            protected void load(Varchar2 value) { value.assign(new Varchar2(row[0])); }
        };
        cursor.sr = new ScrollableResults() {
            // The assignment inside the condition makes next() both advance and fill row. It is
            // false once the iterator is exhausted.
            public boolean next() { return rows.hasNext() && (row[0] = rows.next()) != null; }
            public void close() { }
            public Object[] get() { return row; }
            public Object get(int i) { return row[i]; }
            public int getRowNumber() { return 0; }
            public boolean isClosed() { return false; }
            public void setFetchSize(int rows) { }
        };
        varchar2_table tab = new varchar2_table();
        tab.set(new Number(1), new Varchar2("A"));

        cursor.fetch_bulk(tab);

        // Element 1 held A before the fetch, so B and C land at 2 and 3 and the count is 3.
        assertEquals(3, tab.count().getIntValue());
        assertEquals("A", tab.get(new Number(1)).getValue());
        assertEquals("B", tab.get(new Number(2)).getValue());
        assertEquals("C", tab.get(new Number(3)).getValue());
    }
}
