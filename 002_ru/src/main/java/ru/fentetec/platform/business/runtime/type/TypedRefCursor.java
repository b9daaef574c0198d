/*
 * Cursor whose rows are read into objects of a given row type: subclasses create empty rows and
 * fill one from the current result row. fetch reads a single row into a caller's object, and
 * fetch_bulk reads every remaining row into an indexed table. Both move sr directly instead of
 * calling next(), so they do not check that the cursor is open and do not update isNotFound.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Number;

public abstract class TypedRefCursor<RowType> extends RefCursor {
    protected abstract RowType createValue();
    protected abstract void load(RowType row);
    
    public void fetch_bulk(IndexByTable<Number, RowType> tab) {
        // Appends after the last key, and an
        // empty table starts at key 1.
        Number key = tab.last().copy();
        // E.g. a table with last key 5 receives its first new row at key 6, then 7, and so on.
        if (key.isNull_booleanValue()) key.assign(1L); else key.inc();
        while (sr.next()) {
            RowType value = createValue();
            load(value);
            tab.set(key, value);
            key.inc();
        }
    }

    /**
     * When no row remains, the passed row is left unchanged; otherwise load fills it from the
     * current result row.
     */
    public void fetch(RowType row) {
        if (!sr.next()) {
            return;
        }

        load(row);
    }
}
