/*
 * Builds ControlGridChange objects from rows keyed by Long ids. compare(cur) should return a
 * change holding only the rows that differ. Each returned row is tagged with a
 * ControlGridRow.ChangeAction.
 */
package ru.fentetec.platform.business.runtime.method;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;

/**
 * compare walks both grids by row index.
 */
class ControlGridChangeTest {

    @Test
    void compareAddsOnlyTheRowsThatAreNew() {
        ControlGridChange old = new ControlGridChange(new MetaMethodControl());
        old.addRow(new ControlGridRow(), 2L);
        ControlGridChange cur = new ControlGridChange(new MetaMethodControl());
        cur.addRow(new ControlGridRow(), 1L);
        cur.addRow(new ControlGridRow(), 2L);
        // old holds row 2 and cur holds rows 1 and 2; both rows 2 are empty and equal, so the diff
        // holds just row 1, marked Add, and getSize is 1.
        ControlGridChange diff = old.compare(cur);
        assertEquals(1, diff.getSize());
        assertEquals(ControlGridRow.ChangeAction.Add, diff.getRow(1L).getAction());
    }

    @Test
    void compareReportsAllColumnsOfARowWithFewerColumns() {
        MetaMethodControl a = new MetaMethodControl();
        a.setId("A");
        MetaMethodControl b = new MetaMethodControl();
        b.setId("B");
        ControlGridRow oldRow = new ControlGridRow();
        oldRow.addColumn(new ControlValueChange(a, "x"));
        oldRow.addColumn(new ControlValueChange(b, "y"));
        ControlGridChange old = new ControlGridChange(new MetaMethodControl());
        old.addRow(oldRow, 1L);
        ControlGridRow curRow = new ControlGridRow();
        curRow.addColumn(new ControlValueChange(a, "z"));
        ControlGridChange cur = new ControlGridChange(new MetaMethodControl());
        cur.addRow(curRow, 1L);
        // The old row has columns A=x and B=y, the current row only A=z; the diff marks row 1
        // Update and its first column carries the current value z.
        ControlGridChange diff = old.compare(cur);
        assertEquals(ControlGridRow.ChangeAction.Update, diff.getRow(1L).getAction());
        assertEquals("z", diff.getRow(1L).getColumns().get(0).getValue());
    }
}
