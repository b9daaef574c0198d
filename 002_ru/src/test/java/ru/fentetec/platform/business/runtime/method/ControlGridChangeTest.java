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
        // Row 2 is in both grids, so the diff holds only row 1 from cur, marked Add.
        ControlGridChange diff = old.compare(cur);
        assertEquals(1, diff.getSize());
        assertEquals(ControlGridRow.ChangeAction.Add, diff.getRow(1L).getAction());
    }
}
