package ru.fentetec.platform.business.runtime.method;

import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;

/**
 * One row of a grid control: its changed column values, row action, index and an attached object.
 */
public class ControlGridRow {

    public enum ChangeAction {
        Delete, Add, Update
    }

    // Последовательность колонок с изменёнными значениями
    private List<ControlValueChange> columns = null;

    /**
     * Starts with an empty list, so addColumn and compareTo work at once.
     */
    public ControlGridRow() {
        this.columns = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, so later changes to it show here too.
     */
    public ControlGridRow(final List<ControlValueChange> columns) {
        this.columns = columns;
    }

    public void setColumns(final List<ControlValueChange> columns) {
        this.columns = columns;
    }

    public List<ControlValueChange> getColumns() {
        return this.columns;
    }

    public void addColumn(final ControlValueChange column) {
        // Covers a null list set through the list constructor or setColumns.
        if (this.columns == null) this.columns = new ArrayList<>();
        this.columns.add(column);
    }

    /**
     * Pairs columns by position and returns the given row's columns that differ by control id or
     * value. A column that differs in both is added twice. When the given row has a different
     * number of columns, all its columns are returned; a null row or a null list gives null.
     */
    public List<ControlValueChange> compareTo(final ControlGridRow row) {
        if ((row == null) || (row.getColumns() == null) || (row.getColumns().size() != this.columns.size())) {
            return (row == null) ? null : row.getColumns();
        }
        final List<ControlValueChange> changes = new ArrayList<>();
        for (int i = 0; i < this.columns.size(); i++) {
            final ControlValueChange column = this.columns.get(i);
            final ControlValueChange rowColumn = row.getColumns().get(i);
            // A control id mismatch means the two rows do not line up at this position.
            if (!column.getControl().getId().equals(rowColumn.getControl().getId())) changes.add(rowColumn);
            // сравним значения колонок для проверки изменения данных
            if (column.compareTo(rowColumn) != 0) changes.add(rowColumn);
        }
        return changes;
    }


    /**
     * Returns the first column whose control id matches, or null if none does.
     */
    public ControlValueChange getItemByControl(final MetaMethodControl control) {
        for (final ControlValueChange value : this.getColumns()) {
            if (value.getControl().getId().equals(control.getId())) return value;
        }
        return null;
    }

    /**
     * Writes the value into every column whose control depends on the given control; the new value
     * also sets each column's changed flag.
     */
    public void updateDepControls(final MetaMethodControl control, final Object value) {
        for (final ControlValueChange val : this.getColumns()) {
            if ((val.getControl().getDepend() != null) && val.getControl().getDepend().equals(control.getId()))
                val.setValue(value);
        }
    }

    /**
     * New rows count as updates until setAction says otherwise.
     */
    private ChangeAction action = ChangeAction.Update;

    public void setAction(final ChangeAction action) {
        this.action = action;
    }

    public ChangeAction getAction() {
        return this.action;
    }


    @Override
    public String toString() {
        // выводим состояние строки, индекс, кол-во колонок
        String s = "rowState=[" + this.getAction() + "],rowIndex=[" + this.index + "], columnsCount=["
                + ((this.getColumns() != null) ? this.getColumns().size() : 0) + "]";
        // The header already reports zero columns; there is nothing more to print.
        if (this.getColumns() == null) return s;
        // выводим изменённые колонки
        for (final ControlValueChange column : this.getColumns()) {
            s += "\n\t\t" + column.toString();
        }
        return s;
    }


    private Long index = null;

    public void setIndex(final Long index) {
        this.index = index;
    }

    public Long getIndex() {
        return this.index;
    }

    // произвольный объект, в частности для хранения данных модели в событийных методах
    private Object obj = null;

    public void setObj(final Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return this.obj;
    }
}
